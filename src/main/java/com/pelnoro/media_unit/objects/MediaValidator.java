/*
 * Job that calls validate() on one PLResponse, sets isAnyInvalid when it fails, then reports
 * completion.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.Job;

public class MediaValidator extends Job<MediaValidator> {

    public PLResponse data;
    public boolean isAnyInvalid = false;

    public MediaValidator(PLResponse data) {
        super();

        this.data = data;
    }

    public boolean isAnyInvalid() {
        return isAnyInvalid;
    }

    @Override
    public void go1() {
        if (data != null) {
            if (!data.validate())
                isAnyInvalid = true;
        }

        // This is also reached when data is null, which counts as valid.
        onReadyPending();
    }

}
