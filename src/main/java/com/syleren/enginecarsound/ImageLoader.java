package com.syleren.enginecarsound;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/** Loads an image resource into a view, scaled down on decoding when it is far larger than the screen. */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static void loadImage(ImageView view, Resources resources, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, options);
        DisplayMetrics screen = resources.getDisplayMetrics();
        // Halve while the halved image still covers the screen both ways.
        int sample = 1;
        while (options.outWidth / (sample * 2) >= screen.widthPixels
                && options.outHeight / (sample * 2) >= screen.heightPixels) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id, options);
        // Not a bitmap (e.g. an XML drawable): the view loads the resource itself.
        if (bitmap != null) view.setImageBitmap(bitmap);
        else view.setImageResource(id);
    }
}
