package com.pelnoro.media_unit.objects;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The frame that holds the views of a layout; PLResponse is the frame a PLView belongs to.
 */
public class PLFrame {
    /**
     * Splash views are appended after the parsed ones, so the first entry stays the primary view
     * that orientation, display size and splash sizing read.
     */
    public Collection<PLView> views = new ArrayList<>();
}
