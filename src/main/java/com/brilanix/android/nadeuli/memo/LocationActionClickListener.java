/*
 * Opens the per-row action dialog for one record, offering delete then edit in that order, which
 * LocationActionChoiceListener maps to indexes 0 and 1.
 */
package com.brilanix.android.nadeuli.memo;

import com.brilanix.android.nadeuli.R;

import android.app.AlertDialog;
import android.view.View;

import com.brilanix.android.nadeuli.util.DialogHelper;

import model.LocationRecord;

class LocationActionClickListener implements View.OnClickListener {
    final LocationListAdapter adapter;
    final LocationRecord record;

    LocationActionClickListener(LocationListAdapter adapter, LocationRecord record) {
        this.adapter = adapter;
        this.record = record;
    }

    @Override
    public void onClick(View view) {
        final AlertDialog.Builder alert = DialogHelper.newTitledBuilderWithText(adapter.locList, record.name);
        alert.setItems(new String[]{adapter.locList.getString(R.string.delete), adapter.locList.getString(R.string.edit)}, new LocationActionChoiceListener(this));
        final AlertDialog dlg = alert.create();
        dlg.show();
        // Saves the scroll position so refreshList can restore it after a delete or edit reloads
        // the list.
        adapter.locList.scrollPosition = adapter.locList.listView.getFirstVisiblePosition();
    }
}
