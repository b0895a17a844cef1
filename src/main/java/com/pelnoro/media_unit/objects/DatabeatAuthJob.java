/*
 * Authorizes the unit with the sync server using a license key, and on success stores a freshly
 * generated client salt whose saved file marks the unit as authed. go1 reads the key, preferring
 * the legacy file in the public Documents folder over the internal data file. It then generates
 * the salt and hands off to go2 on the job executor; licenseKey and clientSalt are the state the
 * two steps share. go2 sends a GET whose query carries the credentials, then records a network log
 * entry. Every path ends in onReadyPending, and isSuccess reports the outcome.
 */
package com.pelnoro.media_unit.objects;

import android.os.Environment;
import android.util.Log;

import com.pelnoro.media_unit.enums.PLStorageFolderConstants;
import com.pelnoro.media_unit.enums.UnitTypeConstants;
import com.pelnoro.media_unit.utils.DateUtils;
import com.pelnoro.media_unit.utils.NTPDate;
import com.pelnoro.media_unit.utils.PLCredentials;
import com.pelnoro.media_unit.utils.PLStorage;
import com.pelnoro.media_unit.utils.PackageManagerEx;
import com.pelnoro.media_unit.utils.logs.DebugLog;
import com.pelnoro.media_unit.utils.logs.PLLog;
import com.pelnoro.shared.objects.DatabeatUtils;
import com.pelnoro.shared.objects.FileEx;
import com.pelnoro.shared.objects.JSONObjectEx;
import com.pelnoro.shared.objects.Job;
import com.pelnoro.shared.objects.StringEx;
import com.pelnoro.shared.objects.URI;
import com.pelnoro.shared.objects.VersionEx;
import com.pelnoro.shared.objects.web.HttpRequest;
import com.pelnoro.shared.objects.web.HttpResponse;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class DatabeatAuthJob extends Job<DatabeatAuthJob> {
	private static final String TAG = DatabeatAuthJob.class.getSimpleName();

	public static final File legacyLicenceKeyFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "databeatlicense.txt");
	public static final File internalLicenseFile = PLStorage.getFile(PLStorageFolderConstants.DATA, "databeatLicense.dat");

	private String licenseKey;

	private String clientSalt;

	public static boolean legacyLicenceFileExists() {
		boolean result = DatabeatUtils.fileExits(legacyLicenceKeyFile);

		Log.d("databeat", String.format("Legacy license file %s exists: %s", legacyLicenceKeyFile.getAbsolutePath(), result));

		return result;
	}

	public static boolean anyLicenceFileExists() {
		if (legacyLicenceFileExists()) return true;

		return internalLicenseFile.exists();
	}

	public static boolean isAuthed() {
		return FileEx.exists(PLCredentials.getClientSaltFile());
	}

	private static String getLicenseKeyAny() {
		String result;

		if (legacyLicenceFileExists()) {
			Log.d("databeat", "Using legacy license file");

			result = DatabeatUtils.fileReadString(legacyLicenceKeyFile);
		} else {
			Log.d("databeat", "Using license file from broadcast");

			result = FileEx.readString(internalLicenseFile);
		}

		// Keys are changed to upper case and stripped of surrounding whitespace before use.
		if (result != null) {
			result = result.toUpperCase().trim();
		}

		return result;
	}

	public static boolean purgeLicenceFiles() {
		// Starts false and is ANDed with the internal deletion, so true means the legacy file
		// existed and was deleted and the internal file, if present, was deleted too.
		boolean result = false;

		if (legacyLicenceFileExists()) {
			result = DatabeatUtils.fileDelete(legacyLicenceKeyFile);
		}

		File internalLicenseFile =DatabeatAuthJob.internalLicenseFile;

		if (internalLicenseFile.exists()) {
			result = internalLicenseFile.delete() && result;
		}

		Log.d(TAG, "Purged databeat license file! " + result);

		return result;
	}

	private String getURL() {
		// With no PelnoRo ID this returns null, and `go2` then fails without making a request.
		if (StringEx.isEmpty(PLCredentials.getPelnoRoID())) return null;

		String httpURL = String.format(Locale.ENGLISH,"%s/api/unit/%s/databeatAuth.JSON.php",
				PLConfig.getSyncServer(),
				PLConfig.getSyncVersion());

		HashMap<String, String> params = new HashMap<>();

		// The ID is sent with its dashes removed.
		params.put("clientMac", PLCredentials.getPelnoRoID().replaceAll("-", ""));
		params.put("clientHash", PLCredentials.getClientHash(clientSalt));
		params.put("clientMilieu", "android");
		params.put("clientRevision", String.valueOf(VersionEx.getBuildNumber(PackageManagerEx.getVersion())));
		params.put("accessToken", clientSalt);
		params.put("ssh_password", PLCredentials.getClientPassword());
		params.put("ssh_key", clientSalt);
		params.put("clientType", UnitTypeConstants.getUnitTypeFromSystem().code);
		params.put("databeatLicenseKey", licenseKey);

		// URI.createURL turns these params into the query string appended to httpURL.
		String result = URI.createURL(httpURL, params);

		return result;
	}

	@Override
	protected void go1() {
		licenseKey = getLicenseKeyAny();

		// Checks the key as well as file presence, so an empty or whitespace-only file also fails
		// the job without any request.
		if (!anyLicenceFileExists() || StringEx.isEmpty(licenseKey)) {
			isSuccess = false;

			onReadyPending();

			return;
		}

		Log.d(TAG, "go1");

		// Generated before go2 so getURL can use it for the hash, token and key parameters, and so
		// go2 saves exactly the value the server received.
		clientSalt = PLCredentials.generateClientSalt();

		getExecutor().execute(this::go2);
	}

	protected void go2() {
		Log.d(TAG, "go2");

		String httpURL = getURL();

		if (StringUtils.isEmpty(httpURL)) {
			isSuccess = false;

			onReadyPending();

			return;
		}

		// The timing recorded below is measured from this entry's date up to now.
		PLLog.Entry entry = new PLLog.Entry(PLLog.EntryKind.NETWORK);

		HttpRequest request = new HttpRequest();

		request.name = "auth";
		request.url = httpURL;

		HttpResponse response = null;

		try {
			response = request.get();

			DebugLog.d(TAG, String.format("Code: %s, body: %s", response.statusCode, response.getBody()));
		} catch (Exception ex) {
		}

		// Only HTTP 201 counts as success; the salt is then saved and both license files are
		// removed, so a later go1 finds no key and sends nothing.
		if (response != null && response.statusCode == HttpURLConnection.HTTP_CREATED) {
			Log.d(TAG, "Received client salt");

			PLCredentials.saveClientSalt(clientSalt);

			purgeLicenceFiles();

			isSuccess = true;
		} else {
			try {
				// Tries to log the server's data.statusDetailedMessage; a non-JSON body, a missing
				// field or no response at all ends in the generic failure log.
				JSONObjectEx content = new JSONObjectEx(new JSONObject(response.getBody()));

				JSONObjectEx data = content.getJSONObject("data");

				String message = data.getString("statusDetailedMessage");

				Log.d(TAG, message);
			} catch (Exception ex) {
				Log.d(TAG, "Auth failure!");
			}

			isSuccess = false;
		}

		try {
			// Logging errors are swallowed so they cannot skip the onReadyPending call below.
			entry.timings.states.add((int)DateUtils.diff(entry.date, NTPDate.now()));
			entry.size = 0 ;
			entry.name = request.name;
			// query parameters carry credentials, keep them out of the log
			entry.requestURL = StringUtils.substringBefore(httpURL, "?");
			// Status 0 marks a request that produced no response.
			entry.status = response != null ? response.statusCode : 0;
            entry.timings.ended = new NTPDate();
			entry.message = entry.getMessage();
			PLLog.getInstance().add(entry);
		} catch (Exception ex) {
		}

		onReadyPending();
	}
}
