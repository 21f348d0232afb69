package download;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.widget.Toast;

import app.storage.FileMap;
import app.tiles.HttpClient;

import com.brilanix.android.nadeuli.util.ProgressDialogHelper;

import geo.map.E7Point;
import geo.map.MapProjection;
import geo.map.MapProviderRegistry;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads the tiles of an area of the current map source into the offline tile files
 * (FileMap), one download at a time, on a worker thread with a progress dialog.
 */
public class DownloadManager {

    /** True while a download runs. */
    public static volatile boolean downloading = false;

    private static volatile boolean cancelled = false;

    private static final int TIMEOUT = 10000;

    /**
     * The area is width x height metres around center, for levels minLevel..maxLevel of the
     * current provider and layer. Tiles already stored are skipped. When every tile is stored the
     * map record mapRecordIndex (from FileMap.addMapRecord) is marked finished. onDone, if not
     * null, runs on the UI thread at the end.
     */
    public static void startDownload(final Activity activity, E7Point center, final int width, final int height,
                                     final int minLevel, final int maxLevel, final int mapRecordIndex,
                                     final Runnable onDone) {
        if (downloading)
            return;
        final MapProjection provider = MapProviderRegistry.provider;
        final double longitude = center.longitude;
        final double latitude = center.latitude;
        final int type = provider.getLayerIndex();

        int total = 0;
        for (int level = minLevel; level <= maxLevel; level++) {
            Rect r = FileMap.getTileRect(provider, longitude, latitude, width, height, level);
            total += (r.right - r.left + 1) * (r.bottom - r.top + 1);
        }

        downloading = true;
        cancelled = false;
        FileMap.refreshConfig();
        final ProgressDialogHelper dialog = new ProgressDialogHelper(activity, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        cancelled = true;
                    }
                });
        dialog.setMax(total);
        dialog.setMessage("지도 다운로드 중");
        final int tileCount = total;

        new Thread(new Runnable() {
            @Override
            public void run() {
                int done = 0;
                int failed = 0;
                Map headers = provider.getRequestHeaders(type);
                for (int level = minLevel; level <= maxLevel && !cancelled; level++) {
                    Rect r = FileMap.getTileRect(provider, longitude, latitude, width, height, level);
                    for (int y = r.top; y <= r.bottom && !cancelled; y++) {
                        for (int x = r.left; x <= r.right && !cancelled; x++) {
                            if (!FileMap.hasTile(x, y, level, type)) {
                                String url = provider.getTileUrl(x, y, level, type);
                                ByteBuffer tile = url == null ? null : HttpClient.downloadBytes(url, TIMEOUT, headers);
                                if (tile == null || !FileMap.saveTile(x, y, level, type, tile))
                                    failed++;
                            }
                            dialog.setProgress(++done);
                        }
                    }
                }
                FileMap.flushAll();
                FileMap.closeAll();
                final boolean complete = !cancelled && failed == 0;
                if (complete)
                    FileMap.setMapName(provider, mapRecordIndex, null);
                downloading = false;

                final String msg = complete ? "다운로드 완료"
                        : String.format(Locale.KOREAN, "다운로드 중단: %d / %d 타일, 실패 %d", done, tileCount, failed);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                        if (onDone != null)
                            onDone.run();
                    }
                });
            }
        }, "DownloadManager").start();
    }
}
