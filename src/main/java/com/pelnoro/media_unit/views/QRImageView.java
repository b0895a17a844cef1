/*
 * Shows a QR code for a string value. It encodes the code on one shared background thread at the
 * view's square size and posts the bitmap back to the view's thread. A new image is built when the
 * value changes or the smaller side of the view changes. Results for a value that has since been
 * replaced are dropped, both before encoding and before display.
 */
package com.pelnoro.media_unit.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnoro.shared.objects.ExecutorsEx;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;

public class QRImageView extends ImageView {
    /**
     * Whatever int is passed, the scale type becomes CENTER_INSIDE.
     */
    public void setScaleType(int scaleType) {
        super.setScaleType(ScaleType.CENTER_INSIDE);
    }
    private String value;
    public String getValue() {
        return value;
    }
    /**
     * Compares null-safely and rebuilds only on a real change, so setting the same value twice
     * encodes once.
     */
    public void setValue(String value) {
        if (!StringUtils.equals(this.value, value)) {
            this.value = value;
            invalidateImage();
        }
    }
    public QRImageView(Context context) {
        super(context);
        // CENTER_INSIDE fits the square bitmap within the view without cropping.
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public QRImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public QRImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.CENTER_INSIDE);
    }
    /**
     * The last smaller side seen; zero until the first layout, which blocks encoding.
     */
    private int size;
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: going from 300x200 to 400x200 keeps the smaller side at 200, so no new image is
        // built.
        if (this.size != Math.min(w, h)) {
            this.size = Math.min(w, h);
            invalidateImage();
        }
    }
    /**
     * Static and single-threaded, so encodes from all instances run one at a time in submission
     * order.
     */
    private static Executor executor = ExecutorsEx.newSingleThreadExecutor();
    private void invalidateImage() {
        // Nothing is drawn before the view has a size or while the value is null or empty; the
        // image already shown stays.
        if (size == 0) return;
        if (StringUtils.isEmpty(value)) return;
        final String value = this.value;
        // The size is captured now so the worker encodes at the dimensions measured when the
        // request was made.
        final int size = Math.min(getWidth(), getHeight());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the work if setValue has replaced the value while this task was queued.
                if (!StringUtils.equals(value, QRImageView.this.value)) return;
                Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
                hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // A margin of 1 keeps a narrow quiet zone of one module.
                hintMap.put(EncodeHintType.MARGIN, 1); /* default = 4 */
                QRCodeWriter qrCodeWriter = new QRCodeWriter();

                try {
                    BitMatrix bitMatrix = qrCodeWriter.encode(QRImageView.this.value, BarcodeFormat.QR_CODE, size, size, hintMap);
                    int width = bitMatrix.getWidth();
                    int height = bitMatrix.getHeight();

                    // RGB_565 has no alpha channel, which is enough for black and white pixels.
                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                    for (int x = 0; x < width; x++)
                    {
                        for (int y = 0; y < height; y++)
                        {
                            bitmap.setPixel(x, y, (bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE));
                        }
                    }

                    // The bitmap is handed to the view through post because the view may only be
                    // changed on its own thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!StringUtils.equals(value, QRImageView.this.value)) return;
                            setImageBitmap(bitmap);
                        }
                    });

                } catch (WriterException ex) {
                    // On an encoding failure the error is printed and the previous image stays.
                    ex.printStackTrace();
                }
            }
        });
    }
}
