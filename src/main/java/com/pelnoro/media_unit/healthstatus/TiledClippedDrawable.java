/*
 * Turns a bitmap drawable, or each bitmap frame of an AnimationDrawable, into a shape from a
 * caller-given factory. The shape's paint repeats the bitmap in both directions, and the result is
 * wrapped in a ClipDrawable that shows a left part in proportion to its level. createFrom passes
 * through tileifyIndeterminate, which rebuilds animations frame by frame and hands each frame, or
 * a plain drawable, to tileify. EquallyRoundCornerRect is one such factory.
 */
package com.pelnoro.media_unit.healthstatus;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;

import java.util.concurrent.Callable;

public class TiledClippedDrawable {
    /*---------------------------------------------------------------------------------------------
     * Creates a tiled/clipped drawable of the specified source. The drawable is currently expected
     * to be a bitmap drawable.
     *--------------------------------------------------------------------------------------------*/
    public static Drawable createFrom(Drawable source, Callable<ShapeDrawable> shapeFactory) {
        return tileifyIndeterminate(source, shapeFactory);
    }

    /*---------------------------------------------------------------------------------------------
     * Tiles a bitmap drawable to a tiled and clipped shape drawable.
     *--------------------------------------------------------------------------------------------*/
    private static Drawable tileify(Drawable drawable, Callable<ShapeDrawable> shapeFactory) {
        // Throws ClassCastException for any drawable that is not a BitmapDrawable, including a
        // non-bitmap animation frame.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap bitmap = bitmapDrawable.getBitmap();

        // Any exception from the factory or the steps after it is rethrown unchecked, wrapped in a
        // RuntimeException.
        try {
            ShapeDrawable shapes = shapeFactory.call();
            // REPEAT on both axes tiles the bitmap across whatever bounds the shape gets, instead
            // of stretching it.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            shapes.getPaint().setShader(shader);

            /*-----------------------------------------------------------------------------
             * Use a clip drawable so that the supplied bitmap is clipped to represent how much
             * progress is present.
             *----------------------------------------------------------------------------*/
            return new ClipDrawable(shapes, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /*---------------------------------------------------------------------------------------------
     * Tile an AnimationDrawable by breaking it into parts.
     *--------------------------------------------------------------------------------------------*/
    private static Drawable tileifyIndeterminate(Drawable drawable, Callable<ShapeDrawable> shapeFactory) {
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable background = (AnimationDrawable) drawable;
            // Each frame is rebuilt by index with its own duration, and the one-shot flag is
            // copied, so timing matches the source animation.
            int N = background.getNumberOfFrames();
            AnimationDrawable newBg = new AnimationDrawable();
            newBg.setOneShot(background.isOneShot());

            for (int i = 0; i < N; i++) {
                Drawable frame = background.getFrame(i);
                frame = tileify(frame, shapeFactory);
                // 10000 is the highest ClipDrawable level, so the whole frame shows; at 5000 only
                // the left half would be drawn.
                frame.setLevel(10000);
                newBg.addFrame(frame, background.getDuration(i));
            }
            // The animation passes its level down to the frame it shows, so this keeps the shown
            // frames unclipped.
            newBg.setLevel(10000);
            drawable = newBg;
        } else {
            // Anything that is neither an AnimationDrawable nor a BitmapDrawable fails in
            // tileify's cast.
            drawable = tileify(drawable, shapeFactory);
        }

        return drawable;
    }

    /**
     * Returns a new ShapeDrawable on each call, so each tiled frame gets its own paint and shader.
     */
    public static class EquallyRoundCornerRect implements Callable<ShapeDrawable> {
        private final int cornerRadiusPixel;

        public EquallyRoundCornerRect(int cornerRadiusPixel) {
            this.cornerRadiusPixel = cornerRadiusPixel;
        }

        @Override
        public ShapeDrawable call() throws Exception {
            final float roundedCorner = cornerRadiusPixel;
            // RoundRectShape takes an x and a y radius for each of the four corners. One radius
            // repeated eight times gives equal circular corners, for example 4 pixels at each
            // corner. The null inset and inner radii give a filled shape.
            float[] r = new float[]{
                    roundedCorner, roundedCorner,
                    roundedCorner, roundedCorner,
                    roundedCorner, roundedCorner,
                    roundedCorner, roundedCorner
            };

            RoundRectShape rr = new RoundRectShape(r, null, null);
            return new ShapeDrawable(rr);
        }
    }
}
