/*
 * Shows the Flipkart redeem screen: it builds the same navigation drawer and toolbar as the other
 * screens, then wires five amount buttons that each compare the stored coin balance with an amount
 * taken from string resources. When the balance is enough, showAmazonDialog asks for an e-mail,
 * verifyRegForm checks it, and a Volley POST sends the amount, type, description, user and device
 * identifiers to the redeem endpoint. The response's error_code is saved on the App singleton and
 * mapped to a toast, and code 309 also calls updatedata. deviceId and deviceImei are read once in
 * onCreate and reused by every request this screen sends.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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

public class FlipkartRedeemActivity extends MainActivity {
	long mbalance ;
	Button btn_flipkart_1,btn_flipkart_2,btn_flipkart_10,btn_flipkart_5,btn_flipkart_25;
	LinearLayout Flipkart_1;
	EditText enter_email ;
	/**
	 * Filled from the dialog's text box when OK is pressed, then read both by verifyRegForm and by
	 * getParams when Volley builds the request body.
	 */
	private String redeem_email;
	TextView notice_50_percent;
	/**
	 * Android ID from Settings.Secure, read once in onCreate and posted as deviceId with each
	 * redeem request.
	 */
	private String deviceId;
	private String deviceImei;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flipkartredeem);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Both titles get the same starting value, so the drawer callbacks below set the same
		// title whether the drawer opens or closes.
		mTitle = mDrawerTitle=getSupportActionBar().getTitle();
		// load slide menu items
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		navDrawerItems = new ArrayList<NavDrawerItem>();


		// Entries are added in the order of the icon array, so entry i uses icon index i (0 to 9);
		// getResourceId returns -1 when the array has no such index.
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_home).toString(), navMenuIcons
				.getResourceId(0, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_offers).toString(), navMenuIcons
				.getResourceId(1, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_videos).toString(), navMenuIcons
				.getResourceId(2, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_ouroffers).toString(), navMenuIcons
				.getResourceId(3, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_redeem).toString(), navMenuIcons
				.getResourceId(4, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_refer).toString(), navMenuIcons
				.getResourceId(5, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_youractivity).toString(), navMenuIcons
				.getResourceId(6, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_support).toString(), navMenuIcons
				.getResourceId(7, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_Profile).toString(), navMenuIcons
				.getResourceId(8, -1)));

		// The recycle call below must stay after this last getResourceId read, because a recycled
		// TypedArray may not be used again.
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_logout).toString(), navMenuIcons
				.getResourceId(9, -1)));



		// Recycle the typed array
		navMenuIcons.recycle();

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		mDrawerList.setAdapter(adapter);

		// Tied to the toolbar so its home icon toggles the drawer; invalidateOptionsMenu in each
		// callback makes the framework rebuild the options menu for the new drawer state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,toolbar,
				R.string.drawer_stream, R.string.drawer_stream){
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
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the phone-state permission and can return null, for
        // example on devices without telephony; the deviceImei parameter is then empty.
        deviceImei = tm.getDeviceId();
        
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		// The custom drawer icon opens the drawer from the left edge, alongside the toggle
		// registered above.
		ImageView drawer_icon = (ImageView)findViewById(R.id.drawer_icon); 
		drawer_icon.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}


		});
		
		mTitleActionBar =(TextView)findViewById(R.id.title);
		mTitleActionBar.setText(getSupportActionBar().getTitle());
		
		mToolBarBalance  =(TextView)findViewById(R.id.toolbarBalance);
		// Set once here from App's stored value; the empty-string concatenation turns the long
		// balance into text.
		mToolBarBalance.setText(""+App.getInstance().getBalance());
		
		notice_50_percent = (TextView) findViewById(R.id.notice_50_percent);
		// The notice is shown only when the App flag equals 1; any other value leaves it at its
		// layout's visibility.
		if(App.getInstance().getEARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM() == 1)
		{
			notice_50_percent.setVisibility(View.VISIBLE);
		}
		
		mbalance = App.getInstance().getBalance();
		
		
		String show_1_redeem = App.getInstance().getRedeem_1_flag();
		
		Flipkart_1 = (LinearLayout) findViewById(R.id.Flipkart_1);
		// The null check comes before equals, and only the exact string "1" reveals the row.
		if(show_1_redeem != null && show_1_redeem.equals("1")){
			Flipkart_1.setVisibility(View.VISIBLE);
		}
		
		btn_flipkart_1 = (Button) findViewById(R.id.btn_flipkart_1);
		btn_flipkart_1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				
				// Amounts live in string resources and are parsed with Long.valueOf on each click,
				// so each *_value string must be a plain integer. Example: a balance of 800
				// against "1000" fails and shows the need-more-coins toast; a balance of 1000
				// passes because the test is >=.
				if(App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.flipkart_1_value))) {
					showAmazonDialog(getResources().getString(R.string.flipkart_1_value),getResources().getString(R.string.flipkart_1_type),getResources().getString(R.string.flipkart_1_trans_desc));
				}else{
					Toast.makeText(FlipkartRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// The remaining buttons repeat the first one, differing only in which value, type and
		// description resources they pass.
		btn_flipkart_2 = (Button) findViewById(R.id.btn_flipkart_2);
		btn_flipkart_2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				
				if(App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.flipkart_2_value))) {
					showAmazonDialog(getResources().getString(R.string.flipkart_2_value),getResources().getString(R.string.flipkart_2_type),getResources().getString(R.string.flipkart_2_trans_desc));
				}else{
					Toast.makeText(FlipkartRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		btn_flipkart_5 = (Button) findViewById(R.id.btn_flipkart_5);
		btn_flipkart_5.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				
				if(App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.flipkart_5_value))) {
					showAmazonDialog(getResources().getString(R.string.flipkart_5_value),getResources().getString(R.string.flipkart_5_type),getResources().getString(R.string.flipkart_5_trans_desc));
				}else{
					Toast.makeText(FlipkartRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		btn_flipkart_10 = (Button) findViewById(R.id.btn_flipkart_10);
		btn_flipkart_10.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				
				if(App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.flipkart_10_value))) {
					showAmazonDialog(getResources().getString(R.string.flipkart_10_value),getResources().getString(R.string.flipkart_10_type),getResources().getString(R.string.flipkart_10_trans_desc));
				}else{
					Toast.makeText(FlipkartRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		btn_flipkart_25 = (Button) findViewById(R.id.btn_flipkart_25);
		btn_flipkart_25.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				
				if(App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.flipkart_25_value))) {
					showAmazonDialog(getResources().getString(R.string.flipkart_25_value),getResources().getString(R.string.flipkart_25_type),getResources().getString(R.string.flipkart_25_trans_desc));
				}else{
					Toast.makeText(FlipkartRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}//end of onCreate method


	//asks for the redeem e-mail and sends the redeem request
	protected void showAmazonDialog(final String redeem_amount, final String redeem_type, final String redeem_desc) {
		// A new layout and EditText are inflated on each call and enter_email is rebound to the
		// newest one; the three arguments are final so the request's getParams can still send them
		// after this method returns.
		LayoutInflater li = LayoutInflater.from(this);
		View promptView = li.inflate(R.layout.dialog_redeem_amazon, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptView);

		enter_email = (EditText) promptView.findViewById(R.id.enter_email);


		// set dialog message
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			// Validation, connectivity and sending all happen on OK; because the builder sets
			// cancelable to false, back or an outside tap does not close the dialog, leaving OK
			// and Cancel.
			public void onClick(DialogInterface dialog,int id) {
				redeem_email = enter_email.getText().toString();

				// An empty or invalid address shows the withdrawal e-mail error and sends nothing.
				if(verifyRegForm())
				{
					// Without a connection only the network error toast appears and no progress
					// dialog is opened.
					if(App.getInstance().isConnected()){


						// Opened before queuing; the response and error listeners both call
						// hidepDialog, so each completed request closes it.
						showpDialog();

						CustomRequest jsonReq = new CustomRequest(Request.Method.POST,"https://redeem-api.example/api/v1/method/redeem.php",null,
								new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response)
							{
								try {

									// When error is false only the code is stored and no message
									// appears; every toast on success or failure, acceptance (309)
									// included, comes from the error-true branch below.
									if (!response.getBoolean("error")) {
										App.getInstance().setErrorCode(response.getInt("error_code"));

										
									} else {

										App.getInstance().setErrorCode(response.getInt("error_code"));

										// Codes other than 307, 308 and 309 match no case and show
										// nothing to the user.
										switch (App.getInstance().getErrorCode())
										{
										case 307: //Invalid Request

											Toast.makeText(FlipkartRedeemActivity.this,
													getString(R.string.error_not_valid_request),
													Toast.LENGTH_LONG).show();

											break;
										case 308: // Insufficient Balance

											Toast.makeText(FlipkartRedeemActivity.this,
													getString(R.string.error_insufficient_balance),
													Toast.LENGTH_LONG).show();

											break;
										case 309: // Redeem accepted

											Toast.makeText(FlipkartRedeemActivity.this,
													getString(R.string.success_withdrawal_msg),
													Toast.LENGTH_LONG).show();

											// Reached only for code 309, after the success toast.
											updatedata();

											break;


										}


									}

								} catch (JSONException e) {
									// A missing or mistyped error or error_code field lands here;
									// execution still continues to hidepDialog after the catch.
									e.printStackTrace();
				 
								}
				 
								hidepDialog();
							}
				 
						},
				 
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e("Profile", "Malformed JSON: \"" + error.getMessage() + "\"");  
								// Every failure, timeouts included, is logged and shown to the user, and the
								// progress dialog closes.
								Toast.makeText(getApplicationContext(), "Error ! Please try again later.", Toast.LENGTH_LONG).show();
								hidepDialog();
							}
						}){

							//adding parameters to send

							@Override
							protected Map<String, String> getParams() {
								// Volley calls this when the request is sent, so redeem_email is
								// read from the field at that moment; clientId is always "1", and
								// uid and username come from Constants.
								Map<String, String> params = new HashMap<String, String>();
								params.put("clientId", "1");
								params.put("uid", Constants.USERID);
								params.put("username", Constants.USERNAME);
								params.put("redeem_email", redeem_email);
								params.put("redeem_amount", redeem_amount);
								params.put("redeem_type", redeem_type);
								params.put("deviceId", deviceId);
								params.put("deviceImei", deviceImei == null ? "" : deviceImei);
								params.put("redeem_desc", redeem_desc);
								params.put("accessToken", App.getInstance().getAccessToken());
								return params;
							}

						};


						// Volley waits up to 60000 ms and makes no retries (0), so a slow server
						// produces a single timeout reported through the error listener.
						jsonReq.setRetryPolicy(new DefaultRetryPolicy(60000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); //set retry policy

						// Adding request to request queue
						App.getInstance().addToRequestQueue(jsonReq);




					}else{
						Toast.makeText(getApplicationContext(), R.string.msg_network_error, Toast.LENGTH_LONG).show();
					}

				}else{

					Toast.makeText(FlipkartRedeemActivity.this,
							getString(R.string.error_valid_withdrawal_email),
							Toast.LENGTH_LONG).show();

				}




			}
		})
		.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				// Cancel closes the dialog without sending anything.
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alert = alertDialogBuilder.create();

		// show it
		alert.show();
	}

	//======================================= Method for Check Email Validation =================================================//
	public Boolean verifyRegForm(){

		// An empty string returns false before Helper.isValidEmail is consulted, and both failures
		// give the same result, so the caller shows one message for either; as set by the OK
		// handler the text is never null.
		Helper helper = new Helper();


		if(redeem_email.length() == 0){
			return false;

		}else if(!helper.isValidEmail(redeem_email)){
			return false;

		}


		return true;




	}//end of verifyRegForm method
	
	
	

}//end of FlipkartRedeemActivity class
