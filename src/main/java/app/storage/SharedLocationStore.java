/*
 * Saves a list of shared locations and a selection value to a private app file as plain
 * comma-separated text, and reads them back. saveLocations writes the selection on the first line
 * and one line per location after it. loadLocations parses the same layout into the caller's list.
 * getSelected returns the entry the stored value points at, if it is in range.
 */
package app.storage;

import android.content.Context;

import com.brilanix.android.nadeuli.util.ErrorLogger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public abstract class SharedLocationStore
{

    public static SharedLocation getSelected(Context context)
    {
        // Example: a stored value of 2 with three entries returns the third. A value of 65538,
        // which saveLocations writes for index 2 with isStar false, lies past any list shorter
        // than 65539 entries and gives null, as does the 65536 returned when the file is missing.
        ArrayList<SharedLocation> locations = new ArrayList<>();
        int selected = loadLocations(context, locations);
        if ((selected >= 0) && (selected < locations.size()))
            return locations.get(selected);
        return null;
    }

    /**
     * The first line is the selection index and each later line is title,password,alias,note.
     * Lines without exactly four fields are skipped, so a field containing a comma is lost. With
     * no file, 65536 is returned and the list is left unchanged.
     */
    public static int loadLocations(Context context, ArrayList<SharedLocation> locations)
    {
        int selected = 65536;
        try
        {
            FileInputStream fis = context.openFileInput("shareloc.txt");
            byte[] buf = new byte[fis.available()];
            fis.read(buf);
            fis.close();

            boolean blSel = true;
            String text = new String(buf);
            String[] lines = text.split("\n");
            // The list is cleared only after the file has been read, so a read failure leaves the
            // caller's entries untouched.
            locations.clear();
            for (String line : lines)
            {
                if (blSel)
                {
                    blSel = false;
                    try
                    {
                        // A first line that is not a number, including an empty file, is logged
                        // and leaves 65536 in place; the location lines are still parsed.
                        selected = Integer.parseInt(line);
                    }
                    catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }
                else
                {
                    String[] items = line.split(",");
                    if (items.length == 4)
                    {
                        SharedLocation shareLoc = new SharedLocation();
                        shareLoc.title = items[0];
                        shareLoc.password = items[1];
                        shareLoc.alias = items[2];
                        shareLoc.note = items[3];
                        locations.add(shareLoc);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return selected;
    }

    public static void saveLocations(Context context, ArrayList<SharedLocation> locations, int selected, boolean isStar)
    {
        StringBuilder sb = new StringBuilder();
        int sel = selected;
        // Example: selected 3 with isStar false is stored as 65539, which getSelected treats as
        // out of range for any smaller list.
        if (!isStar)
            sel += 65536;
        sb.append(sel);
        for (SharedLocation shareLoc : locations)
        {
            sb.append('\n');
            // Fields are written as they are, so a null field is saved as the text null. A newline
            // inside a field splits the entry into lines that fail the four-field check on load.
            sb.append(shareLoc.title);
            sb.append(',');
            sb.append(shareLoc.password);
            sb.append(',');
            sb.append(shareLoc.alias);
            sb.append(',');
            sb.append(shareLoc.note);
        }
        try
        {
            // MODE_PRIVATE replaces the whole file on each save. A write failure is only logged
            // and is not reported to the caller.
            FileOutputStream fos = context.openFileOutput("shareloc.txt", Context.MODE_PRIVATE);
            fos.write(sb.toString().getBytes());
            fos.close();
        }
        catch (Exception e)
        {
            ErrorLogger.logException(e);
        }
    }

    /**
     * One stored entry; its four fields end up on a single line of the file.
     */
    public static class SharedLocation
    {
        public String title;
        public String password;
        public String alias;
        public String note;
    }
}
