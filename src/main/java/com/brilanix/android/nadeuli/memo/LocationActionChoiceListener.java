/*
 * Handles the choice made in a row's action dialog: index 0 asks to delete the row's record, and
 * any other index opens the shared edit dialog for it. Delete stores the record id in the
 * activity's selectedId so deleteSingleListener knows what to remove. A save from the edit dialog
 * reloads the list through EditDialogSaveListener.
 */
package com.brilanix.android.nadeuli.memo;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brilanix.android.nadeuli.util.DialogHelper;

class LocationActionChoiceListener implements DialogInterface.OnClickListener {
    final LocationActionClickListener clickListener;

    LocationActionChoiceListener(LocationActionClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if(which == 0) {
            final AlertDialog.Builder alert = DialogHelper.newBuilder(clickListener.adapter.locList);
            alert.setMessage("'" + clickListener.record.name + "'을(를) 삭제하시겠습니까?");
            // Must be set before the dialog shows, since the OK listener reads it.
            clickListener.adapter.locList.selectedId = clickListener.record.id;
            alert.setPositiveButton(android.R.string.ok, clickListener.adapter.locList.deleteSingleListener)
                    .setNegativeButton(android.R.string.cancel, null);
            final AlertDialog dlg = alert.create();
            dlg.show();
        } else {
            LocList.showEditDialog(clickListener.adapter.locList,
                    clickListener.record.id,
                    clickListener.record.longitude, clickListener.record.latitude, clickListener.record.name,
                    new EditDialogSaveListener(this));
        }
    }
}
