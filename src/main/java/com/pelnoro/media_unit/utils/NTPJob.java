/*
 * Fetches the current server time over HTTP as a background job. Each attempt first requests an
 * https form of the configured time URL and then a plain http form, with a two second pause
 * between attempts. go1 runs that loop, performDateRequest makes one request and turns the
 * "timestamp" field (seconds) into milliseconds, and isValidTimestamp rejects values earlier than
 * the build time. The result goes into the job's time and responseUrl fields; a successful run
 * also replaces the shared lastKnownStatus and resets NTPDate's reference time. onReadyPending
 * ends both the unsupported path and the normal path.
 */
package com.pelnoro.media_unit.utils;

import android.os.SystemClock;
import android.util.Log;

import com.pelnoro.media_unit.objects.PLConfig;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.BuildConfigEx;
import com.pelnoro.shared.objects.DateEx;
import com.pelnoro.shared.objects.ExecutorsEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.web.HttpType;
import com.pelnoro.shared.objects.web.HttpUtils;
import com.pelnoro.shared.objects.web.OkHttpClientEx;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NTPJob extends Job<NTPJob>
{
	/**
	 * Shared by all jobs and replaced only by a run that got a positive time, so a failed run
	 * leaves the previous success in place; null until the first success.
	 */
	public static NTPJobStatus lastKnownStatus = null;

	public long time;
	/**
	 * Requested attempt count; getAttempts clamps it, and each attempt can make two requests
	 * (https, then http).
	 */
	public int attempts = UPDATE_MAX_RETRIES;
	public Response value;
	public String responseUrl;

	private static final int UPDATE_MIN_RETRIES = 1;
	private static final int UPDATE_MAX_RETRIES = 3;

	private static final String TAG = NTPJob.class.getName();
	/**
	 * One single-thread executor shared by every NTPJob and returned by getExecutor, so jobs
	 * submitted through it run one after another.
	 */
	private static final Executor ntpExecutor = ExecutorsEx.newSingleThreadExecutor();
	private static final String NTPSYNC_ENDPOINT = "/api/unit/1.0/getTime.JSON.php";

	/**
	 * Sets the inherited lock flags and a 60000 ms wake-lock timeout for the run.
	 */
	public NTPJob()
	{
		wifiLocks = true;
		wakeLocks = true;
		wakeLockTimeout = 60000;
	}

	protected java.util.concurrent.Executor getExecutor()
	{
		return ntpExecutor;
	}

	private static boolean isSupported()
	{
		return NTPService.isSupported();
	}

	@Override
	protected void go1()
	{
		// Unsupported units make no request; time stays 0 and lastKnownStatus is left untouched.
		if (!NTPJob.isSupported())
		{
			onReadyPending();
			return;
		}

		NTPJobStatus status = null;
		long returnStatus = 0L;

		int count = 0;
		for (int i = 0; i < getAttempts(); i++, count++)
		{
			// count moves in step with i, so the 2 s pause comes before every attempt except the
			// first.
			if (count > 0) SystemClock.sleep(2000);

			// try https first, then fall back to http
			String url = getUrl();
			// replace changes every occurrence; a URL that is already https stays as it is.
			url = StringUtils.replace(url, "http://", "https://");
			returnStatus = performDateRequest(url);

			Log.d(TAG, String.format("Received sync time from %s : %d", url, returnStatus));

			if (returnStatus > 0)
			{
				status = new NTPJobStatus(url, returnStatus);
				break;
			}

			// The URL is rebuilt from scratch and forced to http; this request is only reached
			// when the https one returned 0.
			url = getUrl();
			url = StringUtils.replace(url, "https://", "http://");
			returnStatus = performDateRequest(url);

			Log.d(TAG, String.format("Received sync time from %s : %d", url, returnStatus));

			if (returnStatus > 0)
			{
				status = new NTPJobStatus(url, returnStatus);
				break;
			}
		}

		// After all attempts fail, a status with null source and time 0 is used, so time and
		// responseUrl are reset rather than keeping values from an earlier run.
		if (status == null) status = new NTPJobStatus(null, 0);

		this.time = status.time;
		this.responseUrl = status.source;

		if (status.time > 0)
		{
			lastKnownStatus = status;
		}

		if (status.time > 0) NTPDate.setReferenceTime();

		onReadyPending();
	}

	public int getAttempts()
	{
		// Clamps attempts into 1..3, e.g. 0 gives one attempt and 10 gives three.
		return Math.max(UPDATE_MIN_RETRIES, Math.min(UPDATE_MAX_RETRIES, attempts));
	}

	/**
	 * Returns the server time in milliseconds, or 0 for a network exception, a status of 400 or
	 * more, an unreadable body, a missing timestamp or one that fails isValidTimestamp.
	 */
	protected long performDateRequest(String _url)
	{
		long serverTime = 0L;
		int responseCode;

		try
		{
			PLLog.Entry logEntry = new PLLog.Entry(PLLog.EntryKind.NETWORK);

			Log.d(TAG, String.format(Locale.ENGLISH, "Performing time request for %s", _url));

			Request request = new Request.Builder()
					.url(_url)
					.build();

			OkHttpClient client = OkHttpClientEx.getOkHttpClient(HttpType.API);

			// execute request
			Response response = client.newCall(request).execute();

			// Stores, cast to int, the time between creating the log entry and getting the
			// response.
			logEntry.timings.states.add((int) (DateUtils.diff(logEntry.date, NTPDate.now())));

			responseCode = response.code();

			Log.d(TAG, "isRedirect = " + response.isRedirect());
			// Redirect and other 3xx codes are not rejected here; only codes above 399 are.
			if (responseCode > 399)
			{
				Log.d(TAG, "Invalid resonse code: " + responseCode);
				response.close();
				return 0L;
			}

			try
			{
				String responseBody = OkHttpClientEx.getBody(response);

				if (responseBody != null)
				{
					JSONObjectEx json = JSONObjectEx.parse(responseBody);

					if (json != null)
					{
						// The field is fractional seconds, e.g. 12.345 becomes 12345 ms; a missing
						// field gives 0, which isValidTimestamp rejects.
						serverTime = (long) (json.getDouble("timestamp", 0d) * 1000d);
						if (!isValidTimestamp(serverTime)) serverTime = 0L;
					}
				}
			}
			catch (Exception e)
			{
				// If reading or parsing the body throws, the response is closed and no log entry
				// is written.
				try
				{
					response.close();
				}
				catch (Exception e1){} //ignore

				return 0L;
			}

			// The log entry is written whenever the body was read without an exception, even if
			// serverTime ended up 0.
			logEntry.size = 0;
			logEntry.name = "ntp";
			logEntry.requestURL = _url;
			logEntry.status = responseCode;
			logEntry.timings.ended = new NTPDate();
			logEntry.message = logEntry.getMessage();

			PLLog.getInstance().add(logEntry);

			response.close();

			return serverTime;
		}
		catch (UnknownHostException | NoRouteToHostException e)
		{
			//ignore and return 0
			Log.w(TAG, String.format("Could not sync time, %s", e.getMessage()));
		}
		catch (Exception | Error e)
		{
			// Errors as well as exceptions end in a 0 result rather than leaving the job thread.
			e.printStackTrace();
			//ignore and return 0
			Log.w(TAG, String.format("Could not sync time, %s", e.getMessage()));
		}

		return 0L;
	}

	public static String getUrl()
	{
		// Query parameters are the build number, the fixed platform "android" and, when set, the
		// id with hyphens removed (e.g. "ab-cd" becomes "abcd").
		String url = PLConfig.getNtpServer() + NTPSYNC_ENDPOINT;

		Map<String, String> params = new HashMap<String, String>();
		params.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
		params.put("clientMilieu", "android");
		if (!StringUtils.isEmpty(PLCredentials.getPelnoRoID()))
			params.put("clientMac", PLCredentials.getPelnoRoID().replaceAll("-", ""));

		return URI.createURL(url, params);
	}

	public static boolean isValidTimestamp(long timestamp)
	{
		// Zero or negative values are rejected, and so is any time earlier than the build time, so
		// a clock reading older than the app does not count as valid.
		if (timestamp <= 0) return false;

		return timestamp >= BuildConfigEx.getBuildTime();
	}

	/**
	 * Snapshot of one result: the server time, the URL it came from, an NTPDate built from
	 * elapsedRealtime when constructed, and offset = device clock minus server time (a device 1000
	 * ms fast gives 1000).
	 */
	public static class NTPJobStatus
	{
		public long time;
		public String source;
		public NTPDate date;
		public long offset;

		public NTPJobStatus(String source, long time)
		{
			this.time = time;
			this.source = source;
			
			this.date = NTPDate.createFromElapsedTime(SystemClock.elapsedRealtime());
			this.offset = new Date().getTime() - this.time;
			
		}

		/**
		 * Only the URL's scheme is exported; an exception stops the remaining puts and the partly
		 * filled object is still returned.
		 */
		public JSONObject toJSON()
		{

			JSONObject json = new JSONObject();
			try
			{
				json.put("time", time);
				json.put("offset", offset);
				json.put("source", HttpUtils.getScheme(source));
				json.put("date", DateEx.convertToUTCString(this.date.toDate()));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return json;
		}
	}
}
