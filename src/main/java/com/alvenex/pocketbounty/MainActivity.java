/*
 * Serves as the home screen and as the base class of the app's other screens. onCreate copies the
 * account id and user name from App into Constants, starts the ad SDKs with that id and builds the
 * intent for the video web page. Only when the running class is MainActivity itself does it
 * inflate its own layout and call initNavDrawer; subclasses call super.onCreate first, then set
 * their own layout and call initNavDrawer themselves. The drawer listener maps row positions to
 * screens, and updatedata posts accountParams through App's queue and stores the reply's values in
 * App.
 */
package com.alvenex.pocketbounty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jirbo.adcolony.AdColony;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.mraid.AdInfo;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.alvenex.pocketbounty.app.App;
import com.alvenex.pocketbounty.constants.Constants;
import com.alvenex.pocketbounty.util.CustomRequest;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher and home screen (drawer, toolbar with title and balance, the Game Zone tile), and
 * the base of every other screen: it sets up the account and the ad networks, opens the drawer's
 * screens, shows the progress dialogs and refreshes the account's data.
 */
public class MainActivity extends AppCompatActivity implements OnAdEventV2 {

	protected Toolbar toolbar;
	/**
	 * mTitle is restored when the drawer closes and mDrawerTitle is shown when it opens;
	 * initNavDrawer starts both from the action bar's title.
	 */
	protected CharSequence mTitle, mDrawerTitle;
	protected TypedArray navMenuIcons;
	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	protected ArrayList<NavDrawerItem> navDrawerItems;
	protected NavDrawerListAdapter adapter;
	protected ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Both views stay null until initNavDrawer has run, which is why updatedata checks
	 * mToolBarBalance before writing to it.
	 */
	protected TextView mTitleActionBar, mToolBarBalance;

	protected VunglePub vunglePub;
	protected Supersonic mMediationAgent, mMediationVideoAgent;
	protected Intent AdscendVideointent;
	/**
	 * Set to true in onCreate; showBannerAd and showInterstitial show an ad only while it is true.
	 */
	protected boolean _canShowAds;

	/**
	 * Two separate dialogs, each created lazily and reused, so a running request and a loading
	 * page can be shown and hidden independently of each other.
	 */
	private ProgressDialog pDialog, lDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// App stores the id as a long, and the empty-string prefix turns it into text: 42 becomes
		// "42". With no saved account App returns 0, giving "0".
		Constants.USERID = "" + App.getInstance().getId();
		Constants.USERNAME = App.getInstance().getUsername();

