// Stand-in for Crosswalk (not served by any registry): answers an HTTP authentication request of an XWalkView.
package org.xwalk.core;

/** Answer to an HTTP authentication challenge. */
public interface XWalkHttpAuthHandler {

    boolean isFirstAttempt();

    void proceed(String username, String password);

    void cancel();
}
