/*
 * Refreshes the location list after the edit dialog saves, reaching the activity through the
 * choice listener, its click listener and adapter; the saved values are ignored.
 */
package com.brilanix.android.nadeuli.memo;

class EditDialogSaveListener implements LocList.LocationSaveCallback {
    final LocationActionChoiceListener choiceListener;

    EditDialogSaveListener(LocationActionChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    @Override
    public void onLocationSaved(final double longitude, final double latitude, final String title) {
        choiceListener.clickListener.adapter.locList.reloadLocations();
    }
}
