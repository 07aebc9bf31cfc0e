/*
 * Runs the login screen. If a chat id is already stored in the default shared preferences, it
 * forwards straight to HomeActivity; otherwise it offers sign-up by typed user name, Facebook
 * login, and browsing shares once a location is known. Both registration paths end in
 * registerUser, whose AsyncTask posts the profile held in this activity's fields to the server's
 * userregistration.php and, on status 1 or 0, saves googleid, username and userid so the next
 * launch skips this screen. The Facebook path runs onLoginSuccess, then FaceBookUserDetails fills
 * the profile fields, then registerHandler calls registerUser on the main thread.
 */
package com.draritra.sharefare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draritra.sharefare.chat.ShareFareChatListener;
import com.draritra.sharefare.entity.User;
import com.draritra.sharefare.facebook.AsyncFacebookRunner;
import com.draritra.sharefare.facebook.BaseRequestListener;
import com.draritra.sharefare.facebook.FaceBookDialogListener;
import com.draritra.sharefare.facebook.FaceBookLoginListener;
import com.draritra.sharefare.facebook.Facebook;
import com.draritra.sharefare.facebook.FacebookError;
import com.draritra.sharefare.facebook.SessionEvents;
import com.draritra.sharefare.facebook.Util;
import com.draritra.sharefare.util.ChatUtil;
import com.draritra.sharefare.util.ScrollingTextView;
import com.draritra.sharefare.util.ShareFareLocationListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

/**
 * Acts as the click listener for all three buttons, which onClick tells apart by view id, and as
 * the FaceBookLoginListener whose onLoginSuccess starts the profile request.
 */
public class ShareFareActivity extends Activity implements View.OnClickListener, FaceBookLoginListener
{
    private Facebook facebook;
    private EditText userNameField;

    /**
     * Holds either the typed user name or the Facebook first and last name joined by a space;
     * whichever it holds is the value saved under username after registration.
     */
    private String userName;
    private String firstName;
    private String lastName;
    private String gender;
    private String dateOfBirth;
    /**
     * Read from preferences in onCreate, then overwritten in doInBackground with the device id,
     * which is the value that gets posted and saved.
     */
    private String googleId;
    private String imageURL;

    private String facebookId;
    private String createdDate;
    private LocationManager locationManager;
    private ShareFareLocationListener shareFareLocationListener;
    /**
     * Set only by onLoginSuccess; it decides whether doInBackground takes the profile from the
     * Facebook fields or the user name from the User argument.
     */
    private boolean isFacebookLogin = false;
    private ScrollingTextView addressDeatilsScrollingTextView;
    private String addressDetails;

    /**
     * user is built by the sign-up button; registeredUser is the last entry of the server's reply,
     * and its status picks the outcome in onPostExecute.
     */
    private User user;
    private User registeredUser;
    private SharedPreferences sharePreferences;
    /**
     * Becomes true on the first address message and is never reset, so once set the browse button
     * keeps working.
     */
    private boolean currentLocationFound;

    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private AsyncFacebookRunner asyncRunner;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.sharePreferences = PreferenceManager.getDefaultSharedPreferences(this);

        googleId = sharePreferences.getString("googleid", "");
        userName = sharePreferences.getString("username", "");
        // Cancel the pending notification with this fixed id
        NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        notificationManager.cancel(111222333);
        // A non-empty stored id means registration already succeeded, so the login screen is
        // skipped and this activity finishes. The else branch is the only place the views,
        // location listener and Facebook objects are created.
        if (null != googleId && googleId.length() > 0)
        {
            Intent i = new Intent(this, HomeActivity.class);
            startActivity(i);
            finish();
        }
        else
        {

            setContentView(R.layout.login);

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The listener reports addresses back through addressDetailsHandler, which already
            // exists here because it is a field initialiser.
            shareFareLocationListener = new ShareFareLocationListener(this, addressDetailsHandler);

            addressDeatilsScrollingTextView = (ScrollingTextView) findViewById(R.id.login_current_location_scrolling_text_view);

            // init the location services
            initLocationServices();

            Button submitButton = (Button) findViewById(R.id.connect_with_facebook_button);
            submitButton.setOnClickListener(this);

            Button signUpButton = (Button) findViewById(R.id.signup_button);
            signUpButton.setOnClickListener(this);

            Button browseSharesButton = (Button) findViewById(R.id.login_browse_button);
            browseSharesButton.setOnClickListener(this);

            userNameField = (EditText) findViewById(R.id.user_name_field_edit_text);

            facebook = new Facebook(APP_ID, this);
            asyncRunner = new AsyncFacebookRunner(facebook);

        }
        // Runs on both paths, so the chat listener's static currentActivity points at this
        // activity even when it is about to finish.
        ShareFareChatListener.currentActivity = this;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with initLocationServices in onResume, so no location updates arrive while the
        // screen is not in front.
        locationManager.removeUpdates(shareFareLocationListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        initLocationServices();
    }

