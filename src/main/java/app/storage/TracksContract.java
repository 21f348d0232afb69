/*
 * Supplies the content URI for tracks along with the BaseColumns column names.
 */
package app.storage;

import android.net.Uri;
import android.provider.BaseColumns;

public abstract class TracksContract implements BaseColumns {

    public static final Uri contentUri = Uri.parse("content://com.brilanix.android.nadeuli/tracks");

}
