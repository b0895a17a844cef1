/*
 * Installs a TextureView surface listener that forwards each callback both to the listener set
 * before and to a new one. It returns the earlier listener so the caller can put it back through
 * revertSurfaceTextureListener.
 */
package com.pelnoro.shared.objects;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class TextureViewEx {

    public static void revertSurfaceTextureListener(final TextureView textureView,
                                                    final TextureView.SurfaceTextureListener listener) {
        textureView.setSurfaceTextureListener(listener);
    }

    /**
     * Returns null without changes when textureView is null; a null return can also mean there was
     * no earlier listener. The earlier listener is called before the new one, and listener must be
     * non-null because it is always called.
     */
    public static TextureView.SurfaceTextureListener replaceSurfaceTextureListener(final TextureView textureView,
                                                                                  final TextureView.SurfaceTextureListener listener) {
        if (textureView == null)
            return null;
        final TextureView.SurfaceTextureListener oldListener = textureView.getSurfaceTextureListener();
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (oldListener != null)
                    oldListener.onSurfaceTextureAvailable(surface, width, height);
                listener.onSurfaceTextureAvailable(surface, width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (oldListener != null)
                    oldListener.onSurfaceTextureSizeChanged(surface, width, height);
                listener.onSurfaceTextureSizeChanged(surface, width, height);
            }

            // Only one result can be returned, so when an earlier listener exists only it hears of
            // the destruction and decides whether the SurfaceTexture is released. Otherwise the
            // new listener is called.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (oldListener != null)
                    return oldListener.onSurfaceTextureDestroyed(surface);
                else
                    return listener.onSurfaceTextureDestroyed(surface);
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                if (oldListener != null)
                    oldListener.onSurfaceTextureUpdated(surface);
                listener.onSurfaceTextureUpdated(surface);
            }
        });
        return oldListener;
    }

}
