/*
 * Holds one shared table of ten map icon drawables, indexed 0 to 9. The first call to load fills
 * slots 0 to 5, 7 and 9 from resources and makes slots 8 and 6 by scaling slot 9; later calls
 * return at once. get reads that shared table, so load has to run before any get.
 */
package com.brilanix.android.nadeuli.mapviewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brilanix.android.nadeuli.R;

public abstract class IconCache {
    private static Drawable[] drawables;

    /**
     * Any index outside 0 to 9 gives null rather than an exception.
     */
    public static Drawable get(int index) {
        if (index < 0 || index >= 10) {
            return null;
        } else {
            return drawables[index];
        }
    }

    public static void load(Context context) {
        // The table is static, so the first caller's Context supplies the resources and theme for
        // every later user.
        if (drawables != null) {
            return;
        }
        drawables = new Drawable[10];

        Resources res = context.getResources();
        Resources.Theme theme = context.getTheme();

        drawables[0] = res.getDrawable(R.drawable.icon_type_0, theme);
        drawables[1] = res.getDrawable(R.drawable.icon_type_1, theme);
        drawables[2] = res.getDrawable(R.drawable.icon_type_2, theme);
        drawables[3] = res.getDrawable(R.drawable.icon_type_3, theme);
        drawables[4] = res.getDrawable(R.drawable.icon_type_4, theme);
        drawables[5] = res.getDrawable(R.drawable.icon_type_5, theme);
        drawables[7] = res.getDrawable(R.drawable.icon_type_7, theme);
        drawables[9] = res.getDrawable(R.drawable.icon_type_9, theme);

        // Slots 8 and 6 are enlarged copies of slot 9
        final Drawable drawable = drawables[9];
        // The slot 9 resource must be a BitmapDrawable, or this cast throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        float scale = 1.5f;
        // The int cast truncates. A 40x40 bitmap gives 60x60 here and 52x52 for slot 6, and a
        // width of 33 gives 49 (49.5) and 42 (42.9).
        drawables[8] = new BitmapDrawable(context.getResources(), Bitmap
                .createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true));
        scale = 1.3f;
        drawables[6] = new BitmapDrawable(context.getResources(), Bitmap
                .createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true));
    }
}
