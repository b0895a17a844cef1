/*
 * Shows short banner notifications at the top of the current activity through the Flashbar
 * library, in information, error, success and busy styles. All of them share one static slot. Each
 * show method first calls hide() to dismiss whatever banner is there, then builds, shows and
 * stores a new one and records when it appeared. Information, error and success banners have a
 * 1500 ms display duration. The busy banner adds an overlay and is dismissed by a delayed
 * UI-thread task instead, so at most one banner is tracked at a time.
 */
package com.pelnoro.media_unit.objects;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;

import com.andrognito.flashbar.Flashbar;
import com.andrognito.flashbar.anim.FlashAnim;
import com.pelnoro.media_unit.utils.ApplicationEx;
import com.pelnoro.shared.objects.ThreadEx;

public class SystemMessages {
    private static int ORANGE_COLOR = Color.parseColor("#FFA500");
    private static int GREEN_COLOR = Color.parseColor("#006400");
    private static int RED_COLOR = Color.parseColor("#FF4500");

    /**
     * The one banner currently tracked; every show method replaces it and hide() clears it.
     */
    private static Flashbar toast;
    /**
     * Milliseconds since boot, from SystemClock.elapsedRealtime(), at which the tracked banner was
     * shown; set by every show method right after show().
     */
    private static long toastStarted;



    /**
     * Every builder and animation below takes this activity, so a banner appears over whichever
     * activity is current at the moment of the call.
     */
    public static Activity getContext() {
        return ApplicationEx.getCurrentActivity();
    }

    public SystemMessages() {
    }


    public static void show(final String message) {

        // Dismissing first stops a new banner from stacking over the previous one and empties the
        // static slot before it is reassigned.
        SystemMessages.hide();

        // The banner stays for 1500 ms; its enter animation takes 750 ms with fade and overshoot,
        // and its exit animation takes 400 ms.
        toast = new Flashbar.Builder(getContext())
                .gravity(Flashbar.Gravity.TOP)
                .duration(1500)
                .backgroundColor(ORANGE_COLOR)
                .messageColor(Color.WHITE)
                .title("Information")
                .message(message)
                .enterAnimation(FlashAnim.with(getContext())
                                .animateBar()
                                .duration(750)
                                .alpha()
                                .overshoot())
                .exitAnimation(FlashAnim.with(getContext())
                                .animateBar()
                                .duration(400)
                                .accelerateDecelerate())
                .build();

        toast.show();
        toastStarted = SystemClock.elapsedRealtime();

    }

    /**
     * Same layout and timings as show(), but with RED_COLOR and the fixed title "Error".
     */
    public static void showError(final String message) {

        SystemMessages.hide();

        toast = new Flashbar.Builder(getContext())
                .gravity(Flashbar.Gravity.TOP)
                .duration(1500)
                .backgroundColor(RED_COLOR)
                .messageColor(Color.WHITE)
                .title("Error")
                .message(message)
                .enterAnimation(FlashAnim.with(getContext())
                        .animateBar()
                        .duration(750)
                        .alpha()
                        .overshoot())
                .exitAnimation(FlashAnim.with(getContext())
                        .animateBar()
                        .duration(400)
                        .accelerateDecelerate())
                .build();

        toast.show();
        toastStarted = SystemClock.elapsedRealtime();

    }


    /**
     * Uses a 5000 ms automatic dismissal when the caller gives none.
     */
    public static void showBusy(final String title, final String message) {
        showBusy(title, message, 5000);
    }

    public static void showBusy(final String title, final String message, final int autoDismissInMS) {

        SystemMessages.hide();


        // No duration is set and "..." is appended to the message, so "Loading" is shown as
        // "Loading..." and the banner stays until the delayed task below or a later hide()
        // dismisses it.
        toast = new Flashbar.Builder(getContext())
                .gravity(Flashbar.Gravity.TOP)
                .backgroundColor(ORANGE_COLOR)
                .messageColor(Color.WHITE)
                .title(title)
                .message(message + "...")
                .showOverlay()
                .enterAnimation(FlashAnim.with(getContext())
                        .animateBar()
                        .duration(750)
                        .alpha()
                        .overshoot())
                .exitAnimation(FlashAnim.with(getContext())
                        .animateBar()
                        .duration(400)
                        .accelerateDecelerate())
                .build();

        toast.show();
        toastStarted = SystemClock.elapsedRealtime();

        // The delayed task captures this banner rather than reading the static field, so if a
        // newer message has replaced it by then, only this older banner is dismissed.
        final Flashbar _toast = toast;

        ThreadEx.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // hide() may already have dismissed this banner; any exception from dismissing it
                // again is ignored.
                try {
                    _toast.dismiss();
                }catch(Exception err) {
                }
            }
        }, autoDismissInMS);

    }

    /**
     * The caller supplies the title; the banner uses GREEN_COLOR and the same 1500 ms duration as
     * show().
     */
    public static void showSuccess(final String title, final String message) {

        SystemMessages.hide();


        toast = new Flashbar.Builder(getContext())
                .gravity(Flashbar.Gravity.TOP)
                .duration(1500)
                .backgroundColor(GREEN_COLOR)
                .messageColor(Color.WHITE)
                .title(title)
                .message(message)
                .enterAnimation(FlashAnim.with(getContext())
                        .animateBar()
                        .duration(750)
                        .alpha()
                        .overshoot())
                .exitAnimation(FlashAnim.with(getContext())
                        .animateBar()
                        .duration(400)
                        .accelerateDecelerate())
                .build();

        toast.show();
        toastStarted = SystemClock.elapsedRealtime();

    }
    /**
     * Does nothing when no banner is tracked; otherwise it dismisses it and clears the slot, so a
     * second hide() does not dismiss the same banner again.
     */
    public static void hide() {
        if (toast != null) {
            toast.dismiss();
            toast = null;
        }
    }
}
