/*
 * Robolectric tests that drive the login, home, browse, details, edit and create screens against
 * the live server endpoints. Each test places itself at fresh coordinates from somewhere() and
 * registers geocoded places near them. Shares created by one test therefore sit apart from
 * another's. Tests plant other users' shares with otherUserWithShare. They then check rows, alerts
 * and started intents, and cross-check saved values by posting straight to the server's php
 * endpoints.
 */
package com.draritra.sharefare;

import static com.draritra.sharefare.TestSupport.arriveAt;
import static com.draritra.sharefare.TestSupport.newDevice;
import static com.draritra.sharefare.TestSupport.open;
import static com.draritra.sharefare.TestSupport.otherUserWithShare;
import static com.draritra.sharefare.TestSupport.post;
import static com.draritra.sharefare.TestSupport.preferences;
import static com.draritra.sharefare.TestSupport.signUp;
import static com.draritra.sharefare.TestSupport.somewhere;
import static com.draritra.sharefare.TestSupport.started;
import static com.draritra.sharefare.TestSupport.text;
import static com.draritra.sharefare.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.location.Address;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.draritra.sharefare.TestSupport.Geocoding;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Geocoding shadow is active for every test here, and place names registered with
 * Geocoding.place are the ones the address searches below find.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Geocoding.class)
public class BrowseTest {

	/**
	 * One hour in milliseconds: 60 × 60 × 1000.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * The form the time fields display, at minute precision. Server times are reformatted with it
	 * before comparison, so seconds and milliseconds never matter.
	 */
	private static final SimpleDateFormat SHOWN = new SimpleDateFormat("hh:mma E, MMM dd");
	private double latitude, longitude;
	private Address start;

	@Before
	public void aPlaceOfItsOwn() {
		// The place name carries the latitude, so each test's "Main Square" differs and its search
		// suggestion is unique.
		double[] here = somewhere();
		latitude = here[0];
		longitude = here[1];
		start = Geocoding.place("Main Square " + latitude, latitude, longitude);
	}

