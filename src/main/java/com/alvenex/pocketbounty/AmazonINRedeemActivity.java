/*
 * Shows a redeem screen for Amazon India cards. It builds the shared navigation drawer, shows the
 * stored coin balance, and wires five buttons to fixed card tiers read from string resources. A
 * tier button checks the live balance against that tier's value and, if there is enough, opens an
 * email dialog. Confirming the dialog validates the address through verifyRegForm and POSTs a
 * redeem request through Volley with user, device and token fields. The server's error code is
 * stored on App and, for three known codes, shown as a toast, while showpDialog and hidepDialog
 * bracket each request.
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

/**
 * Extends MainActivity, whose fields (toolbar, mDrawerLayout, mDrawerList, adapter, the titles)
 * and methods (showpDialog, hidepDialog, updatedata) are used here without being declared in this
 * class.
 */
public class AmazonINRedeemActivity extends MainActivity {

    /**
     * Row for the smallest tier, shown only under the redeem-1 flag rule in onCreate.
     */
    LinearLayout AmazonIN_1;
    Button btn_amazonIN_1,btn_amazonIN_2,btn_amazonIN_5,btn_amazonIN_10,btn_amazonIN_25;
    /**
     * Points at the email field of the most recently built dialog; showAmazonDialog reassigns it
     * each time, and the OK handler reads through this field rather than through a local.
     */
    EditText enter_email;
    /**
     * Copied from the dialog on OK before validation, then read by verifyRegForm and later by
     * getParams when Volley builds the request body.
     */
    private String redeem_email;
    /**
     * Both identifiers are read once in onCreate and sent with every redeem request; a null
     * deviceImei is turned into an empty string by getParams.
     */
    private String deviceId;
    private String deviceImei;

    /**
     * Balance snapshot taken in onCreate; the tier buttons do not compare against it and instead
     * re-read App's balance on each click.
     */
    long mbalance;

    /**
     * Made visible only when App's 50-percent notice flag equals 1; any other value leaves the
     * visibility set in the layout.
     */
    TextView notice_50_percent;

