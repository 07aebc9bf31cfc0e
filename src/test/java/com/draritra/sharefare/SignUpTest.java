/*
 * Checks sign-up on the login screen. A device the server knows is welcomed back under the new
 * name and keeps its earlier userid. Blank or spaced names raise an alert. A device without an id
 * ends in a Server Error toast, with no userid stored.
 */
package com.draritra.sharefare;

import static com.draritra.sharefare.TestSupport.newDevice;
import static com.draritra.sharefare.TestSupport.preferences;
import static com.draritra.sharefare.TestSupport.signUp;
import static com.draritra.sharefare.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	/**
	 * Opens a fresh login screen on each call, so the latest alert read afterwards comes from this
	 * attempt.
	 */
	private ShareFareActivity loginWith(String userName) {
		ShareFareActivity login = Robolectric.buildActivity(ShareFareActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_name_field_edit_text)).setText(userName);
		login.findViewById(R.id.signup_button).performClick();
		return login;
	}

	private String alertText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void newDeviceRegistersAndSameDeviceIsWelcomedBack() {
		String deviceId = signUp("alice");
		assertEquals(deviceId, preferences().getString("googleid", ""));
		assertEquals("alice", preferences().getString("username", ""));
		String userId = preferences().getString("userid", "");
		assertFalse(userId.isEmpty());

		// Clearing the preferences keeps the device id set by signUp, so the server recognises the
		// device and returns the same userid.
		preferences().edit().clear().commit();
		ShareFareActivity again = loginWith("alice2");
		waitUntil(() -> alertText().startsWith("Welcome"));
		assertEquals("Welcome back alice2!!", alertText());
		assertEquals(userId, preferences().getString("userid", ""));
		// Confirming the welcome alert must lead to Home.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.started(again, HomeActivity.class);
	}

	@Test
	public void badNamesGetAlertsAndNoDeviceIdIsAServerError() {
		newDevice();
		loginWith("");
		assertEquals("Please enter the user name.", alertText());
		loginWith("two words");
		assertEquals("User name cannot contain spaces.", alertText());

		// Removes the device id that newDevice set, leaving a valid name as the only input.
		shadowOf((TelephonyManager) TestSupport.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		loginWith("nodevice");
		waitUntil(() -> "Server Error".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(preferences().contains("userid"));
	}
}
