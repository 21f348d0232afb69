/*
 * Holds one map tile at (x, y, zoom) and reports its load result to a Handler. The two setters
 * keep only the first non-null image delivered while the tile is active, scale it to a pixelSize
 * square, and post a what=1 message with x and y; markFailed sends the same message after setting
 * loadState to -1. dispose clears the image and deactivates the tile, so later deliveries are
 * ignored. All these methods synchronize on the tile.
 */
package geo.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

import app.map2.TileLoader;

public class Tile {
    /**
     * Read in each constructor, so changing it affects only tiles created later.
     */
    public static int TILE_SIZE = 512;
    public Bitmap bitmap = null;
    public final int zoom;
    public final int y;
    public final int x;
    public boolean active;
    public final int pixelX;
    public final int pixelY;
    public final int pixelSize;
    public final int hash;
    public int loadPriority;
    public int loadState;
    private final Handler handler;

    public Tile(int x, int y, int zoom, int hash, Handler handler) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.pixelSize = TILE_SIZE;
        // World-pixel origin: tile (3, 2) at size 512 starts at (1536, 1024).
        this.pixelX = x * this.pixelSize;
        this.pixelY = y * this.pixelSize;
        this.handler = handler;
        this.hash = hash;
        this.active = true;
        this.loadState = 0;
    }

    public static int computeHash(int x, int y, int zoom) {
        // For example, (0, 0, 0) gives 217*31*31*7 = 1459759; large inputs overflow and wrap.
        return (((x + 217) * 31 + y) * 31 + zoom) * 7;
    }

    public synchronized Bitmap getBitmap() {
        return this.bitmap;
    }

    public synchronized void setBitmap(Bitmap bitmap) {
        if (this.active && bitmap != null) {
            if (this.bitmap != null) {
                return;
            }

            // Bitmaps of another width are scaled to a square of this tile's pixelSize.
            if (bitmap.getWidth() != this.pixelSize) {
                this.bitmap = Bitmap.createScaledBitmap(bitmap, this.pixelSize, this.pixelSize, true);
            } else {
                this.bitmap = bitmap;
            }

            // arg1 and arg2 carry the tile indices, so the handler can tell which tile changed.
            Message message = new Message();
            message.what = 1;
            message.arg1 = this.x;
            message.arg2 = this.y;
            this.handler.sendMessage(message);
        }
    }

    public synchronized void setBitmapFromBuffer(ByteBuffer buffer) {
        if (this.active && buffer != null) {
            if (this.bitmap != null) {
                return;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            try {
                // Decodes capacity bytes of the backing array from index 0 and ignores position,
                // so the buffer must be array-backed with the image filling it.
                this.bitmap = BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.capacity(), options);
            } catch (OutOfMemoryError error) {
                // One retry after requesting garbage collection; a second OutOfMemoryError
                // propagates.
                System.gc();
                this.bitmap = BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.capacity(), options);
            }

            if (this.bitmap == null) {
                // Undecodable data leaves the tile without an image, a loadState change or a
                // message.
                return;
            }

            if (this.bitmap.getWidth() != this.pixelSize) {
                this.bitmap = Bitmap.createScaledBitmap(this.bitmap, this.pixelSize, this.pixelSize, true);
            }

            Message message = new Message();
            message.what = 1;
            message.arg1 = this.x;
            message.arg2 = this.y;
            this.handler.sendMessage(message);
        }
    }

    public synchronized void markFailed() {
        if (!this.active) {
            return;
        }

        // A tile that already has an image is never marked failed.
        if (this.bitmap != null) {
            return;
        }

        this.loadState = -1;
        Message message = new Message();
        message.what = 1;
        message.arg1 = this.x;
        message.arg2 = this.y;
        this.handler.sendMessage(message);
    }

    public synchronized void dispose() {
        // After this, the setters and markFailed do nothing because active is false.
        this.bitmap = null;
        this.active = false;
        TileLoader.removeRequest(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Tile)) {
            return false;
        } else {
            Tile tile = (Tile) o;
            return this.x == tile.x && this.y == tile.y && this.zoom == tile.zoom;
        }
    }
}