    /**
     * Sets the layout first because every findViewById below depends on it, then builds the
     * drawer, reads device identifiers, shows the balance and attaches the tier handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_amazonindiaredeem);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        //for xml without toolbar resource
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Both titles get the same value, so opening or closing the drawer sets the same title
        // text.
        mTitle = mDrawerTitle = getSupportActionBar().getTitle();

        // load slide menu items
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);


        // The ten entries are built in order and take icon indices 0 to 9 from the typed array,
        // where getResourceId returns -1 for an index with no resource. The array is recycled only
        // after the last read, since a recycled TypedArray can no longer be read.
        navDrawerItems = new ArrayList<NavDrawerItem>();

        // adding nav drawer items to array

        // Home
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_home).toString(), navMenuIcons.getResourceId(0, -1)));
        // Offers
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_offers).toString(), navMenuIcons.getResourceId(1, -1)));
        // Videos
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_videos).toString(), navMenuIcons.getResourceId(2, -1)));

        //  Our Offers
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_ouroffers).toString(), navMenuIcons.getResourceId(3, -1)));
        // Redeem
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_redeem).toString(), navMenuIcons.getResourceId(4, -1)));
        // Refer
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_refer).toString(), navMenuIcons.getResourceId(5, -1)));
        // Your Activity
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_youractivity).toString(), navMenuIcons.getResourceId(6, -1)));
        // Support
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_support).toString(), navMenuIcons.getResourceId(7, -1)));
        // Profile
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_Profile).toString(), navMenuIcons.getResourceId(8, -1)));
        // Logout
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_logout).toString(), navMenuIcons.getResourceId(9, -1)));

        // Recycle the typed array
        navMenuIcons.recycle();

        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        // setting the nav drawer list adapter
        adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        mDrawerList.setAdapter(adapter);

        // The same string serves as both the open and close description; each override swaps the
        // action bar title and calls invalidateOptionsMenu so the menu is rebuilt for the new
        // drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_stream, R.string.drawer_stream){
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
                // triggers onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                // triggers onPrepareOptionsMenu()
                invalidateOptionsMenu();
            }
        };
        // Registering the toggle as the drawer listener is what makes the overrides above run on
        // open and close.
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        // The telephony id can be null on some devices or without phone permission. The redeem
        // request then sends an empty one.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        deviceImei = telephonyManager.getDeviceId();
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        ImageView drawer_icon = (ImageView) findViewById(R.id.drawer_icon);

        // The custom icon opens the drawer from the left edge, alongside the toggle.
        drawer_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.LEFT);

            }
        });

        mTitleActionBar = (TextView) findViewById(R.id.title);
        // Copies the action bar's title into the custom title view, read after setSupportActionBar
        // so it reflects the installed bar.
        mTitleActionBar.setText(getSupportActionBar().getTitle());
        //get balance
        mToolBarBalance = (TextView) findViewById(R.id.toolbarBalance);
        // Concatenating with an empty string turns the long balance into its decimal text.
        mToolBarBalance.setText(App.getInstance().getBalance()+"");

        notice_50_percent = (TextView) findViewById(R.id.notice_50_percent);
        if(App.getInstance().getEARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM() ==1){
            notice_50_percent.setVisibility(View.VISIBLE);
        }

        mbalance = App.getInstance().getBalance();

        String show_1_redeem = App.getInstance().getRedeem_1_flag();

        AmazonIN_1 = (LinearLayout) findViewById(R.id.AmazonIN_1);

        // The null check comes first because equals is called on the flag itself; null or any
        // value other than "1" leaves the row as laid out.
        if (show_1_redeem != null) {
            if (show_1_redeem.equals("1")) {
                AmazonIN_1.setVisibility(View.VISIBLE);
            }
        }

        // The five tier handlers share one pattern and differ only in which value, type and
        // description resources they pass to showAmazonDialog.
        btn_amazonIN_1 = (Button) findViewById(R.id.btn_amazonIN_1);
        btn_amazonIN_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads App's current balance at click time and parses the tier value with
                // Long.valueOf, so the value resource must be a plain integer or the click throws
                // NumberFormatException. Example: balance 450 and value "500" gives 450 >= 500
                // false, so only the need-more-coins toast shows.
                if (App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.amazonIN_1_value))){
                    showAmazonDialog(getResources().getString(R.string.amazonIN_1_value), getResources().getString(R.string.amazonIN_1_type), getResources().getString(R.string.amazonIN_1_trans_desc));
                }else {
                    Toast.makeText(AmazonINRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
                }
            }
        });

        btn_amazonIN_2 = (Button) findViewById(R.id.btn_amazonIN_2);
        btn_amazonIN_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.amazonIN_2_value))){
                    showAmazonDialog(getResources().getString(R.string.amazonIN_2_value), getResources().getString(R.string.amazonIN_2_type), getResources().getString(R.string.amazonIN_2_trans_desc));
                }else {
                    Toast.makeText(AmazonINRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();

                }
            }
        });


        btn_amazonIN_5 = (Button) findViewById(R.id.btn_amazonIN_5);
        btn_amazonIN_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.amazonIN_5_value))){
                    showAmazonDialog(getResources().getString(R.string.amazonIN_5_value), getResources().getString(R.string.amazonIN_5_type), getResources().getString(R.string.amazonIN_5_trans_desc));
                }else {
                    Toast.makeText(AmazonINRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();

                }
            }
        });

        btn_amazonIN_10 = (Button) findViewById(R.id.btn_amazonIN_10);
        btn_amazonIN_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.amazonIN_10_value))){
                    showAmazonDialog(getResources().getString(R.string.amazonIN_10_value), getResources().getString(R.string.amazonIN_10_type), getResources().getString(R.string.amazonIN_10_trans_desc));
                }else {
                    Toast.makeText(AmazonINRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();

                }
            }
        });

        btn_amazonIN_25 = (Button) findViewById(R.id.btn_amazonIN_25);
        btn_amazonIN_25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.amazonIN_25_value))){
                    showAmazonDialog(getResources().getString(R.string.amazonIN_25_value), getResources().getString(R.string.amazonIN_25_type), getResources().getString(R.string.amazonIN_25_trans_desc));
                }else {
                    Toast.makeText(AmazonINRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Builds a non-cancelable dialog holding the email field; the three tier strings are final so
     * getParams can still send them after the click handler returns. Nothing is sent until OK
     * passes validation and the connection check.
     */
    protected void showAmazonDialog( final String redeem_amount,final String redeem_type,final String redeem_desc) {


        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.dialog_redeem_amazon, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        // set dialog layout to alertdialog builder
        alertDialogBuilder.setView(promptView);


        // Assigned before the dialog is shown so the OK handler, which runs later, reads the field
        // belonging to this dialog.
        enter_email = (EditText) promptView.findViewById(R.id.enter_email);

        // setup a dialog window
        alertDialogBuilder.setCancelable(false)

                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // Order matters: the email must be copied into redeem_email before
                            // verifyRegForm runs, because it reads that field rather than taking
                            // an argument.
                            public void onClick(DialogInterface dialog, int id) {
                                // get user input

                                redeem_email = enter_email.getText().toString();

                                // A failed check shows the invalid-email toast below and queues
                                // nothing; the positive button still closes the dialog, so the
                                // user must pick the tier again.
                                if(verifyRegForm()){


                                    // check for network connection
                                    if (App.getInstance().isConnected()) {

                                        // The progress dialog opens only when a request is
                                        // actually queued, and each listener below calls
                                        // hidepDialog, so every path that shows it also hides it.
                                        showpDialog();
                                        CustomRequest jsonReq = new CustomRequest(Request.Method.POST,
                                                "https://redeem-api.example/api/v1/method/redeem.php", null,
                                                new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        //success listener
                                                        try {


                                                            // Both branches store the server's error code on App
                                                            // first, so a missing error_code key throws
                                                            // JSONException and skips the rest. The switch runs
                                                            // only when error is true; with error false nothing
                                                            // is shown to the user.
                                                            if (!response.getBoolean("error")) {
                                                                App.getInstance().setErrorCode(response.getInt("error_code"));

                                                            } else {

                                                                App.getInstance().setErrorCode(response.getInt("error_code"));
                                                                // Codes 307, 308 and 309 each map to a toast from
                                                                // the matching string resource, and 309 alone also
                                                                // calls updatedata; any other code is stored without
                                                                // feedback.
                                                                switch (App.getInstance().getErrorCode()) {

                                                                    case 307:
                                                                        Toast.makeText(AmazonINRedeemActivity.this, getString(R.string.error_not_valid_request), Toast.LENGTH_LONG).show();
                                                                        break;
                                                                    case 308:
                                                                        Toast.makeText(AmazonINRedeemActivity.this, getString(R.string.error_insufficient_balance), Toast.LENGTH_LONG).show();
                                                                        break;
                                                                    case 309:
                                                                        Toast.makeText(AmazonINRedeemActivity.this, getString(R.string.success_withdrawal_msg), Toast.LENGTH_LONG).show();
                                                                        updatedata();
                                                                        break;

                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // Placed after the try/catch so the progress dialog
                                                        // closes even when reading the response throws
                                                        // JSONException.
                                                        hidepDialog();

                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {

                                                        // Every failure, timeouts included, is logged and shown to the user, and the
                                                        // progress dialog closes.
                                                        Log.e("Profile", "Malformed JSON: \"" + error.getMessage() + "\"");
                                                        Toast.makeText(getApplicationContext(), "Error ! Please try again later.", Toast.LENGTH_LONG).show();
                                                        hidepDialog();
                                                    }
                                                }) {
                                            // Volley calls this while building the POST body, so
                                            // redeem_email is read at that moment, while amount,
                                            // type and description come from the values captured
                                            // by showAmazonDialog.
                                            @Override
                                            protected Map<String, String> getParams() {

                                                Map<String, String> params = new HashMap<String, String>();
                                                // The client id is a fixed literal; user id and
                                                // username come from Constants and the access token
                                                // from App, all read at send time.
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

                                        // Adding request to request queue
                                        jsonReq.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                        // With the retry policy set just above, Volley waits up to
                                        // 60000 ms and makes zero retries, so each redeem POST is
                                        // sent once; the backoff multiplier has no effect when
                                        // there are no retries.
                                        App.getInstance().addToRequestQueue(jsonReq);

                                    } else {
                                        // When offline only a toast appears; no progress dialog
                                        // was opened on this path, so none needs closing.
                                        Toast.makeText(getApplicationContext(), R.string.msg_network_error, Toast.LENGTH_LONG).show();
                                    }
                                }else {
                                    Toast.makeText(AmazonINRedeemActivity.this, getString(R.string.error_valid_withdrawal_email), Toast.LENGTH_LONG).show();
                                }

                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog; nothing has been sent at that point.
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        // create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Returns true only for a non-empty address that Helper.isValidEmail accepts; redeem_email is
     * not null here because it comes from toString on the field's text.
     */
    public Boolean verifyRegForm() {
        Helper helper = new Helper();
        Boolean data;
        // The length test runs first, so an empty entry fails without calling the helper.
        if (redeem_email.length() == 0) {
            data = false;
        } else if (!helper.isValidEmail(redeem_email)) {
            data = false;
        } else {
            data = true;
        }
        return data;
    }

}
