/*
 * Shows a redeem screen with two redeem buttons, each tied to an amount, type and description from
 * string resources. It also builds the navigation drawer and toolbar inherited from MainActivity.
 * Each button checks the app's balance against its amount and, if there is enough, opens an email
 * dialog carrying that button's three strings. The dialog's OK handler validates the email through
 * verifyRegForm and then posts a Volley request whose parameters read the shared redeem_email,
 * deviceId and deviceImei fields. The server's error code decides which message appears.
 */
package com.alvenex.pocketbounty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvenex.pocketbounty.app.App;
import com.alvenex.pocketbounty.constants.Constants;
import com.alvenex.pocketbounty.util.CustomRequest;
import com.alvenex.pocketbounty.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the drawer and toolbar fields inherited from MainActivity rather than declaring its own.
 */
public class GooglePlayIndiaRedeemActivity extends MainActivity {

	TextView notice_50_percent;
	
	/**
	 * Snapshot of the balance taken near the end of onCreate; the button handlers read App's
	 * balance afresh instead of this value.
	 */
	long mbalance;

	/**
	 * Set from the dialog's text box on each OK press and read later by getParams, so the request
	 * sends the email typed in the dialog that was confirmed.
	 */
	private String redeem_email;
	Button btn_googleplay_inr_10, btn_googleplay_inr_25;
	/**
	 * Rebound to the newly inflated dialog's text box each time the dialog opens.
	 */
	EditText enter_email;
	/**
	 * Both identifiers are read once in onCreate; deviceImei can be null on devices without
	 * telephony.
	 */
	private String deviceId;
	private String deviceImei;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_googleplayinredeem);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		// enabling action bar app icon and behaving it as toggle button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Both titles get the same value, so the drawer callbacks below set the same title whether
		// the drawer opens or closes.
		mTitle = mDrawerTitle = getSupportActionBar().getTitle();

		// nav drawer icons from resources
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// slide menu list
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		// Each item takes the icon at its own position in nav_drawer_icons, 0 through 9;
		// getResourceId yields -1 where that index holds no resource.
		navDrawerItems = new ArrayList<NavDrawerItem>();

		// adding nav drawer items to array
		// Home
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_home)
				.toString(), navMenuIcons.getResourceId(0, -1)));

		// Offers
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_offers)
				.toString(), navMenuIcons.getResourceId(1, -1)));
		// Videos
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_videos)
				.toString(), navMenuIcons.getResourceId(2, -1)));

		// Our offers
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_ouroffers)
				.toString(), navMenuIcons.getResourceId(3, -1)));

		// Redeem
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_redeem)
				.toString(), navMenuIcons.getResourceId(4, -1)));

		// Refer
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_refer)
				.toString(), navMenuIcons.getResourceId(5, -1)));

		// Your activity
		navDrawerItems.add(new NavDrawerItem(getText(
				R.string.drawer_youractivity).toString(),
				navMenuIcons.getResourceId(6, -1)));

		// Support
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_support)
				.toString(), navMenuIcons.getResourceId(7, -1)));

		// Profile
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_Profile)
				.toString(), navMenuIcons.getResourceId(8, -1)));

		// Logout
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_logout)
				.toString(), navMenuIcons.getResourceId(9, -1)));

		// Recycle the typed array
		navMenuIcons.recycle();

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		mDrawerList.setAdapter(adapter);

		// enabling action bar app icon and behaving it as toggle button

		mDrawerToggle = new ActionBarDrawerToggle(this, /*
														 * host Activity
														 */
				mDrawerLayout, /* DrawerLayout object */
				toolbar, /* nav drawer icon to replace 'Up' caret */
				R.string.drawer_stream, /* "open drawer" description */
				R.string.drawer_stream /* "close drawer" description */
		) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				// calling onPrepareOptionsMenu() to show action bar icons
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				// calling onPrepareOptionsMenu() to hide action bar icons
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// get IMEI and Device ID - IMEI for cell phone, Device ID for wifi only
		// tablets
		TelephonyManager mTelephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Requires the phone-state permission and may return null where no device id is available;
		// getParams handles that null.
		deviceImei = mTelephonyManager.getDeviceId();
		deviceId = Settings.Secure.getString(getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);

		// open the drawer from the drawer icon
		ImageView drawer_icon = (ImageView) findViewById(R.id.drawer_icon);
		drawer_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		// calling toolbar
		mTitleActionBar = (TextView) findViewById(R.id.title);
		mTitleActionBar.setText(getSupportActionBar().getTitle());
		mToolBarBalance = (TextView) findViewById(R.id.toolbarBalance);
		// The balance text is written once here; this class does not rewrite it after a redeem.
		mToolBarBalance.setText("" + App.getInstance().getBalance());
		// Make visible if 50% earn coins is active
		notice_50_percent = (TextView) findViewById(R.id.notice_50_percent);
		// Only the value 1 reveals the notice; any other value leaves the visibility set by the
		// layout.
		if (App.getInstance().getEARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM() == 1){ notice_50_percent.setVisibility(View.VISIBLE); }

		mbalance = App.getInstance().getBalance();

		btn_googleplay_inr_10 = (Button) findViewById(R.id.btn_googleplay_inr_10);
		btn_googleplay_inr_10.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares App's current balance, not mbalance, with the amount string, which must
				// hold a plain integer or Long.valueOf throws NumberFormatException. Example: a
				// balance of 900 against a value of 1000 shows need_more_coins, while a balance of
				// exactly 1000 passes because the test is >=.
				if (App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.googleplay_inr_10_value))) {
					// ask for the redeem email
					showAmazonDialog(getResources().getString(R.string.googleplay_inr_10_value), getResources().getString(R.string.googleplay_inr_10_type), getResources().getString(R.string.googleplay_inr_10_trans_desc));
				} else { Toast.makeText(GooglePlayIndiaRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show(); }
			}
		});
		btn_googleplay_inr_25 = (Button) findViewById(R.id.btn_googleplay_inr_25);
		btn_googleplay_inr_25.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same check as the first button but with the inr_25 resources; both buttons share
				// one dialog method, and the three strings are its only per-button input.
				if (App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.googleplay_inr_25_value))) {
					// ask for the redeem email
					showAmazonDialog(getResources().getString(R.string.googleplay_inr_25_value), getResources().getString(R.string.googleplay_inr_25_type), getResources().getString(R.string.googleplay_inr_25_trans_desc));
				} else { Toast.makeText(GooglePlayIndiaRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
				}
			}
		});
	}


	/**
	 * Builds a fresh dialog on each call; the three final parameters are captured by the request's
	 * getParams, so each request carries the values of the button that opened its dialog.
	 */
	protected void showAmazonDialog(final String redeem_amount, final String redeem_type, final String redeem_desc) {

		// get dialog_redeem_amazon.xml view
		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
		View promptView = layoutInflaterAndroid.inflate(R.layout.dialog_redeem_amazon, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptView);

		// setup a dialog window
		enter_email = (EditText) promptView.findViewById(R.id.enter_email);
		// Not cancelable, so Back and outside taps leave it open; OK dismisses it even when
		// validation fails, so the user must press the button again to retry.
		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// OK BUTTON
						redeem_email = enter_email.getText().toString();
						// Validation runs before the connection check, so an invalid email shows
						// error_valid_withdrawal_email whether or not the device is online.
						if(verifyRegForm()){
							 //check connection
				            if (App.getInstance().isConnected()) {

								// The progress dialog opened here is closed by hidepDialog in both
								// the response and the error listener.
								showpDialog();
								CustomRequest jsonReq = new CustomRequest(Method.POST, "https://rewards.example/api/v1/method/redeem.php", null,
								        new Response.Listener<JSONObject>() {
								            @Override
								            public void onResponse(JSONObject response) {
								                try{
								                	// When error is false, only the code is stored and
								                	// no message appears; the success toast comes from
								                	// the error-true branch with code 309.
								                	if (!response.getBoolean("error")) {

														App.getInstance().setErrorCode(response.getInt("error_code"));
														
														
														} else {
															App.getInstance().setErrorCode(response.getInt("error_code"));
															// Codes other than 307, 308 and 309 match no case,
															// so nothing is shown beyond the progress dialog
															// closing.
															switch (App.getInstance().getErrorCode()) {
																case 307:{
																	// Error not valid request														    
																	Toast.makeText(GooglePlayIndiaRedeemActivity.this, getString(R.string.error_not_valid_request), Toast.LENGTH_LONG).show();
																	break;
																}
																case 308:{
																	// Error insufficient balance
																	Toast.makeText(GooglePlayIndiaRedeemActivity.this, getString(R.string.error_insufficient_balance), Toast.LENGTH_LONG).show();
																	break;
																}
																case 309:{
																	// Success Withdrawal [redeem]														    
																	Toast.makeText(GooglePlayIndiaRedeemActivity.this, getString(R.string.success_withdrawal_msg), Toast.LENGTH_LONG).show();
																	// updatedata runs only for code 309.
																	updatedata();
																	break;
																}
															}//switch
														}
								                   
								                } catch (JSONException e) {
								                    e.printStackTrace();
								                }
								              // Placed after the try/catch so the progress dialog
								              // closes even when error or error_code is missing
								              // and a JSONException is caught.
								              hidepDialog();
								            }
								        }, new Response.ErrorListener() {
								            @Override
								            public void onErrorResponse(VolleyError error) {
								                Log.e("Profile", "Malformed JSON: \"" + error.getMessage() + "\"");
								                // Every failure, timeouts included, is logged and shown to the user, and the
								                // progress dialog closes.
								                Toast.makeText(getApplicationContext(), "Error ! Please try again later.", Toast.LENGTH_LONG).show();
								                hidepDialog();
								            }
								        }) {
											@Override
											protected Map<String, String> getParams() {
												// Volley calls getParams when it encodes the POST
												// body, reading redeem_email at that point; the OK
												// handler sets it before the request is queued.
												Map<String, String> params = new HashMap<>();
										        params.put("clientId",  "1");
										        params.put("uid", Constants.USERID);
										        params.put("username", Constants.USERNAME);
										        params.put("redeem_email", redeem_email);
										        params.put("redeem_amount", redeem_amount);
										        params.put("redeem_type", redeem_type);
										        params.put("deviceId", deviceId);
											    // A null IMEI is sent as an empty string so the map
											    // holds no null value for this key.
											    params.put("deviceImei",  deviceImei == null ? "" : deviceImei);
										        params.put("redeem_desc", redeem_desc);
										        params.put("accessToken", App.getInstance().getAccessToken());
										        return params;
											}
								    };
								    // Adding request to request queue
								    jsonReq.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
								    // The retry policy set above gives a 60-second timeout and
								    // zero retries, so a timed-out redeem goes to the error
								    // listener instead of being sent again.
								    App.getInstance().addToRequestQueue(jsonReq);
								    
				            } else {
								// When offline, no request is built and no progress dialog opens;
								// only the network message is shown.
								Toast.makeText(getApplicationContext(), R.string.msg_network_error, Toast.LENGTH_LONG).show();
				            }
						}else{
							Toast.makeText(GooglePlayIndiaRedeemActivity.this, getString(R.string.error_valid_withdrawal_email), Toast.LENGTH_LONG).show();
						}
					}// on click
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alert = alertDialogBuilder.create();
		// show it
		alert.show();
	}
	
	/**
	 * Reads redeem_email, which the OK handler sets first. An empty string returns false before
	 * Helper.isValidEmail is consulted, and any address that helper rejects also returns false.
	 * Example: "" fails at the length test, while a non-empty string is passed on to the helper.
	 */
	public Boolean verifyRegForm() {
		Helper helper = new Helper();
		if (redeem_email.length() == 0) {
			return false;
		}else if(!helper.isValidEmail(redeem_email)){
			return false;
		}
		return true;
	}
}
