/*
 * Resolves the app's storage directories as strings under basePath, which is chosen once when the
 * class loads: the app-specific external folder on Android R and later, and a top-level Nadeuli
 * folder before that. ensureDirectory creates a subdirectory when it is first needed. The map and
 * vector-map lookups honour folders the user saved in preferences and fall back to defaults.
 */
package com.brilanix.android.nadeuli.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import java.io.File;

public abstract class StoragePaths {
    public static String basePath;
    static {
        String extdir = Environment.getExternalStorageDirectory().getPath();
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            basePath = extdir + "/Android/data/com.brilanix.android.nadeuli/files/";
        }
        else {
            basePath = extdir + "/Nadeuli/";
        }
    }

    /**
     * Returns basePath plus sub_dir exactly as given, so "files/" yields a path ending in "/" and
     * "maps" does not.
     */
    public static String ensureDirectory(String sub_dir) {
        File dir;
        String dir_path = basePath + sub_dir;
        if (!(dir = new File(dir_path)).exists()) {
            dir.mkdirs();
        }
        return dir_path;
    }
    public static String getFilesDir() {
        return ensureDirectory("files/");
    }

    /**
     * Uses the "mapdir" preference or else the default "maps" folder. It returns null only if the
     * folder is missing and cannot be created, and otherwise adds a trailing "/".
     */
    public static String getMapDir(final Context context) {
        String dir = PreferenceManager.getDefaultSharedPreferences(context).getString("mapdir", null);
        if (dir == null) {
            dir = StoragePaths.ensureDirectory("maps");
        }
        final File hdir = new File(dir);
        if (!hdir.exists()) {
            if (!hdir.mkdirs()) {
                return null;
            }
        }
        return dir + "/";
    }

    public static String getDatabasesDir() {
        return ensureDirectory("databases/");
    }
    /**
     * A saved "vmapdir" is used only if it is readable and, on R and later, lies outside the
     * shared external storage root; otherwise the default "vmaps/" folder is used.
     */
    public static String getVectorMapDir(final Context context) {
        String dir = PreferenceManager.getDefaultSharedPreferences(context).getString("vmapdir", null);
        if (dir != null) {
            final File hdir = new File(dir);
            if (hdir.canRead() && ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) || !dir.startsWith(Environment.getExternalStorageDirectory().getPath())))
                return dir + "/";
        }
        return StoragePaths.ensureDirectory("vmaps/");
    }
}
