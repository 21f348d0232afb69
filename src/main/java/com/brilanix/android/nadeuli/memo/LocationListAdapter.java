/*
 * Renders one row per location record from the activity's locations list, showing name, time and
 * coordinates. The activity's checkVisibility decides the row mode. In selection mode the check
 * box is shown and bound to the record's checked flag; otherwise the action button is shown and
 * opens LocationActionClickListener for that record.
 */
package com.brilanix.android.nadeuli.memo;

import com.brilanix.android.nadeuli.R;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import model.LocationRecord;

import java.util.List;
import java.util.Locale;

class LocationListAdapter extends ArrayAdapter<LocationRecord>{
    final LocList locList;
    LocationListAdapter(final LocList locList, final Context context, int resource, int textViewResourceId, final List<LocationRecord> objects) {
        super(context, resource, textViewResourceId, objects);
        this.locList = locList;
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            view = locList.getLayoutInflater().inflate(R.layout.loc_list_item, parent, false);
        }

        // Reads from locList.locations, the same list refreshList passes to the constructor.
        LocationRecord loc = locList.locations.get(position);
        final TextView names = view.findViewById(R.id.loc_name);
        if(names != null) {
            names.setText(loc.name);
        }

        final TextView locs = view.findViewById(R.id.loc_info);
        if(locs != null) {
            locs.setText(String.format(Locale.KOREAN, "일시: %s\n위도: %.6f, 경도: %.6f",
                    DateFormat.format("yy/M/d kk:mm:ss", loc.time), loc.latitude, loc.longitude));
            locs.setTextColor(Color.WHITE);/* 흰색 */
        }

        final CheckBox check = view.findViewById(R.id.loc_check);
        if(check != null) {
            if(locList.checkVisibility == View.VISIBLE) {
                // The tag is set before setChecked so that, on a recycled view whose listener is
                // still attached, the callback fired by setChecked writes the record's own value
                // back to this position.
                check.setTag(position);
                check.setChecked(loc.checked);
                check.setOnCheckedChangeListener(locList.checkChangeListener);
            }
            check.setVisibility(locList.checkVisibility);
        }

        final ImageButton actbtn = view.findViewById(R.id.loc_action);
        if(actbtn != null) {
            // Outside selection mode each bind attaches a new listener for this row's record.
            if(locList.checkVisibility != View.VISIBLE) {
              actbtn.setTag(position);
              actbtn.setOnClickListener(new LocationActionClickListener(this, loc));
              actbtn.setVisibility(View.VISIBLE);
            }
            else {
                actbtn.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
