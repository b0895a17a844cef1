// Stand-in for Crosswalk (not served by any registry): the UI callbacks an XWalkView makes; nothing calls them here.
package org.xwalk.core;

import android.view.KeyEvent;

/** UI callbacks of an XWalkView. */
public class XWalkUIClient {

    public XWalkUIClient(XWalkView view) {
    }

    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId,
            ConsoleMessageType messageType) {
        return false;
    }

    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message,
            String defaultValue, XWalkJavascriptResult result) {
        return false;
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onRequestFocus(XWalkView view) {
    }

    public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
        return false;
    }

    public enum ConsoleMessageType {
        DEBUG, ERROR, LOG, INFO, WARNING
    }

    public enum JavascriptMessageType {
        ALERT, CONFIRM, PROMPT
    }
}
