/*
 * Serializes an Android KeyEvent into a JSONObject holding its key code, modifiers, action, repeat
 * count, Unicode character as a number and as a string, and its display label.
 */
package com.pelnoro.media_unit.utils;

import android.view.KeyEvent;

import org.json.JSONObject;

public class KeyEventUtils {
    public static JSONObject toJSON(KeyEvent event) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("keyCode", event.getKeyCode());
            obj.put("modifiers", event.getModifiers());
            obj.put("action", event.getAction());
            obj.put("repeatCount", event.getRepeatCount());
            obj.put("unicodeChar", event.getUnicodeChar());
            // Casting the int code point to char keeps only its low 16 bits, and a code point of 0
            // still yields a one-character string.
            obj.put("key", Character.toString((char) event.getUnicodeChar()));
            obj.put("displayLabel", event.getDisplayLabel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
}
