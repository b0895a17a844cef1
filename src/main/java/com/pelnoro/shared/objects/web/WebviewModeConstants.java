/*
 * The two layouts a web view can be set to: desktop or mobile.
 */
package com.pelnoro.shared.objects.web;

public enum WebviewModeConstants {
    DESKTOP, MOBILE
}
