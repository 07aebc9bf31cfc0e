/*
 * Home screen that starts the chat service, tracks a coarse current location and routes three
 * buttons to the browse, create-share and profile screens. The location listener is handed
 * addressDetailsHandler, whose messages store the address text, show it in the scrolling view and
 * set currentLocationFound. Location updates are requested in onCreate and onResume and removed in
 * onPause, so they run only while the screen is in the foreground. onClick reads the flag and the
 * address to decide which screen to start and what to hand it.
 */
package com.draritra.sharefare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.draritra.sharefare.chat.ShareFareChatListener;
import com.draritra.sharefare.util.ScrollingTextView;
import com.draritra.sharefare.util.ShareFareLocationListener;

public class HomeActivity extends Activity implements OnClickListener {

	private SharedPreferences sharedPreferences;
	private LocationManager locationManager;
	private ShareFareLocationListener shareFareLocationListener;

	private ScrollingTextView addressDeatilsScrollingTextView;

	/**
	 * Gates browsing nearby shares and is passed to the create-share screen as
	 * "startingLocationFound".
	 */
	private boolean currentLocationFound;

	private String addressDetails;

	/**
	 * Runs on the main thread, so the text view can be updated directly from location results
	 * posted by the listener.
	 */
	private Handler addressDetailsHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// The bundle must carry the address under the "address" key; this value is later
			// forwarded to the create-share screen.
			addressDetails = bundle.getString("address");
			addressDeatilsScrollingTextView.setText(addressDetails);
			currentLocationFound = true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		
		Intent intent = new Intent(this,ShareFareChatService.class);
		startService(intent);
		
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		shareFareLocationListener = new ShareFareLocationListener(this, addressDetailsHandler);

		addressDeatilsScrollingTextView = (ScrollingTextView) findViewById(R.id.home_current_location_scrolling_text_view);

		Button createShareButton = (Button) findViewById(R.id.home_create_share_button);
		createShareButton.setOnClickListener(this);

		Button browseNearbyButton = (Button) findViewById(R.id.home_browse_nearby_shares_button);
		browseNearbyButton.setOnClickListener(this);

		Button viewYourProfileButton = (Button) findViewById(R.id.home_your_profile_button);
		viewYourProfileButton.setOnClickListener(this);

		// Static hand-off so the chat listener can refer to whichever activity is currently on
		// screen.
		ShareFareChatListener.currentActivity = HomeActivity.this;

		initLocationServices();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates while the screen is not visible; onResume registers them again.
		locationManager.removeUpdates(shareFareLocationListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		initLocationServices();
	}

	private void initLocationServices() {
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Passing false means providers that are currently disabled are also considered when
		// picking the best match.
		String locationProviderName = locationManager.getBestProvider(
				criteria, false);

		// Minimum interval is 1000 ms and minimum distance is 600000 metres between updates.
		locationManager.requestLocationUpdates(locationProviderName, 1000,
				600000, shareFareLocationListener);
	}

	public void onClick(View viewCliked) {
		if (viewCliked.getId() == R.id.home_browse_nearby_shares_button) {
			if (currentLocationFound) {
				Intent intent = new Intent(HomeActivity.this,
						BrowseSharesActivity.class);
				// commit() writes synchronously, so the value is saved before the browse screen
				// starts and reads it.
				Editor editor = sharedPreferences.edit();
				editor.putString("requestFor", "checkForMyShares");
				editor.commit();
				startActivity(intent);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Oops");
				builder.setMessage("We couldn't determine your current location, please press again when the current location is displayed");
				// The Ok button only dismisses the dialog; the user must press browse again once
				// an address has appeared.
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				builder.show();
			}
		} else if (viewCliked.getId() == R.id.home_create_share_button) {
			Intent gotoCreateShareScreenIntent = new Intent(HomeActivity.this,
					CreateShareActivity.class);
			Bundle extras = new Bundle();
			extras.putString("previousScreen", "browse");
			extras.putBoolean("startingLocationFound", currentLocationFound);
			// Holds whatever the handler last delivered, or null if no location message has
			// arrived yet.
			extras.putString("address", addressDetails);
			gotoCreateShareScreenIntent.putExtras(extras);
			startActivity(gotoCreateShareScreenIntent);
		} else if (viewCliked.getId() == R.id.home_your_profile_button) {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			Editor editor = sharedPreferences.edit();

			Intent gotoProfileIntent = new Intent(HomeActivity.this,
					ViewProfileActivity.class);
			Bundle extras = new Bundle();
			extras.putString("profileType", "myProfile");
			gotoProfileIntent.putExtras(extras);
			// The profile type goes both in the intent extras and in shared preferences, so either
			// source yields "myProfile".
			editor.putString("profileType", "myProfile");
			editor.commit();
			startActivity(gotoProfileIntent);
		}
	}
}
