/*
 * Draws a bitmap through a matrix computed when the bounds change, either fitted and centred
 * inside them or scaled to cover them and centred, with the overflow cropped, over a background
 * colour filled first.
 */
package com.qualanor.airbuddy.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class FitBitmapDrawable extends BitmapDrawable {
    private int lastHeight;
    private Matrix matrix;
    boolean scaleToCenter;

    public FitBitmapDrawable(Bitmap b) {
        super(b);
        matrix = new Matrix();
        scaleToCenter = false;
    }

    @Override
    protected void onBoundsChange (Rect bounds) {
        // Recomputes only when the height grows past the largest seen so far; a shrink or a
        // width-only change keeps the old matrix.
        if (bounds.height() > lastHeight) {
            lastHeight = bounds.height();

            Bitmap b = getBitmap();
            RectF bitmap = new RectF(0, 0, b.getWidth(), b.getHeight());

            if (scaleToCenter) {
                RectF area = new RectF(bounds);
                matrix.setRectToRect(bitmap, area, Matrix.ScaleToFit.CENTER);
            } else {
                // Scale to fill. The matrix preserves the aspect ratio.
                float scale;
                float dx = 0, dy = 0;

                // Compares aspect ratios by cross-multiplying: a 200x100 bitmap in 100x100 bounds
                // gives 20000 > 10000, so scale = 1 and dx = (100 - 200) / 2 = -50, cropping 50
                // pixels per side.
                if (bitmap.width() * bounds.height() > bounds.width() * bitmap.height()) {
                    scale = (float) bounds.height() / (float) bitmap.height();
                    dx = (bounds.width() - scale * bitmap.width()) * 0.5f;
                } else {
                    scale = (float) bounds.width() / (float) bitmap.width();
                    dy = (bounds.height() - scale * bitmap.height()) * 0.5f;
                }

                matrix.setScale(scale, scale);
                matrix.postTranslate(dx, dy);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Fills the whole canvas with a fixed colour before the bitmap, so it shows wherever the
        // bitmap does not cover.
        canvas.drawColor(0xaa00ff00);
        canvas.drawBitmap(getBitmap(), matrix, null);
    }
}
