/*
 * Models one activation code read from JSON and keeps the most recently constructed code in a
 * static field. Each constructor registers itself as that shared instance. consume clears the
 * field, marks the code consumed and notifies the UI listeners, so a consumed code is no longer
 * returned by getInstance. Validity needs the SUCCESS status, a nonzero expiry in the future and
 * no prior consumption.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.media_unit.enums.PLServerStatusConstants;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.OnChangedListeners;

import java.util.Date;

import org.json.JSONException;

public class PLActivationCode {

    public static PLActivationCode instance;

    public OnChangedListeners<PLActivationCode> OnChangedListenersOnUI;
    public PLServerStatusConstants status;
    public String key;
    public long validTo;
    public boolean consumed;

    //region Constructor
    public PLActivationCode(PLServerStatusConstants status) {
        this(status, null);
    }

    public PLActivationCode(PLServerStatusConstants status, JSONObjectEx data) {
        OnChangedListenersOnUI = new OnChangedListeners<>(true);
        this.status = status;
        if (data != null) {
            onDataJSON(data);
        }
        instance = this;
    }
    //endregion

    public static void consumeInstance() {
        if (instance != null) {
            instance.consume();
        }
    }

    public static PLActivationCode getInstance() {
        return instance;
    }

    //region JSON
    public void onDataJSON(JSONObjectEx json) {
        try {
            key = json.getString("key");
            // A JSONException here is only printed, so validTo can stay 0, which isValid rejects.
            validTo = json.getInt("validTo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Public Methods

    public void consume() {
        instance = null;
        consumed = true;
        OnChangedListenersOnUI.onChanged(this);
    }

    public static boolean isValid(PLActivationCode activationCode) {
        return activationCode != null && activationCode.isValid();
    }

    public boolean isValid() {
        if (consumed) {
            return false;
        }
        if (validTo == 0) {
            return false;
        }

        long current = System.currentTimeMillis();
        // validTo is in seconds, so the current milliseconds are divided by 1000; e.g. validTo
        // 1000 is valid only while the clock reads below 1,000,000 ms.
        return this.status == PLServerStatusConstants.SUCCESS && this.validTo > (current / 1000);
    }

    public Date getValidToDateTime() {
        // Converts the stored seconds back to milliseconds, which Date expects.
        return new Date(validTo * 1000);
    }

    //endregion
}
