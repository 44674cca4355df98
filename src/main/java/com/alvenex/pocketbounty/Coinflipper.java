/*
 * Runs a coin-flip betting screen: the user picks heads or tails on a radio group and a stake from
 * a spinner, and the button posts both to the server. The server decides the outcome and answers
 * with an error_code, which the response listener maps to a win dialog, a loss dialog, an error
 * toast or an insufficient-funds dialog. The fields choice, bet, bet_amount, selection and
 * selection_opposite are written before the request is queued and read again by the request body
 * and the dialogs. A counter shared by the win and loss dialogs decides after how many OK taps an
 * ad is shown.
 */
package com.alvenex.pocketbounty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nativex.monetization.MonetizationManager;
import com.alvenex.pocketbounty.app.App;
import com.alvenex.pocketbounty.util.CustomRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits the navigation-drawer fields, the progress dialog helpers and the ad helpers from
 * MainActivity, and fills them in here for this layout.
 */
public class Coinflipper extends MainActivity {

    Button btn_flipCoin;
    Spinner chooseBet;
    String bet;
    /**
     * Holds "-1" until a radio button is checked, then "1" for heads or "0" for tails. The flip
     * button refuses to send while it is still "-1".
     */
    String choice = "-1";

    /**
     * Set by flipcoin() from choice. The win dialog shows selection as the result and the loss
     * dialog shows selection_opposite.
     */
    String selection = "";
    String selection_opposite = "";
    Integer bet_amount;
    /**
     * Counts OK taps on result dialogs. It starts at 1 and is compared with the app's ad
     * frequency; for example, with a frequency of 3 it goes 1 to 2 to 3, and the third tap shows
     * an ad and resets it to 1.
     */
    Integer show_ad_frequency=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coinflipper);

        // initialize navdrawer class vars
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // This dereferences the action bar without a check, so the layout is expected to provide a
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Both titles get the same text here, so opening or closing the drawer writes back the
        // same title.
        mTitle = mDrawerTitle = getSupportActionBar().getTitle();

        // load slide menu items
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        // The order of the ten items must match the icon indexes 0 to 9 in nav_drawer_icons.
        // getResourceId returns -1 for an index that has no icon.
        navDrawerItems = new ArrayList<>();
        // adding nav drawer items to array
        // Home

        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_home).toString(), navMenuIcons.getResourceId(0, -1)));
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

        // Item clicks go to the parent's listener, so this list's positions must match the order
        // MainActivity expects.
        mDrawerList.setOnItemClickListener(new MainActivity.SlideMenuClickListener());

        // setting the nav drawer list adapter
        adapter = new NavDrawerListAdapter(getApplicationContext(),
                navDrawerItems);
        mDrawerList.setAdapter(adapter);

        // The toggle repaints the title and refreshes the options menu on each open and close, so
        // action bar icons can be shown or hidden.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                toolbar,
                R.string.drawer_stream,
                R.string.drawer_stream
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
        // Registering the toggle as the drawer listener is what makes the onDrawerOpened and
        // onDrawerClosed callbacks run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // ic_drawer
        ImageView drawer_icon = (ImageView) findViewById(R.id.drawer_icon);
        // The custom drawer icon opens the drawer from the left edge directly, instead of relying
        // on the toolbar's home button.
        drawer_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        mTitleActionBar = (TextView) findViewById(R.id.title);
        mTitleActionBar.setText(getSupportActionBar().getTitle());

        // toolbar BAlance
        mToolBarBalance = (TextView) findViewById(R.id.toolbarBalance);
        // The toolbar balance is set here at creation; updatedata() refreshes it after a settled bet.
        mToolBarBalance.setText(""+App.getInstance().getBalance());

        TextView bethistory = (TextView)findViewById(R.id.bet_history);
        bethistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(),YourBetHistory.class);
                startActivity(i);
            }
        });
        // bet choice
        chooseBet = (Spinner) findViewById(R.id.chooseBet);
        //choice heads or tails
        RadioGroup rg1 = (RadioGroup) findViewById(R.id.radiogroup_choice);
        // Any other checked id leaves choice unchanged, so clearing the group keeps the last
        // choice.
        rg1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){
                    case R.id.radioHeads:
                        choice = "1";
                        break;
                    case R.id.radioTails:
                        choice = "0";
                        break;
                }
            }
        });

        btn_flipCoin = (Button) findViewById(R.id.btn_flipCoin);
        btn_flipCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a checked heads or tails reaches flipcoin(), which keeps the "-1" sentinel
                // from being sent to the server.
                if(!choice.equals("-1")){
                    flipcoin();
                }else{
                    Toast.makeText(getApplicationContext(),"Please select Heads or Tails", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The banner ad is requested on every resume, not only on first creation.
        showBannerAd(this);
    }

    /**
     * Checks connectivity first; with no connection it only shows a toast and sends nothing.
     * Otherwise it shows the progress dialog, reads the stake and choice into fields, and queues a
     * POST whose listeners close that dialog again.
     */
    protected void flipcoin() {

        if(App.getInstance().isConnected()){
            showpDialog();
            bet = chooseBet.getSelectedItem().toString();
            // The spinner entries are parsed as whole numbers. The stake is kept as bet_amount for
            // the win message and as the string bet for the request body.
            bet_amount = new Integer(bet);
            if(choice.equals("0")){
                selection = "Tails";
                selection_opposite = "Heads";
            }else if(choice.equals("1")){
                selection = "Heads";
                selection_opposite = "Tails";
            }else{
                selection = "";
                selection_opposite = "";
            }
            CustomRequest jsonReq = new
                    CustomRequest(Request.Method.POST, "https://api.example/api/v1/method/coin_flipper.php",
                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // When "error" is false only the code is stored and no dialog or
                                // toast follows. The game outcome arrives through the "error" true
                                // branch.
                                if(!response.getBoolean("error")){
                                    App.getInstance().setErrorCode(response.getInt("error_code"));
                                }
                                else{
                                    App.getInstance().setErrorCode(response.getInt("error_code"));
                                    // Outcomes are picked by error_code: 503 shows the win dialog,
                                    // 504 the loss dialog, 500 a retry toast and 308 the
                                    // insufficient-funds dialog. Any other code shows nothing
                                    // apart from closing the progress dialog.
                                    switch (App.getInstance().getErrorCode()){
                                        case 503:
                                            // The balance is refreshed before the result dialog
                                            // opens, for both wins and losses.
                                            updatedata();
                                            //dialog
                                            youwonDialog(selection,bet_amount);
                                            break;
                                        case 504:
                                            updatedata();
                                            //dialog
                                            youlostDialog(selection_opposite);
                                            break;
                                        case 500:
                                            Toast.makeText(getApplicationContext(), "Error ! Please try again later.", Toast.LENGTH_LONG).show();
                                            break;
                                        case 308:
                                            insufficientDialog();
                                            break;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // This runs after the try/catch, so the progress dialog also closes
                            // when a field is missing and a JSONException is thrown.
                            hidepDialog();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Profile", "Malformed JSON: \"" + error.getMessage() + "\"");
                    // On a network or parse failure the progress dialog closes and the user is told.
                    Toast.makeText(getApplicationContext(), "Error ! Please try again later.", Toast.LENGTH_LONG).show();
                    hidepDialog();
                }
            }) {
                /**
                 * Passing user parameters to our server
                 */
                @Override
                protected Map<String, String> getParams() {
                    // Volley builds the body from this map when it sends the request, so it reads
                    // bet and choice as they are at that moment. The user id and access token come
                    // from the App singleton.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("clientId", "1");
                    params.put("uid", "" + App.getInstance().getId());
                    params.put("accessToken", App.getInstance().getAccessToken());
                    params.put("bet", bet);
                    params.put("choice", choice);
                    return params;
                }
            };
            // A 30-second timeout with zero retries means a slow reply is not answered by posting
            // the same bet a second time.
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0,  DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            App.getInstance().addToRequestQueue(jsonReq);
        }
        else{
            Toast.makeText(getApplicationContext(), R.string.msg_network_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The message doubles the stake, so a bet of 50 reads "You won 100 Coins". The dialog can't be
     * dismissed except through OK, which runs the ad counter logic.
     */
    protected void youwonDialog(String result, Integer bet){
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.coinflipper_won, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        TextView msg = (TextView)promptView.findViewById(R.id.msg);
        msg.setText("Result is: " + result + ". You won " + (bet * 2) +" Coins");

        // setup a dialog window
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                // When the counter matches the configured frequency, the result-ads mode picks the
                // ad. Mode 1 tries a ready "rewarded" ad, mode 2 always uses the interstitial, and
                // mode 3 tries a ready "non-rewarded" ad. Modes 1 and 3 fall back to the
                // interstitial when no ad is ready, and each branch resets the counter to 1.
                if(show_ad_frequency==App.getInstance().getShow_Ads_Frequency()) {
                    if (App.getInstance().getShow_Game_Result_Ads() == 1) {
                        if (MonetizationManager.isAdReady("rewarded")) {
                            MonetizationManager.showReadyAd(Coinflipper.this, "rewarded", Coinflipper.this);
                            show_ad_frequency = 1;
                        } else {
                            showInterstitial(Coinflipper.this);
                            show_ad_frequency = 1;
                        }
                    } else if (App.getInstance().getShow_Game_Result_Ads() == 2) {
                        showInterstitial(Coinflipper.this);
                        show_ad_frequency = 1;
                    } else if (App.getInstance().getShow_Game_Result_Ads() == 3) {
                        if (MonetizationManager.isAdReady("non-rewarded")) {
                            MonetizationManager.showReadyAd(Coinflipper.this, "non-rewarded", Coinflipper.this);
                            show_ad_frequency = 1;
                        } else {
                            showInterstitial(Coinflipper.this);
                            show_ad_frequency = 1;

                        }
                    }
                }
                else{
                    // Below the frequency the counter only grows. For a mode other than 1, 2 or 3
                    // it is left at the frequency value, so the next OK tap tests the mode again.
                    show_ad_frequency = show_ad_frequency+1;
                }
            }
        });

        // create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Shows selection_opposite as the result, since a loss means the coin landed on the side the
     * user did not pick. The OK button runs the same ad counter logic as the win dialog, so wins
     * and losses count toward one shared frequency.
     */
    protected void youlostDialog(String result){
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.coinflipper_lost, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        TextView msg = (TextView)promptView.findViewById(R.id.msg);
        msg.setText("Result is: " + result + ". Try Again!");

        // setup a dialog window
        alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                if(show_ad_frequency==App.getInstance().getShow_Ads_Frequency()) {
                    if (App.getInstance().getShow_Game_Result_Ads() == 1) {
                        if (MonetizationManager.isAdReady("rewarded")) {
                            MonetizationManager.showReadyAd(Coinflipper.this, "rewarded", Coinflipper.this);
                            show_ad_frequency = 1;
                        } else {
                            showInterstitial(Coinflipper.this);
                            show_ad_frequency = 1;

                        }
                    } else if (App.getInstance().getShow_Game_Result_Ads() == 2) {
                        showInterstitial(Coinflipper.this);
                        show_ad_frequency = 1;

                    } else if (App.getInstance().getShow_Game_Result_Ads() == 3) {
                        if (MonetizationManager.isAdReady("non-rewarded")) {
                            MonetizationManager.showReadyAd(Coinflipper.this, "non-rewarded", Coinflipper.this);
                            show_ad_frequency = 1;
                        } else {
                            showInterstitial(Coinflipper.this);
                            show_ad_frequency = 1;
                        }
                    }
                }
                else{
                    show_ad_frequency = show_ad_frequency+1;
                }
            }
        });

        // create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Both buttons cancel the dialog first. "Earn Coins" then opens MyOffersActivity, while
     * "Cancel" only returns to the game.
     */
    protected void insufficientDialog(){
        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.insufficient_funds, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        // setup a dialog window
        alertDialogBuilder.setCancelable(false).setPositiveButton("Earn Coins", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
                Intent i = new Intent(Coinflipper.this, MyOffersActivity.class);
                startActivity(i);
            }
        })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        // create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
}
