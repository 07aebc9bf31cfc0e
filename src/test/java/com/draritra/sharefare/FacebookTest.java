/*
 * Drives Facebook sign-in on the login and edit-profile screens and checks what reaches the server
 * and the preferences. Before clicking, each test chooses the account by writing a Graph "me" JSON
 * object to the system property facebook.me. signOut removes the property after every test, and
 * while it is unset, sign-in fails. Saved profiles are read back from the server using the
 * device's googleid.
 */
package com.draritra.sharefare;

import static com.draritra.sharefare.TestSupport.myProfile;
import static com.draritra.sharefare.TestSupport.newDevice;
import static com.draritra.sharefare.TestSupport.open;
import static com.draritra.sharefare.TestSupport.post;
import static com.draritra.sharefare.TestSupport.preferences;
import static com.draritra.sharefare.TestSupport.signUp;
import static com.draritra.sharefare.TestSupport.started;
import static com.draritra.sharefare.TestSupport.text;
import static com.draritra.sharefare.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * The expected picture URL, with the Facebook id in place of %s.
	 */
	private static final String PICTURE = "http://graph.facebook.com/%s/picture";

	/** The run gives the account that signs in. */
	private static String signedInAs(String first, String last, String gender) {
		// nanoTime makes this id differ from the ids of earlier accounts, so the server sees a
		// Facebook id it has not stored before.
		String id = "fb" + System.nanoTime();
		// The birthday is in month/day/year form, which the asserts parse back with Date.parse.
		System.setProperty("facebook.me", "{\"id\":\"" + id + "\",\"name\":\"" + first + " " + last + "\",\"first_name\":\""
				+ first + "\",\"last_name\":\"" + last + "\",\"gender\":\"" + gender + "\",\"birthday\":\"05/17/1990\"}");
		return id;
	}

	@After
	public void signOut() {
		// Without this property, the next test's authorize call reports an error instead of
		// signing in.
		System.clearProperty("facebook.me");
	}

	private static JSONObject profileOf(String googleId) throws Exception {
		// Takes the first entry of the server's profile array for that googleid.
		return post("informationsbygoogleid.php", "googleid", googleId).getJSONArray("profile").getJSONObject(0);
	}

	@Test
	public void loginScreenRegistersTheFacebookAccount() throws Exception {
		String device = newDevice();
		ShareFareActivity login = Robolectric.buildActivity(ShareFareActivity.class).setup().get();
		login.findViewById(R.id.connect_with_facebook_button).performClick();
		// No account is set yet, so the click only yields a Facebook error. The pause and the idle
		// give any follow-up time to show before the checks that nothing started and no userid was
		// stored.
		Thread.sleep(500);
		shadowOf(login.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(preferences().contains("userid"));

		String facebookId = signedInAs("Ada", "Lovelace", "female");
		login.findViewById(R.id.connect_with_facebook_button).performClick();
		// Now that an account is set, the same button must register the device and open Home.
		started(login, HomeActivity.class);
		JSONObject user = profileOf(device);
		assertEquals("Ada Lovelace", user.getString("username"));
		assertEquals("Ada", user.getString("firstname"));
		assertEquals("Lovelace", user.getString("lastname"));
		assertEquals("female", user.getString("gender"));
		assertEquals(facebookId, user.getString("facebookid"));
		// The server keeps the birthday as the millisecond string from Date.parse, which reads the
		// date in the local time zone.
		assertEquals("" + Date.parse("05/17/1990"), user.getString("dob"));
		assertEquals(String.format(PICTURE, facebookId), user.getString("imageurl"));
		assertEquals(String.format(PICTURE, facebookId), preferences().getString("fburl", ""));

		// Clearing the preferences keeps the device id, so signing in again must greet the
		// existing user by full name.
		preferences().edit().clear().commit();
		ShareFareActivity again = Robolectric.buildActivity(ShareFareActivity.class).setup().get();
		again.findViewById(R.id.connect_with_facebook_button).performClick();
		waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.equals("Welcome back Ada Lovelace!!"));
	}

	@Test
	public void editProfileFillsInAndSavesTheFacebookAccount() throws Exception {
		String device = signUp("zed");
		ViewProfileActivity profile = myProfile("zed");
		profile.findViewById(R.id.edit_profile_button).performClick();
		EditProfileActivity edit = open(EditProfileActivity.class, started(profile, EditProfileActivity.class));

		String facebookId = signedInAs("Alan", "Turing", "male");
		edit.findViewById(R.id.connect_with_facebook_button).performClick();
		// The form takes only the first name, spells out the birthday and capitalizes the gender.
		waitUntil(() -> text(edit, R.id.user_name_edit_text).equals("Alan"));
		assertEquals("May 17, 1990", text(edit, R.id.dateofbirth_edit_text));
		assertEquals("Male", text(edit, R.id.gender_edit_text));

		edit.findViewById(R.id.save_changes_button_to_edit).performClick();
		ViewProfileActivity saved = open(ViewProfileActivity.class, started(edit, ViewProfileActivity.class));
		waitUntil(() -> text(saved, R.id.name_text_view).equals("Alan"));
		assertEquals("Male", text(saved, R.id.gender_text_view));
		Calendar birthday = Calendar.getInstance();
		birthday.set(Calendar.MONTH, Calendar.MAY);
		birthday.set(Calendar.DAY_OF_MONTH, 17);
		// Age in whole years: birthday is 17 May of the current year at the current time, so one
		// year is taken off while today is still before it.
		int age = birthday.get(Calendar.YEAR) - 1990 - (Calendar.getInstance().before(birthday) ? 1 : 0);
		assertEquals("Age: " + age, text(saved, R.id.user_age_text_view));
		JSONObject user = profileOf(device);
		assertEquals(facebookId, user.getString("facebookid"));
		assertEquals("Alan", user.getString("firstname"));
		assertEquals("Turing", user.getString("lastname"));
		assertEquals(String.format(PICTURE, facebookId), user.getString("imageurl"));
	}
}
