/*
 * Exports a track in the binary .bgpx form by passing the stream and track id to
 * TrackBackup.writeTrackToStream. Progress jumps straight from a max of 100 to complete, and the
 * result is that call's return value or, on failure, the exception text.
 */
package app.zaltevio;

import com.brilanix.android.nadeuli.util.ProgressDialogHelper;
import com.brilanix.android.nadeuli.util.TrackBackup;

import java.io.OutputStream;

public class BgpxExporter extends FileExporter {

    @Override
    public String export(OutputStream os, int track, ProgressDialogHelper progress) {
        progress.setMax(100);
        try {
            String fileName = TrackBackup.writeTrackToStream(os,track);
            progress.setProgress(100);
            return fileName;
        }
        catch (Exception ex) {
            // Any failure is turned into the returned string, so callers get text back rather than
            // an exception.
            return ex.toString();
        }
    }

    @Override
    public String getMimeType() {
        return "application/octet-stream";
    }

    @Override
    public String getExtension() {
        return ".bgpx";
    }
}
