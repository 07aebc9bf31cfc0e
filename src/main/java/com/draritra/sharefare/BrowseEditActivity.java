/*
 * Lets the user set the starting point and starting time used to browse or create fare shares. The
 * starting point comes from the caller's extras, from location updates delivered through
 * addressDetailsHandler, or from a geocoder search whose picked row returns through the dialog
 * onClick. The time comes from a date dialog that chains into a time dialog. Two flags,
 * startingLocationFound and startingTimeSet, gate the browse and add-destination buttons, and the
 * text watchers clear them on every edit, so any code that writes a field with setText must set
 * its flag again afterwards. Browsing publishes the results through StaticData and a preference,
 * then finishes.
 */
package com.draritra.sharefare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.draritra.sharefare.entity.ShareFareLocation;
import com.draritra.sharefare.util.ShareFareLocationListener;
import com.draritra.sharefare.util.StaticData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BrowseEditActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, android.content.DialogInterface.OnClickListener {
	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	static private final int TIME_DIALOG_ID = 0;
	static private final int DATE_DIALOG_ID = 1;
	
	private Button chatNotificationViewSharesButton;
	private Button editStartingPointButton;
	private Button editStartingTimeButton;
	private EditText startingPointEditText;
	private EditText startingTimeEditText;
	private Button browseSharesButton;
	private Button addDestionationButton;
	/**
	 * True once the starting point field shows a resolved address;
	 * StartingLocationEditTextTextWatcher resets it on each text change.
	 */
	private boolean startingLocationFound;
	private boolean startingPointEditButtonClicked = false;
	/**
	 * Latest geocoder matches; the row the user taps in the suggestion dialog is an index into
	 * this list.
	 */
	private List<Address> suggestedAddresses;
	private AlertDialog.Builder addressSuggessionBuilder;
	private ShareFareLocation shareFareSuggestedLocation;
	private String addressDetails;
	private Date startingTime;
	private SimpleDateFormat dateAndTimeFormatter;
	private boolean startingTimeSet;
	private Address startingAddress;
	private LocationManager locationManager;
	private ShareFareLocationListener shareFareLocationListener;
	private Bundle bundleFromBrowseShareActivity;
	
	/**
	 * Receives address updates for the UI. setText fires the location text watcher, which clears
	 * startingLocationFound and shows "Search", so the flag and the label are restored after it.
	 */
	private Handler addressDetailsHandler = new Handler(){
		public void handleMessage(Message message){
			super.handleMessage(message);
			
			Bundle bundle = message.getData();
			addressDetails = bundle.getString("address");
			startingPointEditText.setText(addressDetails);
			startingLocationFound = true;
			startingAddress = StaticData.STARTING_ADDRESS;
			editStartingPointButton.setText("Edit");
		}
	};
	
	protected void onCreate(Bundle savedInsatnceState) {
		super.onCreate(savedInsatnceState);
		setContentView(R.layout.edit_browse);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		shareFareLocationListener = new ShareFareLocationListener(this, this.addressDetailsHandler);
		
		Intent thisIntent = getIntent();
		bundleFromBrowseShareActivity = thisIntent.getExtras();
		
		startingTime = new Date();
        // 12-hour time with an AM/PM marker, then short weekday, month and two-digit day; no year
        // is shown.
        dateAndTimeFormatter = new SimpleDateFormat("hh:mma E, MMM dd");
        
        addressSuggessionBuilder = new AlertDialog.Builder(this);
        addressSuggessionBuilder.setTitle("Select Address");
		
		Button backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		
		chatNotificationViewSharesButton = (Button)findViewById(R.id.chat_notification);
		chatNotificationViewSharesButton.setOnClickListener(this);
		
		editStartingPointButton = (Button)findViewById(R.id.edit_share_starting_point_edit_button);
		editStartingPointButton.setOnClickListener(this);
		
		browseSharesButton = (Button)findViewById(R.id.browse_share_button);
		browseSharesButton.setOnClickListener(this);
		
		startingTimeEditText = (EditText)findViewById(R.id.edit_share_start_time_edit_text);
		startingTimeEditText.setOnClickListener(this);
		startingTimeEditText.addTextChangedListener(new StartingTimeEditTextTextWatcher());
		
		editStartingTimeButton = (Button)findViewById(R.id.edit_share_start_time_edit_button);
		editStartingTimeButton.setOnClickListener(this);
		
		startingPointEditText = (EditText)findViewById(R.id.edit_share_starting_point_edit_text);
		startingPointEditText.addTextChangedListener(new StartingLocationEditTextTextWatcher());
		
		addDestionationButton = (Button)findViewById(R.id.browse_edit_add_destination);
		addDestionationButton.setOnClickListener(this);
		
		TextView addDestinationLabel = (TextView)findViewById(R.id.add_destination_label);
		addDestinationLabel.setText(Html.fromHtml("Add your destination to see protential <font color=\"#097001\">savings</font>"));
		initData();
	}
	
	private void initData(){
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		// With no extras none of this runs, and location updates start only when onResume calls
		// initLocationServices.
		if(extras != null){
			if(extras.containsKey("startingLocationFound")){
				if(extras.getBoolean("startingLocationFound") == true){
					
					if(extras.containsKey("address")){
						addressDetails = extras.getString("address");
						startingPointEditText.setText(addressDetails);
						editStartingPointButton.setText("Edit");
						startingAddress = StaticData.STARTING_ADDRESS;
					}
					
					// Set after setText, because the watcher fired by setText clears it.
					startingLocationFound = true;
				}
				else{
					initLocationServices();
					startingLocationFound = false;
				}
			}
			else{
				initLocationServices();
				startingLocationFound = false;
			}
		}
		
		startingTime = new Date();
		dateAndTimeFormatter = new SimpleDateFormat("hh:mma E, MMM dd");
		// Filling the field trips StartingTimeEditTextTextWatcher, so the button label and
		// startingTimeSet are put back below it. The default start time is the current time.
		startingTimeEditText.setText(dateAndTimeFormatter.format(startingTime));
		editStartingTimeButton.setText("Edit");
		startingTimeSet = true;
	}
	
	protected void onPause(){
		super.onPause();
		// Stops updates while paused; onResume requests them again.
		locationManager.removeUpdates(shareFareLocationListener);
	}
	
	protected void onResume(){
		super.onResume();
		initLocationServices();
	}
	
	private void initLocationServices(){
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// With enabledOnly false, the best matching provider is returned even if it is disabled.
		String locationProviderName = locationManager.getBestProvider(criteria, false);
		// Updates come at most every 1000 ms and only after a move of 600000 metres, and go to
		// shareFareLocationListener, which was given addressDetailsHandler.
		locationManager.requestLocationUpdates(locationProviderName, 1000, 600000, shareFareLocationListener);
	}
	
	private void predictStartingPoints(String str){
		Geocoder geocoder = new Geocoder(this);
		
		try{
			int maxResults = 5;
			// Asks for up to five matches for the typed text; this lookup can block while the
			// geocoder does its work.
			suggestedAddresses = geocoder.getFromLocationName(str, maxResults);
			
			if(suggestedAddresses != null && suggestedAddresses.size() > 0){
				CharSequence [] namesOfTheAddresses = new CharSequence[suggestedAddresses.size()];
				int index = 0;
				
				for(Address address : suggestedAddresses){
					namesOfTheAddresses[index] = formatAddress(address);
					
					index += 1;
				}
				
				// The builder is reused, and each show builds a new dialog. A tap calls
				// onClick(DialogInterface, int) with the row number, which matches the index in
				// suggestedAddresses.
				addressSuggessionBuilder.setItems(namesOfTheAddresses, this);
				addressSuggessionBuilder.show();
			}
		}
		catch(Exception e){
			
		}
	}
	
	/**
	 * Joins address lines from index 0 up to and including getMaxAddressLineIndex(), separated by
	 * ", ". The result is empty when that index is -1.
	 */
	private String formatAddress(Address address){
		String addressDetails = "";
		
		for(int index = 0; index <= address.getMaxAddressLineIndex(); ++index){
			if(!addressDetails.equals("")){
				addressDetails += (", " + address.getAddressLine(index));
			}
			else{
				addressDetails = address.getAddressLine(index);
			}
		}
		return addressDetails;
	}
	
	/**
	 * Managed dialogs are built once per id and then reused. Each picker starts at startingTime as
	 * it is when first shown: the date picker at the time in the field, the time picker on the
	 * picked date.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		
		switch(id){
			case TIME_DIALOG_ID:
				dialog = new TimePickerDialog(this, this, startingTime.getHours(), startingTime.getMinutes(), false);
				break;
			case DATE_DIALOG_ID:
				// Date.getYear counts from 1900, so 1900 is added back. Months are 0-based in both
				// Date and DatePickerDialog.
				dialog = new DatePickerDialog(this, this, startingTime.getYear() + 1900, startingTime.getMonth(), startingTime.getDate());
				break;
		}
		
		return dialog;
	}
	
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only hours and minutes change; the date part stays as set by onDateSet or by the initial
		// value.
		startingTime.setHours(hourOfDay);
		startingTime.setMinutes(minute);
		// setText runs the time watcher, which clears startingTimeSet and labels the button "Set";
		// the next two lines undo that.
		startingTimeEditText.setText(dateAndTimeFormatter.format(startingTime));
		editStartingTimeButton.setText("Edit");
		startingTimeSet = true;
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// A fresh Date keeps the current clock time until the time dialog replaces hours and
		// minutes. The current seconds and milliseconds remain.
		startingTime = new Date();
		startingTime.setYear(year - 1900);
		startingTime.setMonth(monthOfYear);
		startingTime.setDate(dayOfMonth);
		// after the date, ask for the time
		showDialog(TIME_DIALOG_ID);
	}

	public void onClick(DialogInterface dialog, int item) {
		startingAddress = suggestedAddresses.get(item);
		// Storing the pick in StaticData lets handleMessage and initData read it back as the
		// starting address.
		StaticData.STARTING_ADDRESS = startingAddress;
		
		addressDetails = formatAddress(startingAddress);
		// As in the handler, startingLocationFound and the label are set after setText because the
		// watcher resets them.
		startingPointEditText.setText(addressDetails);
		editStartingPointButton.setText("Edit");
		startingLocationFound = true;
		startingPointEditButtonClicked = false;
	}
	
	public void onClick(View view) {
		if(view.getId() == R.id.back_button){
			finish();
		}
		else if(view.getId() == R.id.edit_share_starting_point_edit_button){
			String str = startingPointEditText.getText().toString();
			
			// An empty field does nothing, and no search starts.
			if(str != null && str.length() > 0){
				startingPointEditButtonClicked = true;
				predictStartingPoints(str);
			}
		}
		else if(view.getId() == R.id.edit_share_start_time_edit_button){
			showDialog(DATE_DIALOG_ID);
		}
		else if(view.getId() == R.id.browse_share_button){
			// Both flags must hold; any edit since the last resolve, pick or time set clears one
			// of them.
			if(this.startingLocationFound == true && this.startingTimeSet == true){
				
				// Coordinates and the time in epoch milliseconds go into StaticData. The
				// fromEditShare preference is written with commit, which stores it synchronously
				// before finish.
				StaticData.LONGITUDE_FROM_EDIT_SHARE = startingAddress.getLongitude();
				StaticData.LATITUDE_FROM_EDIT_SHARE = startingAddress.getLatitude();
				StaticData.TIME_FROM_EDIT_SHARE = startingTime.getTime();
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BrowseEditActivity.this);
	        	SharedPreferences.Editor edit = prefs.edit();
	        	edit.putBoolean("fromEditShare", true);
	        	edit.commit();
				
				finish();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Alert!");
				builder.setMessage("We couldn't determine your current location, please press again when the current location is displayed");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
		else if(view.getId() == R.id.browse_edit_add_destination){
			if(this.startingLocationFound == true && this.startingTimeSet == true){
				Intent intent = new Intent(this, CreateShareActivity.class);
				Bundle bundle = new Bundle();
				// Uses the same extra keys that initData reads, and adds previousScreen and
				// startingTime, the latter in epoch milliseconds.
				bundle.putBoolean("startingLocationFound", startingLocationFound);
				// addressDetails holds the last address from the listener, the extras or a picked
				// suggestion.
				bundle.putString("address", addressDetails);
				bundle.putString("previousScreen", "browse");
				bundle.putLong("startingTime", startingTime.getTime());
				intent.putExtras(bundle);
				startActivity(intent);
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Alert!");
				builder.setMessage("We couldn't determine your current location, please press again when the current location is displayed");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
	}
	
	/**
	 * Any change to the time text, whether typed or set by code, marks the time unset until
	 * onTimeSet or initData sets it again.
	 */
	private class StartingTimeEditTextTextWatcher implements TextWatcher{

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			startingTimeSet = false;
			editStartingTimeButton.setText("Set");
		}
		
	}
	
	/**
	 * Any change to the starting point text marks it unresolved and switches the button to
	 * "Search" until the handler, initData or a picked suggestion sets an address again.
	 */
	private class StartingLocationEditTextTextWatcher implements TextWatcher{

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			startingLocationFound = false;
			editStartingPointButton.setText("Search");
		}
		
	}
	
}
