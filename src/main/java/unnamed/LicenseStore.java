/*
 * Serves three roles, chosen by constructor, through three shared Object fields: an encrypted
 * license store, a launcher for a registered activity-result request, and a runner for startup
 * initializers. The store role keeps license JSON in shared preferences, AES-GCM encrypted with a
 * key held in AndroidKeyStore under a fixed alias. It is saved as Base64 IV and ciphertext joined
 * by a dot. The initializer role scans a metadata Bundle, builds each matching class once and
 * posts it to the Choreographer, rejecting dependency cycles. Each method casts the fields for its
 * own role, so calling it on an instance built for another role throws ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Trace;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Choreographer;

import androidx.profileinstaller.ProfileInstallerInitializer;

import de.vallavan.vereinsverwaltung.R;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseStore {

	public static volatile LicenseStore instance;

	public static final Object lock = new Object();

	// Name der Einstellungsdatei, Ergebnis-Registry oder Tabelle der initialisierten Komponenten
	public final Object storeOrRegistry;

	// Schlüsselalias, Launcher-Schlüssel oder Menge der gefundenen Komponenten
	public final Serializable keyOrComponents;

	// Anwendungskontext oder Ergebnisvertrag
	public final Object contextOrContract;

	/**
	 * Launcher role: launch looks this key up in the registry's request codes.
	 */
	public LicenseStore(ActivityResultRegistry registry, String key, ResultContract contract) {

		this.storeOrRegistry = registry;

		this.keyOrComponents = key;

		this.contextOrContract = contract;

	}

	/**
	 * Store role, used by LicenseManager: prefsName picks the shared preferences file, keyAlias
	 * the AndroidKeyStore entry.
	 */
	public LicenseStore(
		Context context,

			String prefsName,

			String keyAlias
	) {

		this.contextOrContract = context.getApplicationContext();

		this.storeOrRegistry = prefsName;

		this.keyOrComponents = keyAlias;

	}

	/**
	 * Initializer role: the set collects discovered classes, and the map records each finished
	 * class with its result.
	 */
	public LicenseStore(Context context) {

		this.contextOrContract = context.getApplicationContext();

		this.keyOrComponents = new HashSet<Class<? extends ProfileInstallerInitializer>>();

		this.storeOrRegistry = new HashMap<Class<?>, Object>();

	}

	public void discoverInitializers(Bundle metadata) {
		HashSet<Class<? extends ProfileInstallerInitializer>> components =
				(HashSet<Class<? extends ProfileInstallerInitializer>>) this.keyOrComponents;
		Context context = (Context) this.contextOrContract;
		String startupKey = context.getString(R.string.androidx_startup);

		// A null Bundle does nothing.
		if (metadata != null) {
			try {
				HashSet<Class<?>> initializing = new HashSet<Class<?>>();
				for (String key : metadata.keySet()) {
					String value = metadata.getString(key, null);
					// Only entries whose value equals the startup string resource count; the
					// entry's key is the class name to load.
					if (startupKey.equals(value)) {
						Class<?> clazz = Class.forName(key);
						if (ProfileInstallerInitializer.class.isAssignableFrom(clazz)) {
							components.add((Class<? extends ProfileInstallerInitializer>) clazz);
						}
					}
				}
				// One in-progress set is shared by all calls, so recursion through prerequisites
				// can detect a cycle.
				for (Class<? extends ProfileInstallerInitializer> initializer : components) {
					initializeComponent(initializer, initializing);
				}
			} catch (ClassNotFoundException e) {
				throw new InitializationException(e);
			}
		}
	}

	// Initialisiert die Komponente samt Voraussetzungen und erkennt Zyklen.
	public void initializeComponent(
			Class<? extends ProfileInstallerInitializer> component, HashSet<Class<?>> dependencies) {
		HashMap<Class<?>, Object> initialized = (HashMap<Class<?>, Object>) this.storeOrRegistry;
		boolean enabled = TraceUtil.isTracing();
		try {
			if (enabled) {
				String section = component.getSimpleName();
				TraceSupport.beginSection(section);
			}
			// A class already on the in-progress path depends on itself: for A needing B needing
			// A, the second visit of A throws.
			if (dependencies.contains(component)) {
				String message = "Cannot initialize " + component.getName() + ". Cycle detected.";
				throw new IllegalStateException(message);
			}
			// Finished classes return at once, so each class is built at most once per instance.
			if (initialized.containsKey(component)) {
				return;
			}
			dependencies.add(component);
			try {
				// Needs a no-argument constructor; if it is missing or fails, the error is wrapped
				// in InitializationException below.
				Constructor<?> construction = component.getDeclaredConstructor((Class[]) null);
				Object instance = construction.newInstance((Object[]) null);
				ProfileInstallerInitializer initializer = (ProfileInstallerInitializer) instance;
				List prerequisites = Collections.EMPTY_LIST;
				if (!prerequisites.isEmpty()) {
					for (Class<?> prerequisite : (List<Class<?>>) prerequisites) {
						if (!initialized.containsKey(prerequisite)) {
							initializeComponent((Class<? extends ProfileInstallerInitializer>) prerequisite, dependencies);
						}
					}
				}
				// Choreographer.getInstance needs a thread with a Looper. The initializer and
				// application context go to an InitFrameCallback posted for the next frame, not
				// run now.
				Choreographer choreographer = Choreographer.getInstance();
				Context context = (Context) this.contextOrContract;
				Context applicationContext = context.getApplicationContext();
				InitFrameCallback initialization = new InitFrameCallback(initializer, applicationContext);
				choreographer.postFrameCallback(initialization);
				Object result = new ResultContract(8);
				// The class leaves the in-progress set before it is recorded, so a later visit
				// returns early instead of reporting a cycle.
				dependencies.remove(component);
				initialized.put(component, result);
			} catch (Throwable e) {
				throw new InitializationException(e);
			}
		} finally {
			Trace.endSection();
		}
	}

	public SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {

		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

		// AndroidKeyStore must be loaded, with a null parameter, before aliases can be queried.
		keyStore.load(null);

		String keyAlias = (String) this.keyOrComponents;

		if(keyStore.containsAlias(keyAlias)) {

			Key key = keyStore.getKey(keyAlias, null);

			return (SecretKey) key;

		}

		KeyGenerator generator = KeyGenerator.getInstance(

			KeyProperties.KEY_ALGORITHM_AES,

				"AndroidKeyStore"

		);

		// The key is limited to GCM without padding and may both encrypt and decrypt, as
		// writeLicense and readLicense need.
		KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(

			keyAlias,

			KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT

		)

			.setBlockModes(KeyProperties.BLOCK_MODE_GCM)

			.setEncryptionPaddings(

				KeyProperties.ENCRYPTION_PADDING_NONE

			)

			.build();

		generator.init(spec);

		return generator.generateKey();

	}

	public void launch(Intent intent) {
		String key = (String) this.keyOrComponents;
		ActivityResultRegistry registry = (ActivityResultRegistry) this.storeOrRegistry;
		ResultContract contract = (ResultContract) this.contextOrContract;
		LinkedHashMap requestCodes = (LinkedHashMap) registry.keyToRequestCode;
		Object requested = requestCodes.get(key);
		// An unknown key skips this block and reaches the IllegalStateException below.
		if (requested != null) {
			int requestCode = ((Number) requested).intValue();
			ArrayList pendingKeys = (ArrayList) registry.launchedKeys;
			// The key is marked pending before onLaunch and removed if onLaunch throws, so a
			// failed launch leaves no stale entry.
			pendingKeys.add(key);
			try {
				registry.onLaunch(requestCode, contract, intent);
				return;
			} catch (Exception e) {
				pendingKeys.remove(key);
				throw e;
			}
		}
		throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + intent + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
	}

	public JSONObject readLicense() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {



		String stored = ((Context) contextOrContract).getSharedPreferences((String) storeOrRegistry, Context.MODE_PRIVATE)

			.getString("payload", "");

		// A missing payload reads as an empty string and yields null, meaning no license is
		// stored.
		if(isBlank(stored)) {

			return null;

		}

		// Standard Base64 never contains a dot, so splitting at the first dot separates the IV
		// from the ciphertext.
		String[] parts = stored.split("\\.", 2);

		Cipher cipher = Cipher.getInstance(

			"AES/GCM/NoPadding"

		);

		// A changed payload or a different key makes doFinal fail the GCM tag check and throw
		// instead of returning altered JSON.
		cipher.init(

			Cipher.DECRYPT_MODE,

			getOrCreateKey(),

			new GCMParameterSpec(

				128,

				Base64.getDecoder().decode(parts[0])

			)

		);

		return new JSONObject(new String(

			cipher.doFinal(

				Base64.getDecoder().decode(parts[1])

			),

			StandardCharsets.UTF_8

		));

	}

	public void writeLicense(JSONObject license) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		Cipher cipher = Cipher.getInstance(

			"AES/GCM/NoPadding"

		);

		// No IV is passed, so the cipher makes a fresh one for each write; getIV reads it back to
		// store it in front of the ciphertext, where readLicense expects it.
		cipher.init(

			Cipher.ENCRYPT_MODE,

				getOrCreateKey()


		);

		byte[] encrypted = cipher.doFinal(

			license.toString().getBytes(StandardCharsets.UTF_8)

		);

		String encryptedLicense = Base64.getEncoder()

			.encodeToString(cipher.getIV())

			+ "."

			+ Base64.getEncoder().encodeToString(encrypted);

		// commit writes synchronously and reports success. A false result is thrown as an error.
		if(((Context) contextOrContract).getSharedPreferences((String) storeOrRegistry, Context.MODE_PRIVATE)

			.edit()

			.putString("payload", encryptedLicense)

			.commit()

		) {

			return;

		}

		// Reached only when commit returns false, so the new payload was not saved.
		ErrorReporter.report("Die Daten konnten nicht sicher gespeichert werden.");


	}

	// Leer oder nur aus Leerraum-Codepoints bestehend
	static boolean isBlank(String value) {

		// null counts as blank.
		if(value == null) {

			return true;

		}

		int length = value.length();

		// Steps by code point, so a surrogate pair advances two chars. Tabs and an em space count
		// as whitespace, but a no-break space (U+00A0) does not, so a string of only U+00A0 is not
		// blank.
		for(int index = 0; index < length; ) {

			int codePoint = value.codePointAt(index);

			if(!Character.isWhitespace(codePoint)) {

				return false;

			}

			index += Character.charCount(codePoint);

		}

		return true;

	}

}
