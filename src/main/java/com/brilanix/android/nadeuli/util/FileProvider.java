package com.brilanix.android.nadeuli.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** content:// URIs for app files, served by the manifest's FileProvider (res/xml/file_paths). */
public abstract class FileProvider {

    public static Uri getUriForFile(Context context, File file) {
        return androidx.core.content.FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
