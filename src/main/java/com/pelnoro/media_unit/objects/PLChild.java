package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.JSONObjectEx;

/**
 * One page of a multi-page item (PDF, office document): an image item with its page number.
 */
public class PLChild extends PLItemImage {
    public int page;
    /**
     * The page length in seconds, readable by the page views; a copy of the item's own length.
     */
    public int length;

    public PLChild(JSONObjectEx obj) {
        super(obj);
    }

    @Override
    public void onDataJSON(JSONObjectEx item) {
        super.onDataJSON(item);
        length = (int) super.length;
    }
}
