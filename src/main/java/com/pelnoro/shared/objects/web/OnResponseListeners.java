/*
 * Passes each response to every listener in the set, with no early exit; iterating a copy lets
 * listeners add or remove themselves during the call.
 */
package com.pelnoro.shared.objects.web;

import java.util.ArrayList;
import java.util.HashSet;

public class OnResponseListeners extends HashSet<OnResponseListener> implements OnResponseListener {

    @Override
    public void onResponse(HttpRequest request, HttpResponse response) {
        for (OnResponseListener listener : new ArrayList<>(this)) {
            listener.onResponse(request, response);
        }
    }

}
