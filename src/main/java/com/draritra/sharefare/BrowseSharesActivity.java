/*
 * Fetches ride shares from a server for a starting point and an optional destination, shows them
 * in a list, and lets the user sort them by savings or by distance, open one, change the departure
 * point or open a chat. onCreate and onResume pick the request from stored preferences and the
 * StaticData addresses, then call loadSharesFromServerAndDisplayOnListView. That method records
 * the list's start coordinates and runs a background POST whose JSON reply replaces the shares
 * list and its adapter. Location updates go through ShareFareLocationListener to
 * addressDetailsHandler, which updates the address text and the starting address. Updates are
 * registered in onCreate and onResume and removed in onPause.
 */
package com.draritra.sharefare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draritra.sharefare.chat.ShareFareChatListener;
import com.draritra.sharefare.entity.Share;
import com.draritra.sharefare.entity.ShareFareLocation;
import com.draritra.sharefare.util.ChatUtil;
import com.draritra.sharefare.util.ScrollingTextView;
import com.draritra.sharefare.util.ShareFareLocationListener;
import com.draritra.sharefare.util.SortingType;
import com.draritra.sharefare.util.StaticData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrowseSharesActivity extends Activity implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Rows backing the list view. Each completed load assigns a new list; sortShares reorders
	 * whichever list is current in place, and onItemClick indexes it by row position.
	 */
	private List<Share> shares;
	private ShareFareLocation shareFareStartingLocation;
	private ShareFareLocation shareFareDestinationLocation;
	private Address startingAddress;
	private Address destinationAddress;
	private Button chatNotificationButton;
	private String googleId;
	private ListView sharesListView;
	/**
	 * Set to true once addressDetailsHandler receives an address; passed on to BrowseEditActivity
	 * as "startingLocationFound".
	 */
	private boolean currentLocationFound;
	private String addressStr;
	private LocationManager locationManager;
	private ShareFareLocationListener shareFareLocationListener;
	private ScrollingTextView addressDeatilsScrollingTextView;
	private SharedPreferences sharedPreferences;
	private boolean isAuthenticated;
	private Bundle bundleFromBrowseButton;
	boolean isBrowseButtonClicked = false;
	private String browsState = "normal";
	/**
	 * When non-null, onPostExecute parses this string instead of the reply it just received.
	 */
	private String globalResult = null;
	private boolean isDistenseFilterButtonClicked = false;
	private String addressDetails;
	private ProgressDialog progressDialog = null;
	private SharedPreferences.Editor editor;
	private List<Address> suggestedAddresses;
	private boolean defaultgecoderMethodIsCalled = false;
	private boolean isDefultStartValue = false;
	private AlertDialog distonAlert;
	private boolean isDistenceButtonChecked = false;
	private boolean isSavingbuttonClicked = false;
	private AlertDialog savingAlert;
	/**
	 * Sent to the server as the "requestfor" form field. onCreate reads it from preferences, and
	 * onResume sets it to "checkForMyShares" when returning from an edit.
	 */
	String requestFor = "";
	/**
	 * Origin of the most recently requested load, used by the distance sort. It is set before the
	 * request starts, so a sort made while a reply is pending already measures from the new start.
	 */
	private double listStartLatitude;
	private double listStartLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_shares);
		/*
		 * Acquire a reference to the system Location Manager
		 */

		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		/*
		 * Creates a new ShareFareLocationListener that passes location updates
		 * fired by the Location Provider to the address handler
		 */

		shareFareLocationListener = new ShareFareLocationListener(this,
				addressDetailsHandler);

		// Accessing the star and end point scrolling text view

		addressDeatilsScrollingTextView = (ScrollingTextView) findViewById(R.id.browse_shares_starting_point_and_time_text_view);

		// accessing the shared preferences

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(BrowseSharesActivity.this);

		/*
		 * The user counts as authenticated when a user id is stored
		 */

		if (sharedPreferences.contains("userid")) {
			// Gates both the departure change and opening a share's details; the adapter also
			// hides the row arrow when this is false.
			isAuthenticated = true;
		} else {
			isAuthenticated = false;
		}

		/*
		 * Getting the Instance of the Back Button
		 */

		Button backButton = (Button) findViewById(R.id.browse_back_button);

		/*
		 * adding Listener to the Back Button as the other Button
		 */

		backButton.setOnClickListener(this);

		Button savingsButton = (Button) findViewById(R.id.sort_savings_button);

		savingsButton.setBackgroundResource(R.drawable.sort_button_savings);

		savingsButton.setOnClickListener(this);

		Button distanceButton = (Button) findViewById(R.id.browse_sort_distance_button);

		distanceButton.setBackgroundResource(R.drawable.sort_button_distance);

		distanceButton.setOnClickListener(this);

		Button depatureChangeButton = (Button) findViewById(R.id.browse_departure_change_button);

		depatureChangeButton.setOnClickListener(this);

		TableLayout depatureTableLayout = (TableLayout) findViewById(R.id.browse_depature_table_layout);

		depatureTableLayout.setOnClickListener(this);

		shares = new ArrayList<Share>();

		/*
		 * Getting the chat Notification Button
		 */

		chatNotificationButton = (Button) findViewById(R.id.browse_chat_notification);

		chatNotificationButton.setOnClickListener(this);

		/*
		 * Getting the Share ListView by it's id
		 */

		sharesListView = (ListView) findViewById(R.id.browse_shares_list_view);

		/*
		 * Adding selection listener to the listView
		 */

		sharesListView.setOnItemClickListener(BrowseSharesActivity.this);

		// Stored in a static field, so the chat listener works with whichever of these activities
		// was created last.
		ShareFareChatListener.currentActivity = BrowseSharesActivity.this;

		/*
		 * Initializing location service
		 */

		initLocationServices();

		// StaticData.STARTING_ADDRESS must be set before this activity starts, because its
		// coordinates are read just below.
		startingAddress = StaticData.STARTING_ADDRESS;
		
		// With no "requestFor" key, only the start is sent. With "checkForMyShares", only the
		// start is sent. With "useStartingPointAndEndingPointDetails", the StaticData destination
		// is added. Any other stored value starts no load. A 0.0 destination means none.
		if(sharedPreferences.contains("requestFor")){
			
			requestFor=sharedPreferences.getString("requestFor", "");
			
			
			if(requestFor.equals("checkForMyShares")){
				
				loadSharesFromServerAndDisplayOnListView(
						startingAddress.getLongitude(), startingAddress.getLatitude(),0.0, 0.0,
						new Date().getTime());

				
				
			}
			
			else if(requestFor.equals("useStartingPointAndEndingPointDetails")){
				
				// Only this branch reads StaticData.DESTINATION_ADDRESS, so it must be set
				// whenever this request type is stored.
				destinationAddress=StaticData.DESTINATION_ADDRESS;
				
				loadSharesFromServerAndDisplayOnListView(
						startingAddress.getLongitude(), startingAddress.getLatitude(),destinationAddress.getLongitude(), destinationAddress.getLatitude(),
						new Date().getTime());

				
				
			}
			
		}
		else{

		loadSharesFromServerAndDisplayOnListView(
				startingAddress.getLongitude(), startingAddress.getLatitude(),
				0.0, 0.0,
				new Date().getTime());
		
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		/*
		 * If location service is not required to be used by this application,
		 * ensure you call removeUpdates to release the location listener.
		 */

		locationManager.removeUpdates(shareFareLocationListener);

	}

	@Override
	protected void onResume() {
		super.onResume();

		/*
		 * Initializing location service
		 */

		initLocationServices();

		SharedPreferences newShare = PreferenceManager
				.getDefaultSharedPreferences(BrowseSharesActivity.this);

		/*
		 * Here we are Editing the value of the shared prefence If it is true
		 */

		if (newShare.contains("fromEditShare")) {

			// Reloads around the edited share's coordinates and time taken from StaticData.
			// requestFor stays "checkForMyShares" for any later load from this activity.
			if (newShare.getBoolean("fromEditShare", false) == true) {

				double longitude = StaticData.LONGITUDE_FROM_EDIT_SHARE;
				double latitude = StaticData.LATITUDE_FROM_EDIT_SHARE;
				long startingTime = StaticData.TIME_FROM_EDIT_SHARE;

				requestFor="checkForMyShares";
				
				loadSharesFromServerAndDisplayOnListView(longitude, latitude,
						0, 0,
						startingTime);

			}

			// The flag is removed whether it was true or false, so a later resume does not reload
			// again.
			SharedPreferences.Editor editor = newShare.edit();

			editor.remove("fromEditShare");
			editor.commit();

		}

	}

	/**
	 * Asks the system for the best provider that meets low-power, medium-accuracy criteria, then
	 * registers the listener with a minimum of 1000 ms and 600000 metres (600 km) between updates.
	 * Because enabledOnly is false, the chosen provider may be one that is switched off.
	 */
	private void initLocationServices() {

		/*
		 * Getting the criteria based on which appropriate provider will be
		 * found
		 */

		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);

		/*
		 * Getting the appropriate location provider based on criteria
		 */

		String locationProviderName = locationManager.getBestProvider(criteria,
				false);

		/*
		 * Registering the location provider based on the criteria
		 */

		locationManager.requestLocationUpdates(locationProviderName, 1000,
				600000, shareFareLocationListener);
	}

	/**
	 * Lets other code post to the handler that re-enables the chat button. The handler is built
	 * during construction, so its messages run on the main thread.
	 */
	public Handler getChatNotificationHandler() {
		return chatNotificationHandler;
	}

	private Handler chatNotificationHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Any message enables the button. The sender id comes from the intent that launched
			// this activity, not from the message.
			chatNotificationButton.setEnabled(true);

			googleId = getIntent().getExtras().getString("senderGoogleId");

		}

	};

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.browse_back_button) {

			BrowseSharesActivity.this.finish();

		} else if (view.getId() == R.id.browse_departure_change_button
				|| view.getId() == R.id.browse_depature_table_layout) {

			// Passes the current address text and whether a location fix arrived, so
			// BrowseEditActivity can start from them.
			if (isAuthenticated) {
				Intent intent = new Intent(BrowseSharesActivity.this,
						BrowseEditActivity.class);
				Bundle bundle = new Bundle();

				bundle.putString("currentPosition", addressStr);
				bundle.putBoolean("startingLocationFound", currentLocationFound);
				bundle.putString("address", addressDetails);

				intent.putExtras(bundle);
				startActivity(intent);
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						BrowseSharesActivity.this);
				builder.setTitle("Alert!");
				builder.setMessage("You have to Login first to set departure !!");
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();

							}
						});
				builder.show();
			}

		} else if (view.getId() == R.id.browse_chat_notification) {
			// Stays disabled until chatNotificationHandler receives the next message. The chat
			// screen opens directly on the sender stored in googleId.
			chatNotificationButton.setEnabled(false);
			Bundle data = new Bundle();
			data.putBoolean("directlyToChat", true);
			data.putString("senderGoogleId", googleId);
			Intent intent = new Intent(BrowseSharesActivity.this, ChatActivity.class);
			intent.putExtras(data);
			startActivity(intent);
		} else if (view.getId() == R.id.sort_savings_button) {
			sortShares(SortingType.SAVINGS);
		} else if (view.getId() == R.id.browse_sort_distance_button) {
			sortShares(SortingType.DISTANCE);
		}

	}

	/**
	 * Sorts the loaded shares, savings high to low ("false" last) or distance from the list's
	 * start near to far, and shows the list again.
	 */
	private void sortShares(final SortingType sortingType) {
		// Collections.sort is stable, so shares with equal keys keep their previous order.
		// Comparing second against first makes savings descending. For example, "30", "false",
		// "55" become 55, 30, false.
		Collections.sort(shares, new Comparator<Share>() {
			@Override
			public int compare(Share first, Share second) {
				switch (sortingType) {
				case SAVINGS:
					return Double.compare(savingsOf(second), savingsOf(first));
				case DISTANCE:
					return Float.compare(distanceFromListStart(first), distanceFromListStart(second));
				}
				// Reached only for a sorting type other than these two, and it leaves the order
				// unchanged.
				return 0;
			}
		});
		// A fresh adapter over the same list redraws the rows in their new order.
		sharesListView.setAdapter(new ShareAdapter(BrowseSharesActivity.this,
				R.layout.share_row_ui, shares));
	}

	/**
	 * "false" means no savings figure and maps to negative infinity so it sorts last. Any other
	 * non-numeric text throws NumberFormatException out of the sort.
	 */
	private double savingsOf(Share share) {
		return share.getSavings().equals("false") ? Double.NEGATIVE_INFINITY
				: Double.parseDouble(share.getSavings());
	}

	/**
	 * Straight-line distance in metres from the stored list origin to the share's start, parsed
	 * from its string coordinates. results[0] holds the distance Location.distanceBetween
	 * computes.
	 */
	private float distanceFromListStart(Share share) {
		float[] results = new float[1];
		Location.distanceBetween(listStartLatitude, listStartLongitude,
				Double.parseDouble(share.getStartLatitude()),
				Double.parseDouble(share.getStartLongitude()), results);
		return results[0];
	}

	@SuppressWarnings("unchecked")
	private void loadSharesFromServerAndDisplayOnListView(
			double startingLongitude, double startingLatitude,
			double destinationLongitude, double destinationLatitude,
			long startingTime) {

		/**
		 * Making asyncronous call to the server to retrive share list based on
		 * the current location of the user
		 */

		listStartLatitude = startingLatitude;
		// Saved so a later distance sort measures from the start of this load rather than from the
		// current device position.
		listStartLongitude = startingLongitude;

		// Local task that captures the method's parameters. doInBackground returns null on any
		// exception, and onPostExecute then prints "json is null" and leaves the list empty.
		class HttpAsyncTask extends AsyncTask<Void, Void, String> {
			@Override
			protected String doInBackground(Void... para) {
				String result = null;

				try {
					// Create a new HttpClient and Post Header
					
					HttpPost httppost = new HttpPost("http://" + ChatUtil.SERVER_HOST + "/sharefare/getshares.php");

					// Add your data

					List<NameValuePair> namevaluepair = new ArrayList<NameValuePair>();
					
					// "-1" is sent when no user id is stored, meaning not logged in.
					namevaluepair.add(new BasicNameValuePair("userid",sharedPreferences.getString("userid", "-1")));
					
					
					namevaluepair.add(new BasicNameValuePair("startinglatitude",Double.toString(startingLatitude)));

					namevaluepair.add(new BasicNameValuePair("startinglongitude",
							Double.toString(startingLongitude)));
					
					
					
					
					// Zero is treated as "no destination" and sent as an empty value, as for the
					// 0.0 passed from onCreate. A real coordinate of exactly 0 would also be sent
					// empty.
					if ( destinationLatitude!= 0) {

						namevaluepair
								.add(new BasicNameValuePair("destinationlatitude",
										"" + destinationLatitude));

					} else {
						
						namevaluepair.add(new BasicNameValuePair("destinationlatitude",
								""));

					}
					
					if ( destinationLongitude!= 0) {

						namevaluepair
								.add(new BasicNameValuePair("destinationlongitude",
										"" + destinationLongitude));

					} else {
						
						namevaluepair.add(new BasicNameValuePair("destinationlongitude",
								""));

					}
					
					namevaluepair.add(new BasicNameValuePair("requestfor",
							requestFor));
					
					

					// Milliseconds since the epoch, as produced by Date.getTime or the StaticData
					// edit time.
					namevaluepair.add(new BasicNameValuePair("ridestarttime", ""
							+ startingTime));
					
			
					

					// Fields are sent form-encoded in the POST body.
					httppost.setEntity(new UrlEncodedFormEntity(namevaluepair));

					// setting the timeout environment for the client

					HttpParams httpParameters = new BasicHttpParams();

					// Set the timeout in milliseconds until a connection is
					// established.
					// The default value is zero, that means the timeout is not
					// used.
					int timeoutConnection = 30000;
					// Both the connection and the wait for data are limited to 30000 ms, so a
					// silent server fails the task after about 30 seconds per phase.
					HttpConnectionParams.setStaleCheckingEnabled(httpParameters,
							false);
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT)
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 30000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					HttpClient httpClient = new DefaultHttpClient(httpParameters);

					// Execute HTTP POST Request
					HttpResponse httpResponse = httpClient.execute(httppost);

					// reading the response of the service

					InputStream inputStream = httpResponse.getEntity().getContent();

					InputStreamReader inputStreamReader = new InputStreamReader(
							inputStream);

					BufferedReader bufferreader = new BufferedReader(
							inputStreamReader);

					StringBuilder responseStr = new StringBuilder();

					String responseLineStr;

					// readLine drops line breaks, so the reply lines are joined with no separator;
					// that does not affect the JSON parse.
					while ((responseLineStr = bufferreader.readLine()) != null) {

						responseStr.append(responseLineStr);

					}

					bufferreader.close();
					inputStream.close();
					result = responseStr.toString();

				} catch (Exception e) {

				}

				return result;

			}

			@Override
			protected void onPostExecute(String result) {

				try {
					
					// Clearing first means a null reply or a parse failure leaves an empty list on
					// screen instead of the previous rows.
					shares.clear();
					sharesListView.setAdapter(new ShareAdapter(BrowseSharesActivity.this,
							R.layout.share_row_ui, shares));

					System.out.println("JSON " + result);

					if (result != null) {
						JSONObject serverResponds = null;
						// If globalResult is set, the freshly fetched result is ignored for
						// parsing.
						if (globalResult == null) {
							serverResponds = new JSONObject(result);
						}

						else {
							serverResponds = new JSONObject(globalResult);
						}

						JSONArray items = serverResponds.getJSONArray("shares");

						// A new list object is assigned, and the sort and item click use it from
						// now on.
						shares = new ArrayList<Share>();

						for (int i = 0; i < items.length(); i++) {
							JSONObject share = items.getJSONObject(i);

							Share s = new Share(share);

							// Entries whose share id is null are skipped, so the row count can be
							// lower than the number of array items.
							if (s.getShareId() != null) {

								shares.add(s);

							}

						}

						ShareAdapter shareAdapter = new ShareAdapter(
								BrowseSharesActivity.this,
								R.layout.share_row_ui, shares);

						sharesListView.setAdapter(shareAdapter);

					} else {

						System.out.println("json is null");

					}
				} catch (Exception e) {

					// Any JSON or construction error is shown to the user together with the
					// exception text.
					Toast.makeText(
							BrowseSharesActivity.this,
							"Unable to load, please try again " +  e,
							Toast.LENGTH_LONG).show();

				}

			}
		}

		HttpAsyncTask postData = new HttpAsyncTask();

		postData.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Taps from users who are not authenticated are ignored. The position matches shares
		// because every adapter is built over the current list.
		if (isAuthenticated) {
			// Need to pass the share ID in the bundle and e the values in
			// the share details activity.
			Share selectedShare = shares.get(position);
			Bundle bundle = new Bundle();
			bundle.putString("shareId", selectedShare.getShareId());
			bundle.putString("userId", selectedShare.getUserId());

			Intent i = new Intent(BrowseSharesActivity.this,
					ShareDetailsActivity.class);
			i.putExtras(bundle);
			startActivity(i);
		}
	}

	/**
	 * Keeps its own reference to the list it was given and reuses convertView when one is
	 * supplied, inflating share_row_ui otherwise.
	 */
	private class ShareAdapter extends ArrayAdapter<Share> {

		private List<Share> shares;

		public ShareAdapter(Context context, int textViewResourceId,
				List<Share> shares) {
			super(context, textViewResourceId, shares);
			this.shares = shares;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.share_row_ui, null);
			}

			Share s = shares.get(position);

			if (s != null) {
				if (!s.getStartName().equals(null)) {
					TextView topTextView = (TextView) v
							.findViewById(R.id.toptext);
					topTextView.setText(s.getStartName());
				}
				if (!s.getDestinationName().equals(null)) {
					TextView bottomTextView = (TextView) v
							.findViewById(R.id.bottomtext);
					bottomTextView.setText(s.getDestinationName());
				}

				TextView nameAndRatings = (TextView) v
						.findViewById(R.id.name_and_rating);
				ImageView genderSimbol = (ImageView) v
						.findViewById(R.id.user_profile_img);

				s.getImageUrl();

				ImageView arrawImageView = (ImageView) v
						.findViewById(R.id.arrow);

				// When isBrowseButtonClicked is set, the row arrow image is cleared.
				if (isBrowseButtonClicked) {
					arrawImageView.setImageDrawable(null);
				}

				// Male and female, matched case-insensitively, get their own icons; a null or any
				// other gender shows a dot.
				if (s.getGender() != null) {

					if (s.getGender().equalsIgnoreCase("male")) {

						genderSimbol.setImageResource(R.drawable.male);
					} else if (s.getGender().equalsIgnoreCase("female")) {

						genderSimbol.setImageResource(R.drawable.female);
					} else {

						genderSimbol.setImageResource(R.drawable.dot);
					}

				} else {

					genderSimbol.setImageResource(R.drawable.dot);

				}

				if (nameAndRatings != null) {

					String userName = s.getUsername();

					// Names longer than six characters are cut to six plus "...", for example
					// "abcdefgh" becomes "abcdef...". The rating is shown as a percentage after
					// the name.
					if (userName.length() > 6) {

						userName = userName.substring(0, 6) + "...";
					}

					nameAndRatings.setText(userName + " " + s.getUserRating()
							+ "%");
				}
				TextView savings = (TextView) v
						.findViewById(R.id.savings_percentage);
				if (savings != null) {
					// A "false" savings value shows nothing; otherwise, for example, "25" shows as
					// "25% Savings".
					if (s.getSavings().equals("false"))
						savings.setText("");
					else
						savings.setText(s.getSavings() + "%" + " Savings");
				}

				ImageView view = (ImageView) v.findViewById(R.id.browse_arrow);
				// The arrow is hidden for users who are not authenticated, because tapping a row
				// does nothing for them.
				if (!isAuthenticated) {
					arrawImageView.setVisibility(View.GONE);
				}

			}

			return v;
		}
	}

	/**
	 * Receives messages from the ShareFareLocationListener built in onCreate, with the address
	 * text under "address". It marks the location as found and re-reads the starting address from
	 * StaticData, but does not reload the list.
	 */
	private Handler addressDetailsHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			Bundle bundle = msg.getData();

			addressDetails = bundle.getString("address");

			addressDeatilsScrollingTextView.setText(addressDetails);

			currentLocationFound = true;
			startingAddress = StaticData.STARTING_ADDRESS;
		}

	};

}
