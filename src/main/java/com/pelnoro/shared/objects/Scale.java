package com.pelnoro.shared.objects;

/**
 * Per-axis scale factors.
 */
public class Scale {
    public double x;
    public double y;

    public Scale(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Returns scale, or defaultScale when scale is null.
     */
    public static Scale trimToScale(Scale scale, Scale defaultScale) {
        return scale != null ? scale : defaultScale;
    }
}
