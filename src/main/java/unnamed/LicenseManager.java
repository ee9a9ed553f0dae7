/*
 * Activates, re-checks and syncs an Android license against a license server with JSON POST
 * requests, keeping the last accepted server reply encrypted in a LicenseStore. activate and
 * checkLicense post a body, copy deviceId and association into the reply, and write the reply only
 * after isActiveLicense accepts it. pushSync reads that stored license and sends its id, token and
 * device id with the data. Each of the three sends goes through postWithRetry, which calls
 * postRequest up to three times. An instance built with the dispatcher constructor supports only
 * cancel.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseManager {
	private static final String BASE_URL = "https://license.club-registry.example";
	private static final String APP_VERSION = "1.2.10";
	/**
	 * Total tries per request in postWithRetry, counting the first one; with 3, the waits between
	 * tries are 1.5 s and 3 s.
	 */
	private static final int ATTEMPTS = 3;
	private static final int CONNECT_TIMEOUT_MS = 30_000;
	private static final int READ_TIMEOUT_MS = 45_000;

	// Anwendungskontext oder der abzumeldende Zurück-Callback
	public final Object contextOrCallback;
	// Lizenzspeicher oder der Dispatcher, bei dem der Callback registriert ist
	public final Object storeOrDispatcher;

	/**
	 * Back-press role only: the license methods cast the fields to Context and LicenseStore, so on
	 * an instance built here they throw ClassCastException.
	 */
	public LicenseManager(OnBackPressedDispatcher dispatcher, OnBackPressedCallback callback) {
		this.storeOrDispatcher = dispatcher;
		this.contextOrCallback = callback;
	}

	/**
	 * The store reads and writes under a fixed preferences file name and a fixed key alias.
	 */
	public LicenseManager(Context context) {
		this.contextOrCallback = context.getApplicationContext();
		storeOrDispatcher = new LicenseStore(context, "association_license", "association_license_v1");
	}

	/**
	 * Aktiviert den eingegebenen Lizenzcode an diesem Gerät.
	 *
	 * @param deviceName darf leer sein
	 */
	public JSONObject activate(String licenseKey, String name, String email, String deviceName)
		throws Exception {
		// The raw Android ID is never sent; only its salted hash below goes into the request.
		String androidId = Settings.Secure.getString(
			((Context) contextOrCallback).getContentResolver(),
			Settings.Secure.ANDROID_ID
		);

		byte[] digest = MessageDigest.getInstance("SHA-256").digest(
			("de.vallavan.vereinsverwaltung:" + androidId)
				.getBytes(StandardCharsets.UTF_8)
		);

		StringBuilder hexDigest = new StringBuilder("association_android_");

		// Each of the 32 digest bytes becomes two lowercase hex digits, so the id is the prefix
		// plus 64 characters; a byte of -1 formats as ff and 10 as 0a.
		for (byte value : digest) {
			hexDigest.append(String.format("%02x", value));
		}

		String deviceId = hexDigest.toString();
		// Name and email are trimmed here, so a null name or email throws NullPointerException
		// before any request is made.
		JSONObject association = new JSONObject()
			.put("name", name.trim())
			.put("email", email.trim());
		JSONObject body = new JSONObject()
			.put("licenseKey", licenseKey.trim())
			.put("platform", "android")
			.put("deviceId", deviceId)
			.put(
				"deviceName",
				LicenseStore.isBlank(deviceName)
					? Build.MANUFACTURER + " " + Build.MODEL
					: deviceName.trim()
			)
			.put("association", association)
			.put("appVersion", APP_VERSION);

		JSONObject response = postWithRetry("/api/licenses/activate", body);

		// These puts replace any server values, so the stored copy always carries the device id
		// and association that checkLicense and pushSync read later.
		response.put("deviceId", deviceId);
		response.put("association", association);

		// Nothing is written unless the reply passes, so a failed activation leaves an earlier
		// stored license untouched.
		if (!isActiveLicense(response)) {
			throw new Exception(
				"Der Lizenzcode enthält keine Vereinsverwaltung für Android."
			);
		}

		((LicenseStore) storeOrDispatcher).writeLicense(response);

		return response;
	}

	/**
	 * Meldet den Zurück-Callback beim Dispatcher ab.
	 */
	public void cancel() {
		// The library removes the callback from the dispatcher it was added to.
		((OnBackPressedCallback) contextOrCallback).remove();
	}

	/**
	 * Laedt den Lizenzstatus erneut vom Lizenzserver.
	 */
	public JSONObject checkLicense() throws Exception {
		LicenseStore store = (LicenseStore) storeOrDispatcher;
		JSONObject storedLicense = store.readLicense();

		// readLicense gives null when no payload has been written, that is, before any successful
		// activate.
		if (storedLicense == null) {
			throw new Exception("Bitte zuerst die Android-Lizenz aktivieren.");
		}

		// Needs license.licenseId, activationToken and deviceId in the stored JSON; if any is
		// missing, JSONException is thrown.
		JSONObject body = buildRequestBody(storedLicense);

		body.put("association", storedLicense.optJSONObject("association"));

		JSONObject response = postWithRetry("/api/licenses/check", body);

		response.put("deviceId", storedLicense.getString("deviceId"));
		response.put("association", storedLicense.optJSONObject("association"));

		// Unlike activate, this failure is a fatal ServerException with code server_error, so
		// callers see it like a server rejection.
		if (!isActiveLicense(response)) {
			throw new ServerException(
				"Die Android-Lizenz ist nicht aktiv.",
				true,
				"server_error"
			);
		}

		store.writeLicense(response);

		return response;
	}

	/**
	 * Synchronisiert Vereinsdaten nur mit passender Version.
	 */
	public void pushSync(int expectedVersion, JSONObject envelope) throws Exception {
		JSONObject storedLicense = ((LicenseStore) storeOrDispatcher).readLicense();

		// isActiveLicense returns false for null, so a missing stored license is refused here
		// without a network call.
		if (!isActiveLicense(storedLicense)) {
			throw new Exception("Eine aktive Android-Lizenz ist erforderlich.");
		}

		try {
			postWithRetry("/api/licenses/sync/push", buildRequestBody(storedLicense)
				.put("expectedVersion", expectedVersion)
				.put("envelope", envelope));
		} catch (ServerException error) {
			// detail carries the server's code, so a version mismatch reported as sync_conflict
			// becomes SyncConflictException; every other error is rethrown unchanged.
			if ("sync_conflict".equals(error.detail)) {
				throw new SyncConflictException();
			}

			throw error;
		}
	}

	public static JSONObject buildRequestBody(JSONObject storedLicense) throws JSONException {
		return new JSONObject()
			.put("licenseId", storedLicense.getJSONObject("license").getString("licenseId"))
			.put("activationToken", storedLicense.getString("activationToken"))
			.put("deviceId", storedLicense.getString("deviceId"))
			.put("appVersion", APP_VERSION);
	}

	/**
	 * Example: status active, modules [billing] and associationPlatforms [ios, android] gives
	 * true; the same reply with platforms [ios], or with status expired, gives false.
	 */
	public static boolean isActiveLicense(JSONObject response) {
		if (response == null) {
			return false;
		}

		JSONObject license = response.optJSONObject("license");

		if (license == null || !"active".equals(license.optString("status"))) {
			return false;
		}

		JSONArray modules = license.optJSONArray("modules");
		boolean hasExpectedModule = false;

		if (modules != null) {
			for (int index = 0; index < modules.length(); index++) {
				String module = modules.optString(index);

				if ("bookkeeping".equals(module) || "billing".equals(module)) {
					hasExpectedModule = true;
				}
			}
		}

		JSONArray platforms = license.optJSONArray("associationPlatforms");
		boolean hasAndroid = false;

		if (platforms != null) {
			for (int index = 0; index < platforms.length(); index++) {
				if ("android".equals(platforms.optString(index))) {
					hasAndroid = true;
				}
			}
		}

		return hasExpectedModule && hasAndroid;
	}

	/**
	 * Fatal errors are thrown at once. Non-fatal ones are retried after waiting attempt times 1.5
	 * s, so a request that keeps failing makes three tries with 4.5 s of waiting before the last
	 * error is thrown.
	 */
	public static JSONObject postWithRetry(String path, JSONObject body) throws ServerException {
		ServerException lastError = null;

		for (int attempt = 1; attempt <= ATTEMPTS; attempt++) {
			try {
				return postRequest(path, body);
			} catch (ServerException error) {
				lastError = error;

				// Errors flagged fatal (the server answered) end the loop at once; only network
				// errors are tried again.
				if (error.fatal) {
					throw error;
				}
			}

			if (attempt < ATTEMPTS) {
				try {
					Thread.sleep(attempt * 1_500L);
				} catch (InterruptedException error) {
					// Restoring the interrupt flag lets the caller see the interrupt; the loop
					// stops and the last recorded error is thrown.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		if (lastError != null) {
			throw lastError;
		}

		throw new ServerException(
			"Der Lizenzserver ist derzeit nicht erreichbar.",
			false,
			"network_error"
		);
	}

	/**
	 * Sends one POST to BASE_URL plus path and returns the parsed reply for a 2xx status. Non-2xx
	 * answers, a missing stream and an unparsable body become fatal ServerExceptions.
	 */
	public static JSONObject postRequest(String path, JSONObject body) throws ServerException {
		HttpURLConnection connection = null;

		try {
			URL url = new URL(BASE_URL.concat(path));

			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json");
			// identity asks for an uncompressed body, so the stream can be read directly as UTF-8
			// text.
			connection.setRequestProperty("Accept-Encoding", "identity");
			connection.setRequestProperty("Connection", "close");
			connection.setRequestProperty(
				"User-Agent",
				"Example-Vereinsverwaltung-Android/" + APP_VERSION
			);
			connection.setDoOutput(true);

			byte[] bodyBytes = body.toString().getBytes(StandardCharsets.UTF_8);

			// The length is counted in UTF-8 bytes, not characters: a body containing one ä is one
			// byte longer than its character count.
			connection.setFixedLengthStreamingMode(bodyBytes.length);

			try (OutputStream output = connection.getOutputStream()) {
				output.write(bodyBytes);
			}

			int statusCode = connection.getResponseCode();
			// An error body is only available through getErrorStream, which may return null; that
			// case is handled just below.
			InputStream responseStream =
				statusCode >= 200 && statusCode < 300
					? connection.getInputStream()
					: connection.getErrorStream();

			if (responseStream == null) {
				throw new ServerException(
					"Der Lizenzserver antwortet ohne auswertbare Daten (HTTP "
						+ statusCode + ").",
					true,
					"empty_server_response"
				);
			}

			JSONObject responseBody;

			try (
				BufferedReader reader = new BufferedReader(
					new InputStreamReader(responseStream, StandardCharsets.UTF_8)
				)
			) {
				StringBuilder responseText = new StringBuilder();
				String line;

				// readLine drops line breaks, so a multi-line JSON reply is joined into one line,
				// which still parses.
				while ((line = reader.readLine()) != null) {
					responseText.append(line);
				}

				try {
					// An empty body becomes an empty object: a 2xx returns {}, and a non-2xx falls
					// back to the default message and code.
					responseBody = responseText.length() == 0
						? new JSONObject()
						: new JSONObject(responseText.toString());
				} catch (Exception error) {
					throw new ServerException(
						"Der Lizenzserver liefert eine nicht auswertbare Antwort (HTTP "
							+ statusCode + ").",
						true,
						"invalid_server_response"
					);
				}
			}

			if (statusCode >= 200 && statusCode < 300) {
				return responseBody;
			}

			// The server's message and code become the exception text and detail; the fatal flag
			// stops postWithRetry from repeating a rejected request.
			throw new ServerException(
				responseBody.optString(
					"message",
					"Der Lizenzserver hat die Anfrage abgelehnt."
				),
				true,
				responseBody.optString("code", "server_error")
			);
		} catch (ServerException error) {
			// Rethrown as is so the generic handler below does not turn fatal server errors into
			// retryable network errors.
			throw error;
		} catch (Exception error) {
			// Any other failure, such as I/O, a timeout or a bad URL, becomes network_error
			// without the fatal flag, so it is retried.
			throw new ServerException(
				"Die Android-Verbindung zum Lizenzserver ist fehlgeschlagen ("
					+ error.getClass().getSimpleName() + ").",
				false,
				"network_error"
			);
		} finally {
			// Runs on success and failure alike, so each single-request connection is released.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
