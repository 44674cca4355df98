/*
 * Shows a screen of Amazon gift card redeem options and sends a chosen redeem to the rewards
 * server. onCreate builds the same toolbar and navigation drawer fields the parent activity uses,
 * reads the device identifiers once, and wires each amount button to a balance check against a
 * numeric string resource. A button that passes opens showAmazonDialog, which asks for an email,
 * checks it with verifyRegForm, and posts a Volley form request. The response listener maps server
 * error codes to toasts, and code 309 also calls updatedata. The redeem amount, type and
 * description travel as final arguments into the request's getParams, while the email and device
 * identifiers come from instance fields.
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
 * Extends MainActivity to reuse its drawer, title and progress dialog members, and replaces the
 * layout with the redeem screen before re-initialising them.
 */
@SuppressWarnings({"deprecation"})
public class AmazonRedeemActivity extends MainActivity {

	// Set once in onCreate from the telephony service and sent with every redeem as deviceImei.
	private String deviceImei;
	// Settings.Secure.ANDROID_ID read in onCreate and sent with every redeem as deviceId.
	private String deviceId;
 	long mbalance;
    TextView notice_50_percent;
    LinearLayout Amazon_1;
    Button btn_amazon_1,btn_amazon_2,btn_amazon_5,btn_amazon_10,btn_amazon_25;
    // Points at the email box of the most recently inflated dialog, so the OK handler reads the
    // dialog that is on screen.
    EditText enter_email;
    // Copied from the dialog on OK and read later by getParams when Volley builds the request
    // body, so it must be set before the request is queued.
    private String redeem_email;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or every lookup returns null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amazonredeem);

		// toolbar init
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);

		}

		// making enable actv and home icon
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The drawer toggle swaps between these two titles, and both start as the action bar's
		// current title.
		mTitle = mDrawerTitle = getSupportActionBar().getTitle();
		// Icons are taken by index, so the position of each item below must match its position in
		// the icon array; getResourceId yields -1 when an index is missing.
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		// Ten entries are added in a fixed order, and the parent's SlideMenuClickListener receives
		// the clicked position, so reordering them changes what each row does.
		navDrawerItems = new ArrayList<NavDrawerItem>();
		// loading the sliding menu items
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_home).toString(), navMenuIcons.getResourceId(0, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_offers).toString(),navMenuIcons.getResourceId(1, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_videos).toString(),navMenuIcons.getResourceId(2, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_ouroffers).toString(), navMenuIcons.getResourceId(3, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_redeem).toString(), navMenuIcons.getResourceId(4, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_refer).toString(), navMenuIcons.getResourceId(5, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_youractivity).toString(), navMenuIcons.getResourceId(6, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_support).toString(), navMenuIcons.getResourceId(7, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_Profile).toString(), navMenuIcons.getResourceId(8, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_logout).toString(), navMenuIcons.getResourceId(9, -1)));

		// Recycle the typed array
		navMenuIcons.recycle();

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		mDrawerList.setAdapter(adapter);

		// The same string resource is used for both the open and the close accessibility
		// description.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				toolbar,
				R.string.drawer_stream, R.string.drawer_stream) {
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
		// Without registering the toggle, opening or closing the drawer would not run the title
		// swaps above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Both identifiers are read once here; a null IMEI is sent as an empty one.
        deviceImei = tManager.getDeviceId();
		deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        ImageView drawer_icon = (ImageView) findViewById(R.id.drawer_icon);
        // Gives the custom drawer icon in the layout the same effect as swiping from the left
        // edge.
        drawer_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        mTitleActionBar = (TextView)findViewById(R.id.title);
        mTitleActionBar.setText(getSupportActionBar().getTitle());
        
        mToolBarBalance = (TextView)findViewById(R.id.toolbarBalance);
        // The toolbar shows the balance as it was when the screen was created, until an accepted
        // redeem refreshes it.
        mToolBarBalance.setText(""+App.getInstance().getBalance());
        
        notice_50_percent = (TextView)findViewById(R.id.notice_50_percent);
        // The notice is only made visible when the flag equals 1; any other value leaves the
        // layout's default visibility.
        if(App.getInstance().getEARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM()==1){
        	notice_50_percent.setVisibility(View.VISIBLE);
        }

        mbalance = App.getInstance().getBalance();
        //Redeem 1
        String show_1_redeem = App.getInstance().getRedeem_1_flag();
        Amazon_1 = (LinearLayout) findViewById(R.id.Amazon_1);

        // The null check comes first so that a missing flag keeps the row hidden instead of
        // throwing.
        if(show_1_redeem!=null && show_1_redeem.equals("1")) {
            Amazon_1.setVisibility(View.VISIBLE);
        }

        btn_amazon_1 = (Button) findViewById(R.id.btn_amazon_1);
        btn_amazon_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each button compares the live balance from App with the coin cost parsed from
                // its string resource; for example, with a cost string of "500" and a balance of
                // 450 the toast appears and no dialog opens. Long.valueOf throws
                // NumberFormatException if the resource is not a plain integer.
                if(App.getInstance().getBalance()>=Long.valueOf(getResources().getString(R.string.amazon_1_value))) {
                    showAmazonDialog(getResources().getString(R.string.amazon_1_value),
                            getResources().getString(R.string.amazon_1_type),
                            getResources().getString(R.string.amazon_1_trans_desc));
                }else {
                    Toast.makeText(AmazonRedeemActivity.this,
                            getResources().getString(R.string.need_more_coins),
                            Toast.LENGTH_LONG).show();
                }

            }
        });
        btn_amazon_2 = (Button) findViewById(R.id.btn_amazon_2);
        btn_amazon_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same check and dialog as the first button, using the amazon_2 resources.
                if(App.getInstance().getBalance()>=Long.valueOf(getResources().getString(R.string.amazon_2_value))){
                    showAmazonDialog(getResources().getString(R.string.amazon_2_value),
                            getResources().getString(R.string.amazon_2_type),
                            getResources().getString(R.string.amazon_2_trans_desc));
                }else {
                    Toast.makeText(AmazonRedeemActivity.this,
                            getResources().getString(R.string.need_more_coins),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        btn_amazon_5 = (Button) findViewById(R.id.btn_amazon_5);
        btn_amazon_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same check and dialog, using the amazon_5 resources.
                if(App.getInstance().getBalance()>=Long.valueOf(getResources().getString(R.string.amazon_5_value))){
                    showAmazonDialog(getResources().getString(R.string.amazon_5_value),
                            getResources().getString(R.string.amazon_5_type),
                            getResources().getString(R.string.amazon_5_trans_desc));
                }else {
                    Toast.makeText(AmazonRedeemActivity.this,
                            getResources().getString(R.string.need_more_coins),
                            Toast.LENGTH_LONG).show();
                }

            }
        });
        btn_amazon_10 = (Button) findViewById(R.id.btn_amazon_10);
        btn_amazon_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same check and dialog, using the amazon_10 resources.
                if(App.getInstance().getBalance()>=Long.valueOf(getResources().getString(R.string.amazon_10_value))){
                    showAmazonDialog(getResources().getString(R.string.amazon_10_value),
                            getResources().getString(R.string.amazon_10_type),
                            getResources().getString(R.string.amazon_10_trans_desc));
                }else {
                    Toast.makeText(AmazonRedeemActivity.this,
                            getResources().getString(R.string.need_more_coins),
                            Toast.LENGTH_LONG).show();
                }

            }
        });
        btn_amazon_25 = (Button) findViewById(R.id.btn_amazon_25);
        btn_amazon_25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same check and dialog, using the amazon_25 resources.
                if(App.getInstance().getBalance()>=Long.valueOf(getResources().getString(R.string.amazon_25_value))){
                    showAmazonDialog(getResources().getString(R.string.amazon_25_value),
                            getResources().getString(R.string.amazon_25_type),
                            getResources().getString(R.string.amazon_25_trans_desc));
                }else {
                    Toast.makeText(AmazonRedeemActivity.this,
                            getResources().getString(R.string.need_more_coins),
                            Toast.LENGTH_LONG).show();
                }


            }
        });


    }
	// Inflates a new email prompt on each call and rebinds enter_email to it. The three arguments
	// are captured by the request's getParams, so each dialog posts exactly the amount, type and
	// description of the button that opened it.
	protected void showAmazonDialog(final String redeem_amount, final String redeem_type, final String redeem_desc) {


     	LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.dialog_redeem_amazon, null);
         AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        enter_email = (EditText) promptView.findViewById(R.id.enter_email);

        // setup a dialog window
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                // getText().toString() never returns null, so verifyRegForm can
                                // call length() on the result directly.
                                redeem_email = enter_email.getText().toString();

                                // AlertDialog buttons dismiss the dialog after this handler runs,
                                // so an invalid email closes the prompt and shows a toast, and the
                                // user must tap the amount button again.
                                if(verifyRegForm()){
                                    // When there is no connection, no request is sent and no
                                    // progress dialog is shown.
                                    if (App.getInstance().isConnected()) {
                                        // Every path that follows, success, server error, JSON
                                        // failure or network error, ends in hidepDialog, so the
                                        // progress dialog cannot stay open.
                                        showpDialog();

                                        CustomRequest jsonReq = new CustomRequest(Method.POST,
                                                "https://rewardsite.example/api/v1/method/redeem.php", null, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // A missing "error" key throws JSONException and
                                                    // skips all of the handling below.
                                                    boolean error = response.getBoolean("error");
                                                    if (!error) {
                                                        // When error is false, only the code is stored; no
                                                        // toast is shown and updatedata is not called.
                                                        App.getInstance().setErrorCode(response.getInt("error_code"));
                                                    } else {
                                                        App.getInstance().setErrorCode(response.getInt("error_code"));
                                                        // Only codes 307, 308 and 309 produce a message, and
                                                        // any other code is stored silently.
                                                        switch (App.getInstance().getErrorCode()) {
                                                            case 307:
                                                                Toast.makeText(AmazonRedeemActivity.this, getString(R.string.error_not_valid_request), Toast.LENGTH_LONG).show();
                                                                break;
                                                            case 308:
                                                                Toast.makeText(AmazonRedeemActivity.this, getString(R.string.error_insufficient_balance), Toast.LENGTH_LONG).show();
                                                                break;
                                                            case 309:
                                                                // Code 309 arrives with error true, yet it is the
                                                                // branch that shows the withdrawal success text and
                                                                // calls updatedata.
                                                                Toast.makeText(AmazonRedeemActivity.this, getString(R.string.success_withdrawal_msg), Toast.LENGTH_LONG).show();
                                                                updatedata();
                                                                break;
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    // A JSON failure is only printed to the stack trace;
                                                    // the user sees no toast.
                                                    e.printStackTrace();
                                                }
                                                // Placed after the try/catch so the progress dialog
                                                // closes even when parsing fails.
                                                hidepDialog();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // error
                                                Log.e("Profile", "Malformed JSON: \"" + error.getMessage() + "\"");
                                                // Every failure, timeouts included, is logged and shown to the user, and the
                                                // progress dialog closes.
                                                Toast.makeText(getApplicationContext(), "Error ! Please try again later.", Toast.LENGTH_LONG).show();
                                                hidepDialog();
                                            }
                                        }) {
                                            /**
                                             * Form parameters of the redeem request
                                             */
                                            @Override
                                            protected Map<String, String> getParams() {
                                                // Sent as a form body; redeem_email is read from the
                                                // field when this runs, and accessToken comes from
                                                // App at that moment rather than when the dialog
                                                // opened.
                                                Map<String, String> params = new HashMap<String, String>();
                                                // Sent as the fixed string "1" on every request.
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
                                        //making request 60 sec timeout, no retries
                                        jsonReq.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                        // Volley delivers the response on the main thread, so the
                                        // listeners above can show toasts and touch views
                                        // directly.
                                        App.getInstance().addToRequestQueue(jsonReq);
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.msg_network_error, Toast.LENGTH_LONG).show();
                                    }
                                }else{
                                    // Covers both an empty entry and one that Helper rejects, with
                                    // the same message.
                                    Toast.makeText(AmazonRedeemActivity.this, getString(R.string.error_valid_withdrawal_email), Toast.LENGTH_LONG).show();
                                }

                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Only closes the dialog; no request is sent and no fields other
                                // than enter_email have changed.
                                dialog.cancel();
                            }
                        });

         // create must come before show; the builder itself is not shown.
         AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }
    // Reads the redeem_email field rather than taking an argument, so the caller must copy the
    // dialog text into it first. Whitespace is not trimmed, so a single space passes the length
    // check and is left to Helper.isValidEmail.
    public Boolean verifyRegForm(){
        Helper mHelper = new Helper();

        // The empty case returns before Helper is consulted.
        if(redeem_email.length() == 0){
            return false;
        }else if(!mHelper.isValidEmail(redeem_email)){
            return false;
        }
        return true;
    }
}
