/*
 * Contract for track exporters: write one track to a stream with progress reporting, and name the
 * MIME type and file extension.
 */
package app.zaltevio;

import com.brilanix.android.nadeuli.util.ProgressDialogHelper;

import java.io.OutputStream;

public abstract class FileExporter {
    public abstract String export(OutputStream os, int track, ProgressDialogHelper progress);
    public abstract String getMimeType();
    public abstract String getExtension();
}
