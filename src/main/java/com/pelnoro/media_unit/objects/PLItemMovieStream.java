/*
 * Streamed video item that reports no issues, cannot be reloaded, and lets experimental options
 * override its width and height.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.JSONObjectEx;

import java.util.ArrayList;
import java.util.List;

public class PLItemMovieStream extends PLItemMovie {
    public PLItemMovieStream(JSONObjectEx obj) {
        super(obj);
    }

    @Override
    public List<String> getIssues() {
        return new ArrayList<>();
    }

    @Override
    public void onDataJSON(JSONObjectEx item) {
        super.onDataJSON(item);
        // Runs after the movie parsing, so these overrides replace the width and height read from
        // the item.
        if (getExperimentalOptions().containsKey("width")) {
            this.width = getExperimentalOptions().getInt("width");
        }
        if (getExperimentalOptions().containsKey("height")) {
            this.height = getExperimentalOptions().getInt("height");
        }
    }

    @Override
    public boolean isReloadSupported() {
        return false;
    }
}
