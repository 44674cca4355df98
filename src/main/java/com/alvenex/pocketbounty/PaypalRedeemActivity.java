/*
 * Shows the PayPal redemption screen and sends a withdrawal request for the tier the user picks.
 * onCreate builds the navigation drawer and toolbar, reads the device identifiers, shows the
 * app-wide balance and wires five tier buttons. Each button compares the current balance with its
 * tier's coin value from string resources before calling showPaypalDialog; if the balance is too
 * low, a toast appears instead. The dialog's OK handler copies the typed email into redeem_email,
 * checks it with verifyRegForm, then queues a Volley POST whose getParams reads that field, the
 * device ids and the tier strings. The server's error_code is stored on App, and codes 307, 308
 * and 309 each show their own message.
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
 * Extends MainActivity, so the drawer fields it assigns (toolbar, mDrawerLayout, mDrawerList,
 * adapter, mDrawerToggle, titles) and the showpDialog/hidepDialog calls come from that parent.
 */
public class PaypalRedeemActivity extends MainActivity {
    /**
     * Reassigned each time a dialog is inflated, so the OK handler always reads the EditText of
     * the dialog currently shown.
     */
    EditText enter_email;
    /**
     * Written by the OK handler just before validation and read again later when Volley builds the
     * request body in getParams.
     */
    private String redeem_email;
    /**
     * May stay null when the telephony service reports no id; getParams substitutes an empty
     * string for null.
     */
    private String deviceImei;
    private String deviceId;
    LinearLayout Paypal_1;
    Button btn_paypal_1;
    Button btn_paypal_2;
    Button btn_paypal_5;
    Button btn_paypal_10;
    Button btn_paypal_25;
    TextView notice_50_percent;
    /**
     * Snapshot of the balance taken once in onCreate; the tier buttons read App's balance afresh
     * at each click instead.
     */
    long mbalance;
    /**
     * Builds the drawer first, then the device ids, then the balance views and tier buttons; the
     * buttons rely on showPaypalDialog and App's live balance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paypalredeem);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // getSupportActionBar() is dereferenced here without a null check, so this needs the
        // support action bar set just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Both titles start as the same action-bar title, so opening and closing the drawer set
        // identical text unless one is changed later.
        mTitle = mDrawerTitle = getSupportActionBar().getTitle();
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        navDrawerItems = new ArrayList<NavDrawerItem>();

// adding nav drawer items to array
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_home).toString(), navMenuIcons.getResourceId(0, -1)));
        // Item i takes icon index i from nav_drawer_icons, so the list order must match the icon
        // array order; -1 is the default when an entry holds no resource id.
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_offers).toString(), navMenuIcons.getResourceId(1, -1)));
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_videos).toString(), navMenuIcons.getResourceId(2, -1)));
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_ouroffers).toString(), navMenuIcons.getResourceId(3, -1)));
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_redeem).toString(), navMenuIcons.getResourceId(4, -1)));
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_refer).toString(), navMenuIcons.getResourceId(5, -1)));
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_youractivity).toString(), navMenuIcons.getResourceId(6, -1)));
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_support).toString(), navMenuIcons.getResourceId(7, -1)));
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_Profile).toString(), navMenuIcons.getResourceId(8, -1)));
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_logout).toString(), navMenuIcons.getResourceId(9, -1)));
        // Recycle the typed array
        navMenuIcons.recycle();

        // The item click handling is MainActivity's listener, so this screen shares the parent's
        // drawer navigation.
        mDrawerList.setOnItemClickListener(new MainActivity.SlideMenuClickListener());
        // setting the nav drawer list adapter
        adapter = new NavDrawerListAdapter(getApplicationContext(),navDrawerItems);
        mDrawerList.setAdapter(adapter);

        // The same string resource is used for both the open and close accessibility descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                toolbar, /* toolbar */
                R.string.drawer_stream, /* "open drawer" description */
                R.string.drawer_stream /* "close drawer" description */
        )
        {
            public void onDrawerClosed(View view) {

                getSupportActionBar().setTitle(
                        mTitle);
                // Asks the system to rebuild the options menu so it reflects the drawer state.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {

                getSupportActionBar().setTitle(
                        mDrawerTitle);
                invalidateOptionsMenu();
            }
        };
        // Registering the toggle is what makes the onDrawerOpened and onDrawerClosed overrides
        // above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Read once here and kept in a field, so every request from this screen sends the same
        // value.
        deviceImei = tm.getDeviceId();
        // ANDROID_ID from the secure settings provider; unlike deviceImei it is sent as-is, with
        // no null substitution.
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        ImageView drawer_icon = (ImageView)findViewById(R.id.drawer_icon);
        drawer_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Gravity.LEFT opens the drawer attached to the left edge of mDrawerLayout.
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        mTitleActionBar =(TextView)findViewById(R.id.title); // Our textview in toolbar
        mTitleActionBar.setText(getSupportActionBar().getTitle());
        mToolBarBalance =(TextView)findViewById(R.id.toolbarBalance); // Our textview in toolbar
        // String concatenation turns the long balance into text, e.g. 1500 becomes "1500".
        mToolBarBalance.setText(""+App.getInstance().getBalance());

        notice_50_percent =(TextView)findViewById(R.id.notice_50_percent);
        // The notice is made visible only when the flag is exactly 1; any other value leaves the
        // layout's own visibility.
        if(App.getInstance().getEARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM() == 1){
            notice_50_percent.setVisibility(View.VISIBLE);
        }

         mbalance = App.getInstance().getBalance();

         String show_1_redeem = App.getInstance().getRedeem_1_flag();

          Paypal_1 = (LinearLayout) findViewById(R.id.Paypal_1);
         // The null check comes before equals, and only the exact string "1" reveals the first
         // PayPal row.
         if(show_1_redeem != null && show_1_redeem.equals("1")){
             Paypal_1.setVisibility(View.VISIBLE);
         }
         btn_paypal_1 =(Button) findViewById(R.id.btn_paypal_1);
         btn_paypal_1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Re-reads the balance at click time. With a balance of 1500 and paypal_1_value
                // "1000", 1500 >= 1000 opens the dialog, while 900 shows need_more_coins. A
                // resource that isn't a decimal long makes Long.valueOf throw
                // NumberFormatException.
                if(App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.paypal_1_value))) {
                    // Passes the tier's value, type and description strings, which later become
                    // redeem_amount, redeem_type and redeem_desc in the POST.
                    showPaypalDialog(getResources().getString(R.string.paypal_1_value), getResources().getString(R.string.paypal_1_type), getResources().getString(R.string.paypal_1_trans_desc));
                }else{
                    Toast.makeText(PaypalRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
                }
            }
        });
        btn_paypal_2 =(Button) findViewById(R.id.btn_paypal_2);
        btn_paypal_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same balance check as tier 1, against paypal_2_value.
                if(App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.paypal_2_value))) {
                    showPaypalDialog(getResources().getString(R.string.paypal_2_value), getResources().getString(R.string.paypal_2_type), getResources().getString(R.string.paypal_2_trans_desc));
             }else{
                Toast.makeText(PaypalRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
        }
            }
        });

        btn_paypal_5 =(Button) findViewById(R.id.btn_paypal_5);
        btn_paypal_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same balance check, against paypal_5_value.
                if(App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.paypal_5_value))) {
                    showPaypalDialog(getResources().getString(R.string.paypal_5_value), getResources().getString(R.string.paypal_5_type), getResources().getString(R.string.paypal_5_trans_desc));
                }else{
                    Toast.makeText(PaypalRedeemActivity.this, getResources().getString(R.string.need_more_coins), Toast.LENGTH_LONG).show();
                }
            }
        });
        btn_paypal_10 =(Button) findViewById(R.id.btn_paypal_10);
        btn_paypal_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same balance check, against paypal_10_value.
                if(App.getInstance().getBalance() >= Long.valueOf(getResources().getString(R.string.paypal_10_value)))
                {
                    showPaypalDialog(getResources().getString(R.string.paypal_10_value), getResources().getString(R.string.paypal_10_type), getResources().getString(R.string.paypal_10_trans_desc));
                }else {
                    Toast.makeText(PaypalRedeemActivity.this, getResources().getString(R.string.need_more_coins) , Toast.LENGTH_LONG).show();
                }
            }
        });
        btn_paypal_25 =(Button) findViewById(R.id.btn_paypal_25);
        btn_paypal_25.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same balance check, against paypal_25_value.
                if(App.getInstance().getBalance()>= Long.valueOf(getResources().getString(R.string.paypal_25_value))  ) {
                showPaypalDialog(getResources().getString(R.string.paypal_25_value), getResources().getString(R.string.paypal_25_type), getResources().getString(R.string.paypal_25_trans_desc));
                } else{ Toast.makeText(PaypalRedeemActivity.this,getResources().getString(R.string.need_more_coins),Toast.LENGTH_LONG).show();
            }
            }
        });

    }
    /**
     * Create and display a paypal withdrawal dialog box.
     */
    protected void showPaypalDialog(final String redeem_amount, final String redeem_type, final String redeem_desc)
    {
        // Inflates dialog_redeem_paypal with no parent, because AlertDialog.Builder.setView
        // attaches the view itself.
        LayoutInflater li = LayoutInflater.from(this);


        View promptView = li.inflate(R.layout.dialog_redeem_paypal, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setView(promptView);

        // Stored in the field rather than a local so the OK listener created below can read it
        // when pressed.
        enter_email = (EditText) promptView.findViewById(R.id.enter_email);


        // setup a dialog window
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // AlertDialog closes itself after this handler returns, so a failed
                            // validation closes the dialog too and the user must press the tier
                            // button again.
                            public void onClick(DialogInterface dialog,int id) {
                                redeem_email = enter_email.getText().toString();

                                // Validation runs before the connectivity check, so an invalid
                                // email shows error_valid_withdrawal_email even when offline.
                                if(verifyRegForm()){
                                    if (App.getInstance().isConnected()) {
                                        // Paired with hidepDialog, which runs at the end of both
                                        // the success and error listeners.
                                        showpDialog();
                                        CustomRequest jsonReq = new CustomRequest(Request.Method.POST, "https://rewards.example/api/v1/method/redeem.php", null,
                                                new Response.Listener<JSONObject>() {

                                                    @Override
                                                    public void onResponse(JSONObject response) {

                                                        try {
                                                            // getBoolean throws JSONException when "error" is
                                                            // missing. The catch below only prints it, and
                                                            // hidepDialog still runs after the try.
                                                            if (!response.getBoolean("error")) {
                                                                // When error is false, the code is stored and no
                                                                // message is shown.
                                                                App.getInstance().setErrorCode(response.getInt("error_code"));
                                                                 } else {
                                                                App.getInstance().setErrorCode(response.getInt("error_code"));

                                                                // Switches on the value just stored on App; codes
                                                                // other than 307, 308 and 309 show nothing.
                                                                switch (App.getInstance().getErrorCode()) {

                                                                    case 307:
                                                                        Toast.makeText(PaypalRedeemActivity.this,getString(R.string.error_not_valid_request), Toast.LENGTH_LONG).show();
                                                                         break;
                                                                    case 308:

                                                                        Toast.makeText(PaypalRedeemActivity.this,getString(R.string.error_insufficient_balance), Toast.LENGTH_LONG).show();
                                                                         break;
                                                                   case 309:
                                                                        Toast.makeText(PaypalRedeemActivity.this,getString(R.string.success_withdrawal_msg), Toast.LENGTH_LONG).show();

                                                                        // updatedata() is called only on code 309, after the
                                                                        // success toast.
                                                                        updatedata();
                                                                         break;
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        hidepDialog();
                                                    }
                                                }, new Response.ErrorListener() {

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // Logs under the tag "Profile" with the Volley error
                                                // message, which may be null and then prints as
                                                // "null".
                                                Log.e("Profile", "Malformed JSON: \"" + error.getMessage() + "\"");
                                                Toast.makeText(getApplicationContext(), "Error ! Please try again later.", Toast.LENGTH_LONG).show();
                                                // hide the progress dialog
                                                hidepDialog();
                                            }
                                        }) {

                                            @Override
                                            protected Map<String, String> getParams() {

                                                Map<String, String> params = new HashMap<String, String>();
                                                // clientId is always the fixed string "1"; user
                                                // identity comes from the static Constants values
                                                // and the access token from App.
                                                params.put("clientId", "1");
                                                params.put("uid", Constants.USERID);
                                                params.put("username", Constants.USERNAME);
                                                params.put("redeem_email", redeem_email);
                                                params.put("redeem_amount",  redeem_amount);
                                                params.put("redeem_type", redeem_type);
                                                params.put("deviceId", deviceId);
                                                // HashMap accepts null values, but the null IMEI is
                                                // replaced by "" so the body always carries the key.
                                                params.put("deviceImei", deviceImei == null ? "" : deviceImei);
                                                params.put("redeem_desc", redeem_desc);
                                                params.put("accessToken", App.getInstance().getAccessToken());
                                                return params;
                                            }
                                        };
                                        // A 60000 ms timeout with 0 retries means Volley sends
                                        // this POST once and makes no retry after a timeout.
                                        jsonReq.setRetryPolicy(new DefaultRetryPolicy(
                                                60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                        // Adds the request to App's shared queue; the response
                                        // listeners run later, after this click handler has
                                        // already returned.
                                        App.getInstance().addToRequestQueue(jsonReq);

                                    } else {
                                        // Uses the application context because the dialog is
                                        // closing; msg_network_error is shown and no request is
                                        // queued.
                                        Toast.makeText(getApplicationContext(),
                                                R.string.msg_network_error, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }else{
                                    Toast.makeText(PaypalRedeemActivity.this, getString(R.string.error_valid_withdrawal_email), Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Cancel only closes the dialog; setCancelable(false) means Back
                                // or an outside touch won't dismiss it.
                                dialog.cancel();
                            }
                        });

        // create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }



    /**
     * Returns false for an empty string or one Helper.isValidEmail rejects, otherwise true.
     * redeem_email must be non-null because length() is called first, and the OK handler
     * guarantees this by assigning toString() output.
     */
    public Boolean verifyRegForm(){


        // A new Helper is created on each call, since isValidEmail is called on an instance.
        Helper helper = new Helper();

        if(redeem_email.length() == 0)
        {

            return false;
        }
        else if(!helper.isValidEmail(redeem_email))
        {

            return false;
        }
        else
            return true;
    }
}