	/**
	 * Waits for exactly count rows, so every call also asserts the row count once the list loads.
	 */
	private ListView listOf(BrowseSharesActivity browse, int count) {
		ListView list = (ListView) browse.findViewById(R.id.browse_shares_list_view);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private String row(ListView list, int position, int id) {
		// Builds a fresh row view (null convertView) and reads one TextView from it.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private String alertText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Signs up, waits for the location on home, and browses from there. */
	private BrowseSharesActivity browseFromHome() {
		// Location has to arrive before the browse button is pressed; the first test shows
		// browsing without a fix only raises an alert.
		signUp("mia");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		arriveAt(start);
		home.findViewById(R.id.home_browse_nearby_shares_button).performClick();
		return open(BrowseSharesActivity.class, started(home, BrowseSharesActivity.class));
	}

	/** Picks this time tomorrow in a screen's date and time pickers; the field shows it, as returned. */
	private String pickTomorrow(Activity screen, int button, int field) {
		screen.findViewById(button).performClick();
		// The same Calendar feeds both pickers and the expected text, so the picked moment and the
		// assertion agree to the minute.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, 1);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The time dialog only appears after the date dialog is confirmed, so the test waits for
		// it rather than reading the latest dialog at once.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
		time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(SHOWN.format(later.getTime()), text(screen, field));
		return SHOWN.format(later.getTime());
	}

	/** Searches a place in a screen's field and picks the first suggestion. */
	private void search(Activity screen, int field, int button, String name) {
		((EditText) screen.findViewById(field)).setText(name);
		screen.findViewById(button).performClick();
		// Picks position 0 in the suggestion dialog's list, the first match for the typed name.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
	}

	@Test
	public void newUserBrowsesNearbySharesFromTheLoginScreen() throws Exception {
		// One share 0.01° of latitude north (about 1.1 km) and one 0.5° north (about 55 km). The
		// single-row list below shows only the near one is offered.
		otherUserWithShare("nora", System.currentTimeMillis() + HOUR, latitude + 0.01, longitude);
		otherUserWithShare("olga", System.currentTimeMillis() + HOUR, latitude + 0.5, longitude);
		newDevice();
		// Cleared preferences leave the fresh device with no signed-in user.
		preferences().edit().clear().commit();
		ShareFareActivity login = Robolectric.buildActivity(ShareFareActivity.class).setup().get();
		login.findViewById(R.id.login_browse_button).performClick();
		// Browsing before any location fix is refused with this alert.
		assertTrue(alertText().startsWith("We couldn't determine your current location"));

		arriveAt(start);
		// Once the fix arrives, the login screen shows the first address line.
		assertEquals(start.getAddressLine(0), text(login, R.id.login_current_location_scrolling_text_view));
		login.findViewById(R.id.login_browse_button).performClick();
		BrowseSharesActivity browse = open(BrowseSharesActivity.class, started(login, BrowseSharesActivity.class));
		ListView list = listOf(browse, 1);
		assertEquals("Central Station", row(list, 0, R.id.toptext));
		assertEquals("Airport", row(list, 0, R.id.bottomtext));
		// The rating appears as a percentage after the name.
		assertEquals("nora 100%", row(list, 0, R.id.name_and_rating));
		// Listed from login, the row's savings cell is empty.
		assertEquals("", row(list, 0, R.id.savings_percentage));
		ImageView gender = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.user_profile_img);
		assertEquals(R.drawable.female, shadowOf(gender.getDrawable()).getCreatedFromResId());

		browse.findViewById(R.id.browse_departure_change_button).performClick();
		// Without a sign-in, changing the departure is refused.
		assertEquals("You have to Login first to set departure !!", alertText());
	}

	@Test
	public void shareDetailsShowTheShareAndItsOwner() throws Exception {
		long rideTime = System.currentTimeMillis() + HOUR;
		otherUserWithShare("pia", rideTime, latitude, longitude);
		BrowseSharesActivity browse = browseFromHome();
		shadowOf(listOf(browse, 1)).performItemClick(0);
		ShareDetailsActivity details = open(ShareDetailsActivity.class, started(browse, ShareDetailsActivity.class));
		// The details fill in after loading, so the test waits on the rating before reading the
		// other fields.
		waitUntil(() -> text(details, R.id.user_rating_text_view).equals("User Rating: 100%"));
		assertEquals("Start: Central Station", text(details, R.id.start_point_text_view));
		assertEquals("End: Airport", text(details, R.id.destination_text_view));
		assertEquals("When: " + new SimpleDateFormat("MMM dd, hh:mma").format(new Date(rideTime)),
				text(details, R.id.when_text_view));
		// The age is the current year minus 1990, the birth year this assertion expects for the
		// share's owner.
		assertEquals("pia - female " + (Calendar.getInstance().get(Calendar.YEAR) - 1990), text(details, R.id.name_text_view));
		assertEquals(View.VISIBLE, details.findViewById(R.id.chat_to_coordinate_button).getVisibility());

		// Saves a share for the signed-in user straight through the server; status "1" is the
		// success reply checked next.
		String myShare = post("saveshares.php", "userid", preferences().getString("userid", ""), "time", "" + rideTime,
				"startname", "Mine", "destinationname", "There", "startlatitude", "1", "startlongitude", "1",
				"destinationlatitude", "2", "destinationlongitude", "2").getString("status");
		assertEquals("1", myShare);
		String myShareId = post("getsharesbyuserid.php", "id", preferences().getString("userid", ""))
				.getJSONArray("sharesfromsuserid").getJSONObject(0).getString("shareid");
		ShareDetailsActivity own = open(ShareDetailsActivity.class, new android.content.Intent()
				.putExtra("shareId", myShareId).putExtra("userId", preferences().getString("userid", "")));
		waitUntil(() -> text(own, R.id.start_point_text_view).equals("Start: Mine"));
		// A user's own share hides the chat button.
		assertEquals(View.GONE, own.findViewById(R.id.chat_to_coordinate_button).getVisibility());

		// Share and user id "0" match nothing. After the loading dialog closes, the profile and
		// chat buttons start no activity.
		ShareDetailsActivity gone = open(ShareDetailsActivity.class, new android.content.Intent()
				.putExtra("shareId", "0").putExtra("userId", "0"));
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		gone.findViewById(R.id.view_profile_link_button).performClick();
		gone.findViewById(R.id.chat_to_coordinate_button).performClick();
		assertEquals(null, shadowOf(gone).getNextStartedActivity());

		details.findViewById(R.id.share_details_back_button).performClick();
		// Back from details returns to the browse list.
		started(details, BrowseSharesActivity.class);
	}

	@Test
	public void changedDepartureForTomorrowReloadsTheListAndCarriesToAddDestination() throws Exception {
		// A place 0.3° north, with quinn's share starting there five hours from now.
		Address elsewhere = Geocoding.place("Harbour Gate " + latitude, latitude + 0.3, longitude);
		otherUserWithShare("quinn", System.currentTimeMillis() + 5 * HOUR, latitude + 0.3, longitude);
		// The controller is kept so the screen can be paused and resumed later to reload its list.
		ActivityController<BrowseSharesActivity> controller = Robolectric.buildActivity(BrowseSharesActivity.class,
				started(signedUpHome(), BrowseSharesActivity.class)).setup();
		BrowseSharesActivity browse = controller.get();
		// Nothing starts near the signed-up user's position, so the list loads empty.
		listOf(browse, 0);
		browse.findViewById(R.id.browse_depature_table_layout).performClick();
		BrowseEditActivity edit = open(BrowseEditActivity.class, started(browse, BrowseEditActivity.class));
		search(edit, R.id.edit_share_starting_point_edit_text, R.id.edit_share_starting_point_edit_button, "Harbour");
		assertEquals(elsewhere.getAddressLine(0), text(edit, R.id.edit_share_starting_point_edit_text));

		String tomorrow = pickTomorrow(edit, R.id.edit_share_start_time_edit_button, R.id.edit_share_start_time_edit_text);
		// After a time is picked, the button's label reads "Edit".
		assertEquals("Edit", text(edit, R.id.edit_share_start_time_edit_button));

		edit.findViewById(R.id.browse_edit_add_destination).performClick();
		CreateShareActivity create = open(CreateShareActivity.class, started(edit, CreateShareActivity.class));
		// The departure picked on the edit screen carries into the create screen's starting point.
		assertEquals(elsewhere.getAddressLine(0), text(create, R.id.create_share_starting_point_edit_text));
		Geocoding.place("Ferry Pier " + latitude, latitude + 0.35, longitude);
		search(create, R.id.create_share_destination_edit_text, R.id.create_share_destination_point_edit_button, "Ferry");
		create.findViewById(R.id.create_share_create_share_button).performClick();
		started(create, BrowseSharesActivity.class);
		// The server's record holds the edited departure latitude and the picked time, equal to
		// the minute.
		JSONObject saved = post("getsharesbyuserid.php", "id", preferences().getString("userid", ""))
				.getJSONArray("sharesfromsuserid").getJSONObject(0);
		assertEquals(elsewhere.getLatitude(), saved.getDouble("startlatitude"), 1e-9);
		assertEquals(tomorrow, SHOWN.format(new Date(saved.getLong("time"))));

		// Confirming the edit closes that screen, and the resume below reloads browse with the new
		// departure and time.
		edit.findViewById(R.id.browse_share_button).performClick();
		assertTrue(edit.isFinishing());
		controller.pause().resume();
		// quinn's share, five hours from now, starts long before the picked time: only the new share is listed
		assertEquals("ruth 100%", row(listOf(browse, 1), 0, R.id.name_and_rating));
	}

	/**
	 * Unlike browseFromHome, returns the home screen so the caller can build browse with its own
	 * controller.
	 */
	private HomeActivity signedUpHome() {
		signUp("ruth");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		arriveAt(start);
		home.findViewById(R.id.home_browse_nearby_shares_button).performClick();
		return home;
	}

	@Test
	public void createdShareForTomorrowOpensTheListWithSavingsWhichSorts() throws Exception {
		Address airport = Geocoding.place("Airport Road " + latitude, latitude + 0.2, longitude);
		// sam starts 0.05° north and heads 0.25° north. tia starts 0.01° north and 0.02° west, and
		// heads 0.1° south.
		otherUserWithShare("sam", System.currentTimeMillis() + HOUR, latitude + 0.05, longitude, latitude + 0.25, longitude);
		otherUserWithShare("tia", System.currentTimeMillis() + HOUR, latitude + 0.01, longitude - 0.02, latitude - 0.1, longitude);
		signUp("uma");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		arriveAt(start);
		home.findViewById(R.id.home_create_share_button).performClick();
		CreateShareActivity create = open(CreateShareActivity.class, started(home, CreateShareActivity.class));
		View createButton = create.findViewById(R.id.create_share_create_share_button);
		assertEquals(start.getAddressLine(0), text(create, R.id.create_share_starting_point_edit_text));
		// With no destination chosen, the create button shows its disabled background.
		assertEquals(R.drawable.orange_button_disabled, shadowOf(createButton.getBackground()).getCreatedFromResId());
		createButton.performClick();
		assertEquals("Please select the correct destination point.", alertText());

		((EditText) create.findViewById(R.id.create_share_destination_edit_text)).setText("Airport Road");
		create.findViewById(R.id.create_share_destination_point_edit_button).performClick();
		// Dismissing the suggestions without a choice keeps the typed destination text. A later
		// start search leaves it untouched, as the next assertion checks.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		search(create, R.id.create_share_starting_point_edit_text, R.id.create_share_starting_point_edit_button, start.getAddressLine(0));
		assertEquals("Airport Road", text(create, R.id.create_share_destination_edit_text));
		search(create, R.id.create_share_destination_edit_text, R.id.create_share_destination_point_edit_button, "Airport Road");
		String tomorrow = pickTomorrow(create, R.id.create_share_start_time_edit_button, R.id.create_share_start_time_edit_text);
		// Start, destination and time are now all set, and the button shows its enabled
		// background.
		assertEquals(R.drawable.orange_button_xml, shadowOf(createButton.getBackground()).getCreatedFromResId());
		createButton.performClick();
		BrowseSharesActivity browse = open(BrowseSharesActivity.class, started(create, BrowseSharesActivity.class));
		// Three rows: the user's new share plus sam's and tia's.
		ListView list = listOf(browse, 3);
		// Asks the server the same route to read the savings it computed for the new share.
		JSONObject mine = post("getshares.php", "startinglatitude", "" + latitude, "startinglongitude", "" + longitude,
				"destinationlatitude", "" + airport.getLatitude(), "destinationlongitude", "" + airport.getLongitude(),
				"ridestarttime", "" + System.currentTimeMillis()).getJSONArray("shares").getJSONObject(0);
		assertEquals("uma 100%", row(list, 0, R.id.name_and_rating));
		assertEquals(tomorrow, SHOWN.format(new Date(mine.getLong("time"))));
		// The savings cell is the server's figure followed by "% Savings".
		assertEquals(mine.getString("savings") + "% Savings", row(list, 0, R.id.savings_percentage));

		// After sorting by savings, the order is the user's own share, then sam, then tia.
		browse.findViewById(R.id.sort_savings_button).performClick();
		assertEquals("uma 100%", row(list, 0, R.id.name_and_rating));
		assertEquals("sam 100%", row(list, 1, R.id.name_and_rating));
		assertEquals("tia 100%", row(list, 2, R.id.name_and_rating));
		browse.findViewById(R.id.browse_sort_distance_button).performClick();
		// By distance from the start, tia is about √(0.01² + 0.02²) ≈ 0.022° away and sam 0.05°,
		// so tia moves ahead of sam.
		assertEquals("tia 100%", row(list, 1, R.id.name_and_rating));

		((EditText) create.findViewById(R.id.create_share_start_time_edit_text)).setText("soon");
		createButton.performClick();
		assertEquals("Please select the correct starting time.", alertText());
		((EditText) create.findViewById(R.id.create_share_starting_point_edit_text)).setText("");
		createButton.performClick();
		// An empty start fails first, and the button returns to its disabled background.
		assertEquals("Please select the correct starting point.", alertText());
		assertEquals(R.drawable.orange_button_disabled, shadowOf(createButton.getBackground()).getCreatedFromResId());
	}

	@Test
	public void addedDestinationShowsTheServersSplitAndSavings() throws Exception {
		// The destination added below, 0.05° north and 0.05° east of the share's start.
		Address mall = Geocoding.place("Mall " + latitude, latitude + 0.05, longitude + 0.05);
		otherUserWithShare("vera", System.currentTimeMillis() + HOUR, latitude, longitude);
		BrowseSharesActivity browse = browseFromHome();
		shadowOf(listOf(browse, 1)).performItemClick(0);
		// Kept so details can be resumed after create closes, which is when the split table
		// appears.
		ActivityController<ShareDetailsActivity> controller = Robolectric.buildActivity(ShareDetailsActivity.class,
				started(browse, ShareDetailsActivity.class)).setup();
		ShareDetailsActivity details = controller.get();
		waitUntil(() -> text(details, R.id.start_point_text_view).length() > 0);
		details.findViewById(R.id.share_details_add_destination_button).performClick();
		CreateShareActivity create = open(CreateShareActivity.class, started(details, CreateShareActivity.class));
		search(create, R.id.create_share_destination_edit_text, R.id.create_share_destination_point_edit_button, "Mall");
		create.findViewById(R.id.create_share_create_share_button).performClick();
		// Adding a destination from details finishes create instead of opening the browse list.
		assertTrue(create.isFinishing());
		controller.pause().resume();

		LinearLayout container = (LinearLayout) details.findViewById(R.id.destinationContainer);
		waitUntil(() -> container.getChildAt(0) instanceof TableLayout);
		TableLayout table = (TableLayout) container.getChildAt(0);
		// With no destination given, the first share near the start is vera's. Its id is then used
		// to ask the server for the split.
		String shareId = post("getshares.php", "startinglatitude", "" + latitude, "startinglongitude", "" + longitude,
				"ridestarttime", "" + System.currentTimeMillis()).getJSONArray("shares").getJSONObject(0).getString("shareid");
		JSONObject saving = post("sharesaving.php", "shareid", shareId, "destinationlatitude", "" + mall.getLatitude(),
				"destinationlongitude", "" + mall.getLongitude()).getJSONArray("sharessaving").getJSONObject(0);
		// Row 0 holds the labels and row 1 the values: "usersplit/sharesplit" and "savings%".
		assertEquals("Suggested Split:", cell(table, 0, 0));
		assertEquals("Percent Savings:", cell(table, 0, 1));
		assertEquals(saving.getString("usersplit") + "/" + saving.getString("sharesplit"), cell(table, 1, 0));
		assertEquals(saving.getString("savings") + "%", cell(table, 1, 1));
	}

	private String cell(TableLayout table, int row, int column) {
		// Reads the TextView at a column of a TableRow in the table.
		return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
	}
}
