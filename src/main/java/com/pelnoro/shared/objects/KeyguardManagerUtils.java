/*
 * Disables the keyguard through a KeyguardManager lock taken from the system service of
 * ContextEx.getInstance(); any exception is printed and ignored.
 */
package com.pelnoro.shared.objects;

import android.app.KeyguardManager;
import android.content.Context;

public class  KeyguardManagerUtils {

    public static void disableKeyguard() {

        try {
            KeyguardManager keyguardManager = (KeyguardManager)ContextEx.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
            keyguardManager.newKeyguardLock("WakeUp").disableKeyguard();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
