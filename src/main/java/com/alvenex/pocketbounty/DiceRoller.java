/*
 * Runs a dice betting screen: the player picks one of six faces and a stake from a spinner, and
 * the roll goes to the server as a POST, and the server decides the outcome. onCreate wires up the
 * navigation drawer, the toolbar balance, the history link, the six face buttons and the roll
 * button. The face listeners keep the shared choice field in step with the checked button, and the
 * roll button only calls flipcoin once a face is set. flipcoin draws a face to show on a loss,
 * sends the bet, and routes the reply's error code to the win, loss or insufficient-funds dialog.
 * The win and loss dialogs share one counter that decides after how many OK presses an ad appears.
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
import android.widget.RadioButton;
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
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawer, title, balance and ad helpers used below come from MainActivity; onCreate sets them
 * up again for this screen's own layout.
 */
public class DiceRoller extends MainActivity {

    /**
     * Face the player has picked, as "1" to "6"; "-1" means none yet, which the roll button checks
     * before calling flipcoin. It is sent to the server unchanged as the choice parameter.
     */
    String choice = "-1";
    /**
     * Copied from choice inside flipcoin and shown as the result in the win dialog.
     */
    String selection = "";
    RadioButton choice_1, choice_2, choice_3, choice_4, choice_5, choice_6;
    Button btn_flipCoin;
    /**
     * Stake as the spinner text, sent as the bet parameter; bet_amount holds the same value parsed
     * to a number for the win message.
     */
    String bet;
    Integer bet_amount;
    Spinner chooseBet;
    /**
     * Face shown in the loss dialog; it is drawn locally in flipcoin so that it differs from the
     * picked face, and it is never sent to the server.
     */
    Integer selection_opposite;
    /**
     * Counts OK presses on the result dialogs; when it equals the app's ad frequency an ad is
     * shown and it goes back to 1.
     */
    Integer show_ad_frequency=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_diceroller);

        // toolbar, mDrawerLayout, mDrawerList and the title fields are not declared here, so they
        // are inherited from MainActivity.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only when the layout has one; the getSupportActionBar
        // calls after this assume an action bar exists.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Both titles start from the current action bar title; the drawer callbacks below switch
        // between them.
        mTitle = mDrawerTitle = getSupportActionBar().getTitle();

        // load slide menu items
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

        // Ten entries in the order of the icon array: entry n takes icon n, and getResourceId
        // yields -1 if that slot holds no resource. The array is recycled only after all ten ids
        // are read.
        navDrawerItems = new ArrayList<NavDrawerItem>();

        // adding nav drawer items to array
        // Home
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_home).toString(), navMenuIcons.getResourceId(0, -1)));
        // Offers
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_offers).toString(), navMenuIcons.getResourceId(1, -1)));
        // Videos
        navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_videos).toString(), navMenuIcons.getResourceId(2, -1)));
        // Our Offers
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

        // The toggle links the toolbar icon to the drawer; the same accessibility string is used
        // for both open and close.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, //nav menu toggle icon

                R.string.drawer_stream, // nav drawer open - description for
                // accessibility

                R.string.drawer_stream // nav drawer close - description for
                // accessibility

        ) {
            // Restores the screen title and rebuilds the options menu when the drawer shuts.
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
        // Registering the toggle lets it receive drawer open and close events, which run the two
        // callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        final ImageView drawer_icon = (ImageView) findViewById(R.id.drawer_icon);
        drawer_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom drawer icon opens the drawer from the left edge, separately from the
                // toggle.
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });


        mTitleActionBar = (TextView) findViewById(R.id.title);
        mTitleActionBar.setText(getSupportActionBar().getTitle());

        mToolBarBalance = (TextView) findViewById(R.id.toolbarBalance);
        // Balance is read once from App here; concatenating with an empty string turns the number
        // into text.
        mToolBarBalance.setText("" + App.getInstance().getBalance());


        TextView bethistory = (TextView) findViewById(R.id.bet_history);
        bethistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the bet history screen.
                Intent i = new Intent(getApplicationContext(), YourBetHistory.class);
                startActivity(i);
            }
        });

        // Radio Buttons
        choice_1 = (RadioButton) findViewById(R.id.choice_1);
        choice_2 = (RadioButton) findViewById(R.id.choice_2);
        choice_3 = (RadioButton) findViewById(R.id.choice_3);
        choice_4 = (RadioButton) findViewById(R.id.choice_4);
        choice_5 = (RadioButton) findViewById(R.id.choice_5);
        choice_6 = (RadioButton) findViewById(R.id.choice_6);
        // Each face button gets its own listener, which unchecks the other five and checks itself,
        // so one face stays checked and choice matches it.
        choice_1.setOnClickListener(choice_1_listener);
        choice_2.setOnClickListener(choice_2_listener);
        choice_3.setOnClickListener(choice_3_listener);
        choice_4.setOnClickListener(choice_4_listener);
        choice_5.setOnClickListener(choice_5_listener);
        choice_6.setOnClickListener(choice_6_listener);

        // Spinner
        chooseBet = (Spinner) findViewById(R.id.chooseBet);

        btn_flipCoin = (Button) findViewById(R.id.btn_flipCoin);
        btn_flipCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sentinel "-1" means no face picked; without this check the request would go
                // out with choice "-1".
                if (!choice.equals("-1")) {
                    flipcoin();
                } else {
                    Toast.makeText(getApplicationContext(), "Please select a dice face", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A banner ad is requested on every resume, including the first one after onCreate.
        showBannerAd(this);
    }


    // Radio Button Listeners

    View.OnClickListener choice_1_listener = new View.OnClickListener() {
        public void onClick(View v) {
            choice_2.setChecked(false);
            choice_3.setChecked(false);
            choice_4.setChecked(false);
            choice_5.setChecked(false);
            choice_6.setChecked(false);
            choice_1.setChecked(true);
            // The string stored here is what flipcoin compares and sends; the other five listeners
            // follow the same pattern with their own face.
            choice = "1";
        }
    };
    View.OnClickListener choice_2_listener = new View.OnClickListener() {
        public void onClick(View v) {
            choice_1.setChecked(false);
            choice_3.setChecked(false);
            choice_4.setChecked(false);
            choice_5.setChecked(false);
            choice_6.setChecked(false);
            choice_2.setChecked(true);
            choice = "2";
        }
    };
    View.OnClickListener choice_3_listener = new View.OnClickListener() {
        public void onClick(View v) {
            choice_2.setChecked(false);
            choice_1.setChecked(false);
            choice_4.setChecked(false);
            choice_5.setChecked(false);
            choice_6.setChecked(false);
            choice_3.setChecked(true);
            choice = "3";
        }
    };
    View.OnClickListener choice_4_listener = new View.OnClickListener() {
        public void onClick(View v) {
            choice_2.setChecked(false);
            choice_3.setChecked(false);
            choice_1.setChecked(false);
            choice_5.setChecked(false);
            choice_6.setChecked(false);
            choice_4.setChecked(true);
            choice = "4";
        }
    };
    View.OnClickListener choice_5_listener = new View.OnClickListener() {
        public void onClick(View v) {
            choice_2.setChecked(false);
            choice_3.setChecked(false);
            choice_4.setChecked(false);
            choice_1.setChecked(false);
            choice_6.setChecked(false);
            choice_5.setChecked(true);
            choice = "5";
        }
    };
    View.OnClickListener choice_6_listener = new View.OnClickListener() {
        public void onClick(View v) {
            choice_2.setChecked(false);
            choice_3.setChecked(false);
            choice_4.setChecked(false);
            choice_5.setChecked(false);
            choice_1.setChecked(false);
            choice_6.setChecked(true);
            choice = "6";
        }
    };


    // ----------------------------------- Server Request ----------------------------------------------//
    // -------------------------------------------------------------------------------------------------//

    protected void flipcoin() {

        // When offline nothing is sent and no field changes; only the toast at the end runs.
        if (App.getInstance().isConnected()) {
            // The progress dialog opened here is closed by hidepDialog in both response callbacks.
            showpDialog();

            // The spinner text is taken as the stake, and new Integer parses it; for example "10"
            // gives 10.
            bet = chooseBet.getSelectedItem().toString();
            bet_amount = new Integer(bet);

            if (choice.equals("1")) {
                selection = "1";
                // For face 1 the losing face is drawn straight from the range 2 to 6.
                selection_opposite = new Random().nextInt(5) + 2;  // 2 to 6
            } else if (choice.equals("2")) {
                selection = "2";
                Random randnum = new Random();
                // The other faces draw from 1 to 6 and replace a draw equal to the picked face
                // with a fixed other face; for example, pick 2 and draw 2 shows 3, so 3 shows with
                // chance 2 in 6.
                selection_opposite = randnum.nextInt(6) + 1;
                if (selection_opposite == 2) {
                    selection_opposite = 3;
                }
            } else if (choice.equals("3")) {
                selection = "3";
                Random randnum = new Random();
                selection_opposite = randnum.nextInt(6) + 1;
                // A clash with face 3 is shown as 1.
                if (selection_opposite == 3) {
                    selection_opposite = 1;
                }
            } else if (choice.equals("4")) {
                selection = "4";
                Random randnum = new Random();
                selection_opposite = randnum.nextInt(6) + 1;
                // A clash with face 4 is shown as 6.
                if (selection_opposite == 4) {
                    selection_opposite = 6;
                }
            } else if (choice.equals("5")) {
                selection = "5";
                Random randnum = new Random();
                selection_opposite = randnum.nextInt(6) + 1;
                // A clash with face 5 is shown as 2.
                if (selection_opposite == 5) {
                    selection_opposite = 2;
                }
            } else if (choice.equals("6")) {
                selection = "6";
                Random randnum = new Random();
                selection_opposite = randnum.nextInt(6) + 1;
                // A clash with face 6 is shown as 4.
                if (selection_opposite == 6) {
                    selection_opposite = 4;
                }
            }

            // The POST body comes from getParams below; the reply's error_code decides the result,
            // not the local draw above.
            CustomRequest jsonReq = new CustomRequest(Request.Method.POST, "https://rewards-app.example/api/v1/method/dice_roller.php", null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Both branches store error_code in App, but only a reply with error set
                        // to true leads to a dialog, so a win (503) and a loss (504) arrive
                        // flagged as errors.
                        boolean error = response.getBoolean("error");
                        if (!error) {
                            App.getInstance().setErrorCode(response.getInt("error_code"));
                        } else {
                            App.getInstance().setErrorCode(response.getInt("error_code"));
                            // 500 is a server failure, 308 means too few coins, 503 a win and 504
                            // a loss; any other code only closes the progress dialog.
                            switch (App.getInstance().getErrorCode()) {
                                case 500:
                                    Toast.makeText(getApplicationContext(), "Error ! Please try again later.", Toast.LENGTH_LONG).show();
                                    break;
                                case 308:
                                    insufficientDialog();
                                    break;
                                case 503:
                                    // updatedata runs before either result dialog opens.
                                    updatedata();
                                    // The win dialog gets the picked face and the stake; the loss
                                    // dialog gets the locally drawn face instead.
                                    youwonDialog(selection, bet_amount);
                                    break;
                                case 504:
                                    updatedata();
                                    youlostDialog(selection_opposite);
                                    break;
                            }

                        }

                    } catch (JSONException e) {
                        // A reply missing error or error_code lands here; the progress dialog is
                        // still closed after the catch.
                        e.printStackTrace();
                    }
                    // Runs after every reply, parsed or not, so the progress dialog does not stay
                    // open.
                    hidepDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Profile", "Malformed JSON: \"" + error.getMessage() + "\"");
                    // Network and parse failures log, tell the player and close the progress dialog.
                    // The selected face stays as it was.
                    Toast.makeText(getApplicationContext(), "Error ! Please try again later.", Toast.LENGTH_LONG).show();
                    hidepDialog();
                }
            }) {

                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this when it builds the request body, so bet and choice are
                    // read from the fields at that moment.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("clientId", "1");
                    params.put("uid", "" + App.getInstance().getId());
                    params.put("accessToken", App.getInstance().getAccessToken());
                    params.put("bet", bet);
                    params.put("choice", choice);

                    return params;
                }

            };

            // A 30 second timeout with zero retries, so Volley does not send the same bet a second
            // time after a timeout.
            jsonReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Adding request to request queue
            App.getInstance().addToRequestQueue(jsonReq);

        } else {
            // Network is not connected show error message
            Toast.makeText(getApplicationContext(), R.string.msg_network_error,
                    Toast.LENGTH_LONG).show();
        }

    }

    // ----------------------------------------------------------------------------------------------------//

    // ------------------------------------ Dialogs---------------------------------------------------------//

    protected void youwonDialog(String result, Integer bet) {
        // The message reports a payout of six times the stake; for example a stake of 10 shows 60
        // Coins. The amount is only computed for display here.
        LayoutInflater li = LayoutInflater.from(this);
        final View promptView = li.inflate(R.layout.diceroller_won, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set the inflated layout as the dialog view
        alertDialogBuilder.setView(promptView);

        TextView msg = (TextView) promptView.findViewById(R.id.msg);
        msg.setText("Result is: " + result + ". You won " + 6 * bet + " Coins");

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            // With an ad frequency of 3, the first and second presses raise the
                            // counter to 2 and 3, and the third press shows an ad and resets it to
                            // 1.
                            public void onClick(DialogInterface dialog, int id) {

                                // The game-result ad mode picks the ad kind: 1 tries a rewarded ad
                                // and 3 a non-rewarded one, each falling back to an interstitial
                                // when none is ready, while 2 goes straight to an interstitial;
                                // other values show no ad.
                                if (show_ad_frequency == App.getInstance().getShow_Ads_Frequency()){
                                    if (App.getInstance().getShow_Game_Result_Ads() == 1) {
                                        if (MonetizationManager.isAdReady("rewarded")) {
                                            MonetizationManager.showReadyAd(DiceRoller.this, "rewarded", DiceRoller.this);
                                            show_ad_frequency = 1;
                                        } else {
                                            showInterstitial(DiceRoller.this);
                                            show_ad_frequency = 1;
                                        }
                                    } else if (App.getInstance().getShow_Game_Result_Ads() == 2) {
                                        showInterstitial(DiceRoller.this);
                                        show_ad_frequency = 1;
                                    } else if (App.getInstance().getShow_Game_Result_Ads() == 3) {
                                        if (MonetizationManager.isAdReady("non-rewarded")) {
                                            MonetizationManager.showReadyAd(DiceRoller.this, "non-rewarded", DiceRoller.this);
                                            show_ad_frequency = 1;
                                        } else {
                                            showInterstitial(DiceRoller.this);
                                            show_ad_frequency = 1;
                                        }
                                    }
                                }else {
                                    show_ad_frequency++;
                                }

                            }
                        });

        // create alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        // show it
        alert.show();
    }

    protected void youlostDialog(Integer result) {
        LayoutInflater li = LayoutInflater.from(this);
        // Reuses the coin flipper's lost layout; its msg view gets the face drawn in flipcoin.
        final View promptView = li.inflate(R.layout.coinflipper_lost, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set the inflated layout as the dialog view
        alertDialogBuilder.setView(promptView);
        TextView msg = (TextView) promptView.findViewById(R.id.msg);
        msg.setText("Result is: " + result + ". Try Again!");

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Same counter and ad choice as the win dialog, so wins and losses
                                // advance one shared count.
                                if (show_ad_frequency == App.getInstance().getShow_Ads_Frequency()){
                                    if (App.getInstance().getShow_Game_Result_Ads() == 1) {
                                        if (MonetizationManager.isAdReady("rewarded")) {
                                            MonetizationManager.showReadyAd(DiceRoller.this, "rewarded", DiceRoller.this);
                                            show_ad_frequency = 1;
                                        } else {
                                            showInterstitial(DiceRoller.this);
                                            show_ad_frequency = 1;
                                        }
                                    } else if (App.getInstance().getShow_Game_Result_Ads() == 2) {
                                        showInterstitial(DiceRoller.this);
                                        show_ad_frequency = 1;
                                    } else if (App.getInstance().getShow_Game_Result_Ads() == 3) {
                                        if (MonetizationManager.isAdReady("non-rewarded")) {
                                            MonetizationManager.showReadyAd(DiceRoller.this, "non-rewarded", DiceRoller.this);
                                            show_ad_frequency = 1;
                                        } else {
                                            showInterstitial(DiceRoller.this);
                                            show_ad_frequency = 1;
                                        }
                                    }
                                }else {
                                    show_ad_frequency++;
                                }

                            }
                        });

        // create alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        // show it
        alert.show();
    }

    /**
     * Shown for error code 308; setCancelable(false) leaves the two buttons as the only way to
     * close it.
     */
    protected void insufficientDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        final View promptView = li.inflate(R.layout.insufficient_funds, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set the inflated layout as the dialog view
        alertDialogBuilder.setView(promptView);


        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Earn Coins",
                        new DialogInterface.OnClickListener() {
                            // Closes the dialog and opens MyOffersActivity so the player can earn
                            // more coins.
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent i = new Intent(DiceRoller.this,MyOffersActivity.class);
                                startActivity(i);
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel only closes the dialog and leaves the screen as it was.
                                dialog.cancel();
                            }
                        });
        // create alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        // show it
        alert.show();
    }

    // ---------------------------------------------------------------------------------------------------//

}
