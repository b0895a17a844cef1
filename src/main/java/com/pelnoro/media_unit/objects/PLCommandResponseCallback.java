/*
 * Sends command results to a fixed response URL. sendResponse wraps returnValue in a JSON object
 * under "returnValue" and POSTs it on a background thread as form field "file". commandId,
 * statusCode and headers are not sent.
 */
package com.pelnoro.media_unit.objects;

import com.pelnoro.shared.objects.MapEx;
import com.pelnoro.shared.objects.ThreadEx;
import com.pelnoro.shared.objects.web.HttpRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PLCommandResponseCallback extends ResponseCallback<String> {
	private final String responseUrl;


	/**
	 * The superclass gets null and zero arguments; only responseUrl is used by this class.
	 */
	PLCommandResponseCallback(String responseUrl) {
		super(null,null,0,null);
		this.responseUrl = responseUrl;
	}
	@Override
	protected void sendResponse(final String commandId, final int statusCode, final Object returnValue, Map<String, Object> headers) {
		ThreadEx.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				final JSONObject response = new JSONObject();
				try {
					response.put("returnValue", returnValue);
				} catch (JSONException e) {
					// A JSONException becomes unchecked, ending the background task before any
					// POST is made.
					throw new RuntimeException(e);
				}
				String body = response.toString();
				final HttpRequest request = new HttpRequest();
				request.url = responseUrl;
				request.postParams = MapEx.of("file", body);
				request.post();
			}
		});
	}
}