		vunglePub = VunglePub.getInstance();
		vunglePub.init(this, "YOUR_VUNGLE_APP_ID");
		mMediationAgent = Supersonic.getInstance();
		// Both agent fields come from Supersonic.getInstance(); only the video agent is
		// initialised here, with the user id as its user identifier.
		mMediationVideoAgent = Supersonic.getInstance();
		mMediationVideoAgent.initRewardedVideo(this, "YOUR_SUPERSONIC_APP_KEY", Constants.USERID);
		AdColony.configure(this, "version:1.0,store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
		// Passes this activity as the OnAdEventV2 listener, so NativeX events arrive at onEvent
		// below.
		MonetizationManager.createSession(getApplicationContext(), "YOUR_NATIVEX_APP_ID", Constants.USERID, this);
		_canShowAds = true;

		AdscendVideointent = new Intent(this, WebviewActivity.class);
		// The user id is appended directly to the resource's URL, so that resource has to end
		// exactly where the id belongs.
		AdscendVideointent.putExtra("VIEW_URL", getString(R.string.adscend_videos_url) + Constants.USERID);
		AdscendVideointent.putExtra("VIEW_DOMAIN", getString(R.string.adscend_videos_domain));

		// The screens that extend this one lay out their own content.
		if (getClass() != MainActivity.class) {
			// Returning here keeps the account and ad setup above for every subclass but skips the
			// home layout, its drawer and the Game Zone tile.
			return;
		}
		setContentView(R.layout.activity_main);
		// Must follow setContentView, because initNavDrawer looks up the toolbar, drawer and list
		// views by id in the current layout.
		initNavDrawer();

		findViewById(R.id.game_zone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, GameZone.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the home screen refreshes on resume; subclasses inherit this method but skip the
		// call, so their toolbar shows the balance App held when initNavDrawer ran.
		if (getClass() == MainActivity.class) {
			updatedata();
		}
	}

	/** The drawer and toolbar of a screen whose layout has them, as the other screens set them up. */
	protected void initNavDrawer() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mTitle = mDrawerTitle = getSupportActionBar().getTitle();

		// Icons are matched to titles by index; getResourceId(i, -1) yields -1 for any title
		// beyond the end of the icon array.
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		// This order defines the row positions that SlideMenuClickListener switches on, so
		// inserting a title shifts every case after it.
		int[] titles = {R.string.drawer_home, R.string.drawer_offers, R.string.drawer_videos,
				R.string.drawer_ouroffers, R.string.drawer_redeem, R.string.drawer_refer,
				R.string.drawer_youractivity, R.string.drawer_support, R.string.drawer_Profile,
				R.string.drawer_logout};
		navDrawerItems = new ArrayList<NavDrawerItem>();
		for (int i = 0; i < titles.length; i++) {
			navDrawerItems.add(new NavDrawerItem(getText(titles[i]).toString(), navMenuIcons.getResourceId(i, -1)));
		}
		// The typed array is released here and must not be read again; all icon ids were copied
		// into the items first.
		navMenuIcons.recycle();

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
		adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		mDrawerList.setAdapter(adapter);

		// The same string serves as the open and the close description.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
				R.string.drawer_stream, R.string.drawer_stream) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};
		// Registering the toggle as the listener is what makes the onDrawerClosed and
		// onDrawerOpened overrides above run.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		ImageView drawer_icon = (ImageView) findViewById(R.id.drawer_icon);
		drawer_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		mTitleActionBar = (TextView) findViewById(R.id.title);
		mTitleActionBar.setText(getSupportActionBar().getTitle());
		mToolBarBalance = (TextView) findViewById(R.id.toolbarBalance);
		// Shows the balance as App last stored it; updatedata rewrites this text when a fresh
		// value arrives.
		mToolBarBalance.setText("" + App.getInstance().getBalance());
	}

	/**
	 * The drawer's rows by position: Home, Offers, Videos, Our Offers, Redeem, Refer, Your Activity,
	 * Support, Profile, Logout. Refer, Support and Profile have no
	 * screen: the drawer just closes.
	 */
	class SlideMenuClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stays null for rows that start no screen: Redeem opens a dialog, Logout finishes the
			// task, and positions 5, 7 and 8 match no case.
			Intent i = null;
			switch (position) {
			case 0:
				// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
				// screens above it are finished, rather than another copy being stacked on top.
				i = new Intent(MainActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			case 1:
				i = new Intent(MainActivity.this, MyOffersActivity.class);
				break;
			case 2:
				i = new Intent(MainActivity.this, WatchVideosActivity.class);
				break;
			case 3:
				i = new Intent(MainActivity.this, WebviewActivity.class);
				i.putExtra("VIEW_URL", getString(R.string.our_offers_url));
				i.putExtra("VIEW_DOMAIN", getString(R.string.our_offers_domain));
				break;
			case 4:
				redeemDialog();
				break;
			case 6:
				i = new Intent(MainActivity.this, YourBetHistory.class);
				break;
			case 9:
				// Clears the saved account in App first, then the copies in Constants, and only
				// then finishes this activity and the ones below it with the same affinity.
				App.getInstance().logout();
				Constants.USERID = "";
				Constants.USERNAME = "";
				finishAffinity();
				break;
			}
			// Runs for every row, including Logout and Redeem, before any screen is started.
			mDrawerLayout.closeDrawer(mDrawerList);
			if (i != null) {
				startActivity(i);
			}
		}
	}

	/** Redeem: the choice of the five redeem screens. */
	protected void redeemDialog() {
		// The index the dialog passes in selects from this array, so its order must match the
		// entries of R.array.redeem_choices; a sixth entry there would throw
		// ArrayIndexOutOfBoundsException.
		final Class<?>[] screens = {PaypalRedeemActivity.class, AmazonRedeemActivity.class,
				AmazonINRedeemActivity.class, FlipkartRedeemActivity.class, GooglePlayIndiaRedeemActivity.class};
		new AlertDialog.Builder(this).setTitle(R.string.drawer_redeem)
				.setItems(R.array.redeem_choices, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(MainActivity.this, screens[which]));
					}
				}).show();
	}

	/** Fetches the account's balance and flags from the API into App, and shows the balance. */
	protected void updatedata() {
		// The params argument is null; the getParams override below supplies accountParams when
		// Volley builds the form body.
		CustomRequest jsonReq = new CustomRequest(Request.Method.POST, "https://api.example/api/v1/method/get_user_data.php", null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A reply with error set to true is ignored. A missing key throws
							// JSONException, which is only printed, and the setters that ran
							// before the failing key keep their new values.
							if (!response.getBoolean("error")) {
								App app = App.getInstance();
								app.setBalance(response.getLong("balance"));
								app.setEARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM(response.getInt("EARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM"));
								app.setRedeem_1_flag(response.getString("Redeem_1"));
								app.setShow_Ads_Frequency(response.getInt("Show_Ads_Frequency"));
								app.setShow_Game_Result_Ads(response.getInt("Show_Game_Result_Ads"));
								app.setUnlockGameZoneBalance(response.getInt("UnlockGameZoneBalance"));
								app.setVungle_Video_flag(response.getInt("Vungle_Video_flag"));
								app.setNativex_Video_flag(response.getInt("Nativex_Video_flag"));
								app.setAdcolony_Video_flag(response.getInt("Adcolony_Video_flag"));
								app.setSupersonic_Video_flag(response.getInt("Supersonic_Video_flag"));
								app.setShow_adscend_videos(response.getInt("Show_adscend_videos"));
								app.setVUNGLE_COIN_PER_VIDEO(response.getInt("VUNGLE_COIN_PER_VIDEO"));
								app.setNATIVEX_COIN_PER_VIDEO(response.getInt("NATIVEX_COIN_PER_VIDEO"));
								app.setADCOLONY_COIN_PER_VIDEO(response.getInt("ADCOLONY_COIN_PER_VIDEO"));
								app.setSUPERSONIC_COIN_PER_VIDEO(response.getInt("SUPERSONIC_COIN_PER_VIDEO"));
								app.setADSCEND_COIN_PER_VIDEO(response.getInt("ADSCEND_COIN_PER_VIDEO"));
								// Null when called before initNavDrawer has run; App is still
								// updated in that case.
								if (mToolBarBalance != null) {
									mToolBarBalance.setText("" + app.getBalance());
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and server errors are only logged, so App keeps the last values
						// it stored.
						Log.e("updatedata", "" + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return accountParams();
			}
		};
		App.getInstance().addToRequestQueue(jsonReq);
	}

	/** The account's fields that every call to the API sends. */
	protected Map<String, String> accountParams() {
		Map<String, String> params = new HashMap<String, String>();
		// clientId is always "1". uid is the decimal id (0 with no account) and accessToken is ""
		// when none is saved.
		params.put("clientId", "1");
		params.put("uid", "" + App.getInstance().getId());
		params.put("accessToken", App.getInstance().getAccessToken());
		return params;
	}

	/** While a request runs. */
	protected void showpDialog() {
		// Created on the first call and reused afterwards, so repeated show and hide calls work on
		// the same dialog.
		if (pDialog == null) {
			pDialog = newProgressDialog();
		}
		pDialog.show();
	}

	protected void hidepDialog() {
		// Does nothing when the dialog was never created or is not showing, so calling it on every
		// path is harmless.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
	}

	/** While a page loads. */
	protected void showlDialog() {
		if (lDialog == null) {
			lDialog = newProgressDialog();
		}
		lDialog.show();
	}

	protected void hidelDialog() {
		if (lDialog != null && lDialog.isShowing()) {
			lDialog.dismiss();
		}
	}

	private ProgressDialog newProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.msg_loading));
		// Back cannot dismiss it, so every show needs a matching hide on both the success and the
		// error path, as YourBetHistory does.
		dialog.setCancelable(false);
		return dialog;
	}

	protected void showBannerAd(Activity activity) {
		// A fetch is requested on each call, but whether a banner appears now depends only on an
		// ad that is already ready.
		MonetizationManager.fetchAd(activity, NativeXAdPlacement.Banner, this);
		if (_canShowAds && MonetizationManager.isAdReady(NativeXAdPlacement.Banner)) {
			MonetizationManager.showReadyAd(activity, NativeXAdPlacement.Banner, this);
		}
	}

	/** Shows an interstitial when one is ready; either way the interstitial flag is used up. */
	protected void showInterstitial(Activity activity) {
		// The flag is cleared before the readiness check, so it is spent even when no interstitial
		// is ready.
		App.getInstance().setShowInterstitialFlag(false);
		if (_canShowAds && MonetizationManager.isAdReady(NativeXAdPlacement.Interstitial)) {
			MonetizationManager.showReadyAd(activity, NativeXAdPlacement.Interstitial, this);
		}
	}

	/** The game-result and banner ads earn nothing: their events need no action here. */
	@Override
	public void onEvent(AdEvent event, AdInfo adInfo, String message) {
	}
}
