// Stand-in for Crosswalk (not served by any registry): answers a JavaScript dialog of an XWalkView.
package org.xwalk.core;

/** Answer to a JavaScript alert, confirm or prompt. */
public interface XWalkJavascriptResult {

    void cancel();
}
