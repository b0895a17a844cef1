/*
 * Names the kinds of HTTP request and maps each kind to a timeout in milliseconds.
 */
package com.pelnoro.shared.objects.web;

public enum HttpType {
    FAST_WEB, SLOW_WEB, API, POST_API, LOCAL_API;

    private static final int TIMEOUT_DEFAULT = 30000;
    private static final int TIMEOUT_WEB_FAST = 40000;
    private static final int TIMEOUT_WEB_SLOW = 40000;
    private static final int TIMEOUT_GET_API = 30000;
    private static final int TIMEOUT_LOCAL_API = 10000;
    private static final int TIMEOUT_POST_API = 30000;

    /**
     * Uses its argument, not this. Both web kinds get 40000, LOCAL_API gets 10000, and API and
     * POST_API fall through to 30000.
     */
    public int getTimeout(HttpType type) {
        switch (type) {
            case FAST_WEB:
            case SLOW_WEB:
                return TIMEOUT_WEB_FAST;
            case LOCAL_API:
                return TIMEOUT_LOCAL_API;
        }
        return TIMEOUT_DEFAULT;
    }
}