    private void initLocationServices()
    {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);

        // Passing false lets getBestProvider return a matching provider even if it is currently
        // disabled.
        String locationProviderName = locationManager.getBestProvider(criteria, false);

        // Resuming the location provider again
        locationManager.requestLocationUpdates(locationProviderName, 1000, 600000, shareFareLocationListener);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.signup_button)
        {
            user = new User();
            userName = userNameField.getText().toString();
            user.setUserName(userName);

            // An empty name, or any name containing a space such as "john doe", only shows an
            // alert; a name like "johndoe" goes on to registerUser.
            if (userName.length() > 0)
            {
                if (userName.contains(" "))
                {
                    AlertDialog.Builder userNameSpacesAlertDialog = new AlertDialog.Builder(this);
                    userNameSpacesAlertDialog.setTitle("Alert!");
                    userNameSpacesAlertDialog.setMessage("User name cannot contain spaces.");
                    userNameSpacesAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Puts the cursor back in the name field so the user can correct the
                            // name.
                            userNameField.requestFocus();
                        }
                    });

                    userNameSpacesAlertDialog.show();
                }
                else
                    registerUser(user);
            }
            else
            {
                AlertDialog.Builder userNameAlertDialog = new AlertDialog.Builder(this);
                userNameAlertDialog.setTitle("Alert!");
                userNameAlertDialog.setMessage("Please enter the user name.");
                userNameAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });

                userNameAlertDialog.show();
            }

        }

        else if (v.getId() == R.id.connect_with_facebook_button)
        {
            System.out.println("FB : " + facebook.isSessionValid());
            SessionEvents.onLogoutBegin();
            if (!facebook.isSessionValid())
            {
                // Asks for no extra permissions; the outcome of the login dialog goes to
                // FaceBookDialogListener.
                facebook.authorize(this, new String[]
                        {}, new FaceBookDialogListener());
            }
            else
            {
                // With a session that is already valid nothing is requested here, so no profile is
                // fetched and no registration starts from this button.
                System.out.println("onComplete firing error");
            }
        }

        else if (v.getId() == R.id.login_browse_button)
        {
            // currentLocationFound is set only by addressDetailsHandler, so browsing is refused
            // until the first address has been shown.
            if (currentLocationFound)
            {
                Intent intent = new Intent(this, BrowseSharesActivity.class);
                startActivity(intent);
            }
            else
            {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle("Oops");
                alertBuilder.setMessage("We couldn't determine your current location, please press again when the current location is displayed");
                alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                alertBuilder.show();
            }
        }
    }

    /**
     * Receives the Graph API reply for "me", copies id, names, gender and birthday into the
     * activity's fields, then hands over to registerHandler.
     */
    private class FaceBookUserDetails extends BaseRequestListener
    {
        @Override
        public void onComplete(final String response, final Object state)
        {
            JSONObject jsonObject;
            try
            {
                jsonObject = Util.parseJson(response);

                final StringBuffer stringBuffer = new StringBuffer();
                // getString throws when a key is absent, so a reply missing any of these keys ends
                // in the catch and no registration starts.
                stringBuffer.append("Id : " + jsonObject.getString("id") + "\n");
                stringBuffer.append("Name : " + jsonObject.getString("name") + "\n");
                stringBuffer.append("Gender : " + jsonObject.getString("gender") + "\n");
                stringBuffer.append("Birthday : " + jsonObject.getString("birthday"));

                facebookId = jsonObject.getString("id");
                firstName = jsonObject.getString("first_name");
                lastName = jsonObject.getString("last_name");
                // The Facebook name is joined with a space; the no-spaces rule of the sign-up
                // button is never applied to it.
                userName = firstName + " " + lastName;
                gender = jsonObject.getString("gender");
                String birthDayText = jsonObject.getString("birthday");

                if (null != birthDayText)
                {
                    // Date.parse turns the birthday text into milliseconds since the epoch, with
                    // text that has no zone read as local time; the result is sent as a decimal
                    // string.
                    dateOfBirth = Long.toString(Date.parse(birthDayText));
                }

                // Posting to a Handler created with the activity moves registerUser onto the main
                // thread, where its AsyncTask and ProgressDialog are built, whatever thread
                // delivers this callback.
                registerHandler.sendEmptyMessage(0);

            }
            catch (final Exception e)
            {
                e.printStackTrace();

            }
            catch (final FacebookError e)
            {
                e.printStackTrace();
            }

        }

        @Override
        public void onFacebookError(FacebookError e, Object state)
        {

            super.onFacebookError(e, state);
        }

    }

    /**
     * Runs one registration. The task's constructor shows a progress dialog, doInBackground posts
     * the form and returns the raw reply or null on any failure, and onPostExecute interprets that
     * reply on the main thread. Call it on the main thread.
     */
    private void registerUser(final User user)
    {
        class UserRegistrationAsyncTask extends AsyncTask<User, Void, String>
        {

            private ProgressDialog progressDialog = null;

            public UserRegistrationAsyncTask()
            {
                progressDialog = new ProgressDialog(ShareFareActivity.this);
                progressDialog.setMessage("Registering the user");
                progressDialog.show();
            }

            @Override
            protected String doInBackground(User... user)
            {
                String jsonUserDetails = null;
                try
                {
                    // The Facebook path ignores the User argument and sends the fields filled by
                    // FaceBookUserDetails, plus a picture URL built from the Facebook id and also
                    // saved under fburl. The sign-up path takes only the user name from the
                    // argument and leaves the other profile fields as they were.
                    if (isFacebookLogin)
                    {
                        imageURL = "http://graph.facebook.com/" + facebookId + "/picture";
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ShareFareActivity.this);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("fburl", imageURL);
                        editor.commit();
                    }
                    else
                    {
                        userName = user[0].getUserName();
                    }

                    // Creation time in milliseconds since the epoch, kept as a decimal string.
                    createdDate = "" + System.currentTimeMillis();

                    HttpPost httpPost = new HttpPost("http://" + ChatUtil.SERVER_HOST + "/sharefare/userregistration.php");

                    List<NameValuePair> parameters = new ArrayList<NameValuePair>();

                    parameters.add(new BasicNameValuePair("firstname", firstName));
                    parameters.add(new BasicNameValuePair("lastname", lastName));
                    parameters.add(new BasicNameValuePair("dob", dateOfBirth));
                    parameters.add(new BasicNameValuePair("username", userName));
                    parameters.add(new BasicNameValuePair("facebookid", facebookId));
                    parameters.add(new BasicNameValuePair("gender", gender));
                    parameters.add(new BasicNameValuePair("imageurl", imageURL));
                    // The device id serves as the chat id
                    TelephonyManager tManager = (TelephonyManager) ShareFareActivity.this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // The device id replaces any googleId read in onCreate, and onPostExecute
                    // saves this value.
                    googleId = tManager.getDeviceId();
                    parameters.add(new BasicNameValuePair("googleid", googleId));
                    parameters.add(new BasicNameValuePair("createddate", createdDate));

                    // sets the form parameters as the request body
                    httpPost.setEntity(new UrlEncodedFormEntity(parameters));

                    // Connect timeout
                    HttpParams myParams = new BasicHttpParams();
                    // Both timeouts are 30 seconds, given in milliseconds; stale-connection
                    // checking is turned off for this client.
                    HttpConnectionParams.setStaleCheckingEnabled(myParams, false);
                    HttpConnectionParams.setConnectionTimeout(myParams, 30000);
                    HttpConnectionParams.setSoTimeout(myParams, 30000);

                    HttpClient httpclient = new DefaultHttpClient(myParams);

                    // Make HTTP Request

                    HttpResponse response = httpclient.execute(httpPost);

                    // Get the response
                    InputStream inputStream = null;

                    inputStream = response.getEntity().getContent();

                    BufferedReader bufferreader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder stringBuilder = new StringBuilder();

                    String Response = null;
                    // readLine strips line breaks, so a reply spread over several lines is joined
                    // into one string before JSON parsing.
                    while ((Response = bufferreader.readLine()) != null)
                    {
                        stringBuilder.append(Response);

                    }
                    bufferreader.close();
                    inputStream.close();
                    jsonUserDetails = stringBuilder.toString();

                    System.out.println("result string: " + jsonUserDetails);

                }
                catch (Exception e)
                {
                    // Any failure, a timeout included, leaves the result null, which onPostExecute
                    // only logs.
                    System.out.println("inside doInBackground(): " + e);
                }

                return jsonUserDetails;
            }

            // On completion of the task perform this method in the UI thread
            @Override
            protected void onPostExecute(String json)
            {
                System.out.println("inside the onPostExecute() ");
                super.onPostExecute(json);
                // The dialog is dismissed before any parsing, so it closes on every outcome.
                progressDialog.dismiss();
                System.out.println("inside the onPostExecute( result string: " + json);
                try
                {
                    System.out.println("try block  , json");
                    if (null != json)
                    {
                        JSONObject jObject = new JSONObject(json);
                        // Expects an object whose "sucess" key holds an array of user objects.
                        JSONArray resultantData = jObject.getJSONArray("sucess");

                        // Each element replaces the previous one, so only the last user object
                        // counts. With an empty array registeredUser keeps its earlier value; if
                        // that is null, the status check throws and the catch shows Server Error.
                        for (int i = 0; i < resultantData.length(); i++)
                        {
                            JSONObject jobjectUserObject = resultantData.getJSONObject(i);
                            registeredUser = new User(jobjectUserObject);
                        }

                        // Status 1 is a new registration and opens HomeActivity at once. Status 0
                        // is an existing user, saved the same way but greeted before HomeActivity
                        // opens. Status 2 shows Server Error, and any other value does nothing
                        // more.
                        if (registeredUser.getStatus().equals("1"))
                        {
                            // Saving googleid is what makes onCreate skip this screen on the next
                            // launch; userid comes from the server's reply.
                            SharedPreferences.Editor editor = sharePreferences.edit();
                            editor.putString("googleid", googleId);
                            editor.putString("username", userName);
                            editor.putString("userid", registeredUser.getUserId());
                            editor.commit();
                            Intent intent = new Intent(ShareFareActivity.this, HomeActivity.class);
                            startActivity(intent);
                        }

                        else if (registeredUser.getStatus().equals("0"))
                        {
                            SharedPreferences.Editor editor = sharePreferences.edit();
                            editor.putString("googleid", googleId);
                            editor.putString("username", userName);
                            editor.putString("userid", registeredUser.getUserId());
                            editor.commit();
                            final Intent intent = new Intent(ShareFareActivity.this, HomeActivity.class);
                            AlertDialog.Builder userExist = new AlertDialog.Builder(ShareFareActivity.this);
                            userExist.setTitle("Hello!");
                            userExist.setMessage("Welcome back " + userName + "!!");
                            userExist.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                            {

                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    startActivity(intent);
                                }
                            });
                            userExist.show();
                        }
                        else if (registeredUser.getStatus().equals("2"))
                        {
                            Toast.makeText(ShareFareActivity.this, "Server Error", 1000).show();
                        }
                    }
                    else
                    {
                        System.out.println("json is null");
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(ShareFareActivity.this, "Server Error", 1000).show();
                }
            }
        }

        UserRegistrationAsyncTask userRegistrationAsyncTask = new UserRegistrationAsyncTask();
        userRegistrationAsyncTask.execute(user);

    }

    /**
     * Lets FaceBookUserDetails start registration on the thread that created this handler. It
     * passes the user field, which the Facebook path of doInBackground does not read.
     */
    private Handler registerHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {

            registerUser(user);

        }

    };

    /**
     * Receives address messages from ShareFareLocationListener, with the text under the "address"
     * key of the message's Bundle, and shows it in the scrolling text view.
     */
    private Handler addressDetailsHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            Bundle locationBundle = msg.getData();
            addressDetails = locationBundle.getString("address");
            addressDeatilsScrollingTextView.setText(addressDetails);

            currentLocationFound = true;
        }
    };

    @Override
    public void onLoginSuccess()
    {
        isFacebookLogin = true;
        // Requests the current Facebook user's profile; the reply arrives in
        // FaceBookUserDetails.onComplete.
        asyncRunner.request("me", new FaceBookUserDetails());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Reads the id from preferences rather than the googleId field, which doInBackground may
        // have set without it being saved.
        String googleId = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("googleid", "");
        // Disconnects the chat connection that ChatUtil returns for this id when the login screen
        // is destroyed.
        ChatUtil.getXmppConnection(googleId).disconnect();
    }

}
