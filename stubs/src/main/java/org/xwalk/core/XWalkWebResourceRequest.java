// Stand-in for Crosswalk (not served by any registry): a request an XWalkView is about to load.
package org.xwalk.core;

import android.net.Uri;

import java.util.Map;

/** A resource request of an XWalkView. */
public interface XWalkWebResourceRequest {

    Uri getUrl();

    String getMethod();

    Map<String, String> getRequestHeaders();

    boolean isForMainFrame();
}
