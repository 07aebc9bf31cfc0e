/*
 * Checks the profile screens against the server: the counts and age on your own profile; editing
 * name, birthday and gender; complaining about another user and opening their shares; and the
 * date, time and active icon in your own share list. Setup that another device would do is posted
 * straight to the server scripts with TestSupport.post. Each screen is opened from the intent the
 * previous one started, after waiting for the server's answer to show.
 */
package com.draritra.sharefare;

import static com.draritra.sharefare.TestSupport.myProfile;
import static com.draritra.sharefare.TestSupport.open;
import static com.draritra.sharefare.TestSupport.otherUserWithShare;
import static com.draritra.sharefare.TestSupport.post;
import static com.draritra.sharefare.TestSupport.preferences;
import static com.draritra.sharefare.TestSupport.signUp;
import static com.draritra.sharefare.TestSupport.started;
import static com.draritra.sharefare.TestSupport.text;
import static com.draritra.sharefare.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * One hour in milliseconds, used to place shares before or after now so they count as past or
	 * upcoming.
	 */
	private static final long HOUR = 3600000L;

	@Test
	public void yourProfileShowsWhatTheServerCounted() throws Exception {
		signUp("gina");
		String userId = preferences().getString("userid", "");
		// Sets gender and birth date directly on the server. The age check below expects this date
		// to give the current year minus 1990.
		post("updateinfo.php", "userid", userId, "username", "gina", "gender", "female", "dob", "631152000000");
		// Posts one share an hour ahead and one an hour back. Both count as created, but only the
		// later one counts as active.
		for (long time : new long[] { System.currentTimeMillis() + HOUR, System.currentTimeMillis() - HOUR }) {
			post("saveshares.php", "userid", userId, "time", "" + time, "startname", "A", "destinationname", "B",
					"startlatitude", "1", "startlongitude", "1", "destinationlatitude", "2", "destinationlongitude", "2");
		}
		// Files one complaint against this user, sent in another userid's name.
		post("demerituser.php", "userid", "1", "demeriteduser", userId, "comment", "late", "time", "now");
		ViewProfileActivity profile = myProfile("gina");
		assertEquals("Female", text(profile, R.id.gender_text_view));
		assertEquals("Age: " + (Calendar.getInstance().get(Calendar.YEAR) - 1990), text(profile, R.id.user_age_text_view));
		// Each count appears after a non-breaking space in its text view.
		assertEquals("\u00a02 shares created", text(profile, R.id.successful_shares_text_view));
		assertEquals("\u00a01 complaints", text(profile, R.id.complaints_text_view));
		assertEquals("\u00a01 active shares", text(profile, R.id.active_shares_text_view));
	}

	@Test
	public void editProfileSavesNameBirthDateAndUndisclosedGenderAndANameAloneKeepsThem() {
		signUp("ivan");
		ViewProfileActivity profile = myProfile("ivan");
		profile.findViewById(R.id.edit_profile_button).performClick();
		EditProfileActivity edit = open(EditProfileActivity.class, started(profile, EditProfileActivity.class));
		((EditText) edit.findViewById(R.id.user_name_edit_text)).setText("ivana");
		edit.findViewById(R.id.dateofbirth_edit_button).performClick();
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so 0 is January, which the field shows as January 01,
		// 1990.
		datePicker.updateDate(1990, 0, 1);
		datePicker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> text(edit, R.id.dateofbirth_edit_text).equals("January 01, 1990"));
		edit.findViewById(R.id.gender_edit_button).performClick();
		// Picks the third gender item, which the saved profile shows as Undisclosed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		edit.findViewById(R.id.save_changes_button_to_edit).performClick();

		// Saving opens the profile screen again; waiting for the new name shows that the server's
		// answer has arrived.
		ViewProfileActivity saved = open(ViewProfileActivity.class, started(edit, ViewProfileActivity.class));
		waitUntil(() -> text(saved, R.id.name_text_view).equals("ivana"));
		assertEquals("Undisclosed", text(saved, R.id.gender_text_view));
		assertEquals("Age: " + (Calendar.getInstance().get(Calendar.YEAR) - 1990), text(saved, R.id.user_age_text_view));

		// The second edit changes only the name, and the birthday and gender loaded into the form
		// must survive the save.
		saved.findViewById(R.id.edit_profile_button).performClick();
		EditProfileActivity nameOnly = open(EditProfileActivity.class, started(saved, EditProfileActivity.class));
		assertEquals("Undisclosed", text(nameOnly, R.id.gender_edit_text));
		((EditText) nameOnly.findViewById(R.id.user_name_edit_text)).setText("iva");
		nameOnly.findViewById(R.id.save_changes_button_to_edit).performClick();
		ViewProfileActivity renamed = open(ViewProfileActivity.class, started(nameOnly, ViewProfileActivity.class));
		waitUntil(() -> text(renamed, R.id.name_text_view).equals("iva"));
		assertEquals("Age: " + (Calendar.getInstance().get(Calendar.YEAR) - 1990), text(renamed, R.id.user_age_text_view));
		assertEquals("Undisclosed", text(renamed, R.id.gender_text_view));
	}

	@Test
	public void anotherUsersProfileTakesAComplaintAndListsTheirShares() throws Exception {
		String otherId = otherUserWithShare("judy", System.currentTimeMillis() + HOUR, 48.85, 2.35);
		// The new user's first share supplies the shareId that the details screen is opened with.
		String shareId = post("getsharesbyuserid.php", "id", otherId).getJSONArray("sharesfromsuserid")
				.getJSONObject(0).getString("shareid");
		signUp("kim");
		Intent fromList = new Intent().putExtra("shareId", shareId).putExtra("userId", otherId);
		ShareDetailsActivity details = open(ShareDetailsActivity.class, fromList);
		waitUntil(() -> text(details, R.id.start_point_text_view).length() > 0);
		details.findViewById(R.id.view_profile_link_button).performClick();
		ViewProfileActivity profile = open(ViewProfileActivity.class, started(details, ViewProfileActivity.class));
		waitUntil(() -> text(profile, R.id.name_text_view).equals("judy"));
		// On another user's profile the edit button is relabelled. Clicking it files a complaint,
		// which both the screen and getuserinformation.php must then count once.
		assertEquals("Demerit User", text(profile, R.id.edit_profile_button));

		profile.findViewById(R.id.edit_profile_button).performClick();
		waitUntil(() -> text(profile, R.id.complaints_text_view).equals("\u00a01 complaints"));
		assertEquals("1", post("getuserinformation.php", "userid", otherId).getJSONArray("profile")
				.getJSONObject(0).getString("complaints"));

		profile.findViewById(R.id.view_shares_button).performClick();
		UserSharesActivity shares = open(UserSharesActivity.class, started(profile, UserSharesActivity.class));
		ListView list = (ListView) shares.findViewById(R.id.share_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Going through the owner's share list and back to the details must reach the same owner's
		// profile.
		shadowOf(list).performItemClick(0);
		ShareDetailsActivity again = open(ShareDetailsActivity.class, started(shares, ShareDetailsActivity.class));
		waitUntil(() -> text(again, R.id.start_point_text_view).length() > 0);
		again.findViewById(R.id.view_profile_link_button).performClick();
		ViewProfileActivity owner = open(ViewProfileActivity.class, started(again, ViewProfileActivity.class));
		waitUntil(() -> text(owner, R.id.name_text_view).equals("judy"));

		// A userid the test treats as unknown: once the loading dialog closes, the demerit button
		// must start no activity.
		ViewProfileActivity unknown = open(ViewProfileActivity.class, new Intent().putExtra("profileType", "otherProfile")
				.putExtra("getUserIdFromBundle", "999999"));
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		unknown.findViewById(R.id.edit_profile_button).performClick();
		assertEquals(null, shadowOf(unknown).getNextStartedActivity());
	}

	@Test
	public void yourSharesShowDateTimeAndWhetherActive() throws Exception {
		signUp("lee");
		ViewProfileActivity profile = myProfile("lee");
		String userId = preferences().getString("userid", "");
		Calendar past = Calendar.getInstance();
		// A fixed past afternoon: 15:45 must show as 03:45PM and the day as Mar 05. The second
		// share is two hours ahead, so it is active.
		past.set(2025, Calendar.MARCH, 5, 15, 45);
		for (long time : new long[] { past.getTimeInMillis(), System.currentTimeMillis() + 2 * HOUR }) {
			post("saveshares.php", "userid", userId, "time", "" + time, "startname", "Home " + time,
					"destinationname", "Work", "startlatitude", "1", "startlongitude", "1", "destinationlatitude", "2",
					"destinationlongitude", "2");
		}
		profile.findViewById(R.id.view_shares_button).performClick();
		UserSharesActivity shares = open(UserSharesActivity.class, started(profile, UserSharesActivity.class));
		ListView list = (ListView) shares.findViewById(R.id.share_list);
		// The test expects the past share in the first row and the upcoming one in the second.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Mar 05", ((TextView) first.findViewById(R.id.share_date)).getText().toString());
		assertEquals("03:45PM", ((TextView) first.findViewById(R.id.share_time)).getText().toString());
		assertEquals(R.drawable.inactive_shares, iconOf(first));
		assertEquals(R.drawable.active_shares, iconOf(list.getAdapter().getView(1, null, list)));
	}

	private int iconOf(View row) {
		// Reads which drawable resource the row's image view was created from, for comparison with
		// the active and inactive icons.
		return shadowOf(((ImageView) row.findViewById(R.id.user_profile_img)).getDrawable()).getCreatedFromResId();
	}
}
