/*
 * Records one web-page console message with its text, source, line number, level and an NTPDate
 * taken at construction, and converts it to a JSON object. The nested level enum can be found
 * case-insensitively by its code, or mapped from a WebView ConsoleMessage level.
 */
package com.pelnoro.media_unit.objects;

import android.webkit.ConsoleMessage;

import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.shared.objects.DateEx;

import java.util.EnumSet;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebConsoleMessage {
    public WebConsoleMessage(String message, int lineNumber, String source, WebConsoleMessageType type) {
        this.message = message;
        this.lineNumber = lineNumber;
        this.date = new NTPDate();
        this.source = source;
        this.type = type;
    }

    public String message;
    public int lineNumber;
    public NTPDate date;
    public String source;
    public WebConsoleMessageType type;

    /**
     * Returns null when a put throws JSONException, and writes the date as a UTC string. A null
     * type makes name() throw NullPointerException, which this catch does not handle.
     */
    public JSONObject toJSON() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("message", this.message);
            obj.put("lineNumber", this.lineNumber);
            obj.put("source", this.source);
            obj.put("type", this.type.name());
            obj.put("date", DateEx.convertToUTCString(this.date));
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }


    public enum WebConsoleMessageType {
        DEBUG("DEBUG"),
        ERROR("ERROR"),
        LOG("LOG"),
        INFO("INFO"),
        WARNING("WARNING");

        private final String code;
        /**
         * Case-insensitive, so "error" and "Error" both give ERROR; an unknown code gives null.
         */
        private static final TreeMap<String, WebConsoleMessageType> lookup = new TreeMap<String, WebConsoleMessageType>(String.CASE_INSENSITIVE_ORDER);

        WebConsoleMessageType(String s) {
            this.code = s;
        }

        public String getCode() {
            return this.code;
        }

        static {
            // Filled in a static block because an enum constructor cannot use the enum's own
            // static fields.
            for (WebConsoleMessageType s : EnumSet.allOf(WebConsoleMessageType.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        public static WebConsoleMessageType get(String code) {
            return lookup.get(code);
        }

        /**
         * TIP is folded into LOG, and any level not listed also maps to LOG.
         */
        public static WebConsoleMessageType get(ConsoleMessage.MessageLevel level) {
            switch(level) {
                case TIP:
                case LOG:
                    return LOG;
                case WARNING:
                    return WARNING;
                case ERROR:
                    return ERROR;
                case DEBUG:
                    return DEBUG;
                default:
                    return LOG;
            }
        }


    }
}
