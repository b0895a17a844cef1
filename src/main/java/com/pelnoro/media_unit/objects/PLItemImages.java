/*
 * Image item subtype that adds nothing to PLItemImage's behavior.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.JSONObjectEx;

public class PLItemImages extends PLItemImage {
    public PLItemImages(JSONObjectEx obj) {
        super(obj);
    }
}
