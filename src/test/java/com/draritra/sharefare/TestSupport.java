package com.draritra.sharefare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.draritra.sharefare.util.ChatUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What the tests share: the device, waiting for the app's background work, the server stand-in. */
class TestSupport {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** A device id that no earlier run gave the server. */
	static String newDevice() {
		String deviceId = "dev" + System.nanoTime();
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(deviceId);
		return deviceId;
	}

	/** The device's geocoder: it knows the places that a test names, and nothing else. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		static final List<Address> places = new ArrayList<>();

		static Address place(String line, double latitude, double longitude) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, line);
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			places.add(address);
			return address;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			List<Address> found = new ArrayList<>();
			for (Address place : places) {
				if (Math.abs(place.getLatitude() - latitude) < 1e-6 && Math.abs(place.getLongitude() - longitude) < 1e-6) {
					found.add(place);
				}
			}
			return found;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			List<Address> found = new ArrayList<>();
			for (Address place : places) {
				if (place.getAddressLine(0).contains(name)) {
					found.add(place);
				}
			}
			return found;
		}
	}

	/** A place no earlier run used, so that the server's earlier shares are not near it. */
	static double[] somewhere() {
		return new double[] { -50 + 100 * Math.random(), -170 + 340 * Math.random() };
	}

	/** The device reports a location fix there. */
	static void arriveAt(Address place) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(place.getLatitude());
		location.setLongitude(place.getLongitude());
		LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getAllProviders()) {
			shadowOf(locationManager).simulateLocation(provider, location);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the activity to start another one, checks its class and returns the intent. */
	static Intent started(Activity from, Class<? extends Activity> expected) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Signs a new device up on the login screen and returns its googleid. */
	static String signUp(String userName) {
		String deviceId = newDevice();
		preferences().edit().clear().commit();
		ShareFareActivity login = Robolectric.buildActivity(ShareFareActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_name_field_edit_text)).setText(userName);
		login.findViewById(R.id.signup_button).performClick();
		started(login, HomeActivity.class);
		return deviceId;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Home → Your profile, once the server's answer shows. */
	static ViewProfileActivity myProfile(String userName) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.home_your_profile_button).performClick();
		ViewProfileActivity profile = open(ViewProfileActivity.class, started(home, ViewProfileActivity.class));
		waitUntil(() -> text(profile, R.id.name_text_view).equals(userName));
		return profile;
	}

	/** Posts a form to the server stand-in, as another device would. */
	static JSONObject post(String script, String... namesAndValues) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://" + ChatUtil.SERVER_HOST + "/sharefare/" + script).openConnection();
		connection.setDoOutput(true);
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Registers another user straight with the server and gives it a share; returns its userid. */
	static String otherUserWithShare(String userName, long rideTime, double latitude, double longitude) throws Exception {
		return otherUserWithShare(userName, rideTime, latitude, longitude, latitude + 0.1, longitude + 0.1);
	}

	static String otherUserWithShare(String userName, long rideTime, double latitude, double longitude,
			double destinationLatitude, double destinationLongitude) throws Exception {
		String userId = post("userregistration.php", "username", userName, "googleid", "other" + System.nanoTime(),
				"gender", "female", "dob", "631152000000").getJSONArray("sucess").getJSONObject(0).getString("userid");
		post("saveshares.php", "userid", userId, "time", "" + rideTime, "startname", "Central Station",
				"destinationname", "Airport", "startlatitude", "" + latitude, "startlongitude", "" + longitude,
				"destinationlatitude", "" + destinationLatitude, "destinationlongitude", "" + destinationLongitude);
		return userId;
	}
}
