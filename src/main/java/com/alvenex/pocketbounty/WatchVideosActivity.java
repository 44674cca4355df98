/*
 * Shows one tappable tile per rewarded-video network, each hidden when its App setting is 0 and
 * labelled with that network's coins per video, inside the navigation drawer shared with the other
 * MainActivity screens. onCreate builds the drawer, configures Vungle's incentivized settings,
 * registers reward listeners with Vungle, AdColony and Supersonic, and wires tile taps that log
 * Answers events and either play a video or show a toast. Each listed completion or reward
 * callback, including NativeX's VIDEO_COMPLETED in onEvent, sets App's show-interstitial flag,
 * which onResume reads. The lifecycle methods forward pause and resume to Vungle and AdColony,
 * fetch a NativeX ad, and remove the listeners in onDestroy.
 */
package com.alvenex.pocketbounty;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.mraid.AdInfo;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.alvenex.pocketbounty.app.App;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;

import java.util.ArrayList;

/**
 * Implementing OnAdEventV2 lets the NativeX fetch, show and session calls pass this activity, so
 * their events arrive in onEvent.
 */
public class WatchVideosActivity extends MainActivity implements
		OnAdEventV2 {
	/**
	 * Tiles, one per network; onCreate hides a tile with GONE when its App setting is 0 and
	 * attaches the tap handlers.
	 */
	LinearLayout Vungle_video, Adcolony_video, NativeX_video, Adscend_video,
			Supersonic_video;
	/**
	 * Labels showing each network's coins per video, filled once in onCreate.
	 */
	TextView VungleCoins, AdcolonyCoins, NativeXCoins, AdscendCoins,
			SupersonicCoins;

	/**
	 * Set on vunglePub in onCreate and cleared in onDestroy; only onAdEnd changes any state.
	 */
	private final EventListener vungleListener = new EventListener() {

		@Deprecated
		@Override
		public void onVideoView(boolean isCompletedView,
				int watchedMillis, int videoDurationMillis
				) { }

		@Override
		public void onAdStart() { }

		@Override
		public void onAdEnd(boolean wasSuccessfulView,
				boolean wasCallToActionClicked) {
			// A view cut short does not set the flag, so no interstitial follows on resume.
			if (wasSuccessfulView) {
				App.getInstance().setShowInterstitialFlag(true);
			}
		}

		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
		}

		@Override
		public void onAdUnavailable(String reason) {
		}
	};

	/**
	 * Added to AdColony in onCreate and removed in onDestroy, so the listener does not outlive
	 * this activity.
	 */
	AdColonyV4VCListener adcolonyListener = new AdColonyV4VCListener() {
		@Override
		public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
			// An unsuccessful reward leaves the flag as it was.
			if (reward.success())
				App.getInstance().setShowInterstitialFlag(true);
		}
	};

	/**
	 * Only the reward callback acts, and it sets the flag whatever placement is passed; the other
	 * callbacks are left empty.
	 */
	RewardedVideoListener mRewardedVideoListener = new RewardedVideoListener() {
		@Override
		public void onVideoStart() {
		}

		@Override
		public void onVideoEnd() {
		}

		@Override
		public void onRewardedVideoAdRewarded(Placement placement) {
			App.getInstance().setShowInterstitialFlag(true);
		}

		@Override
		public void onRewardedVideoAdClosed() {
		}

		@Override
		public void onRewardedVideoAdOpened() {
		}

		@Override
		public void onRewardedVideoShowFail(SupersonicError error) {
		}

		// Init errors with any other code are ignored without logging.
		@Override
		public void onRewardedVideoInitFail(SupersonicError error) {
			// 510: no ads to show
			if (error.getErrorCode() == 510) {
				String errorMessage = error.getErrorMessage();
				Log.v("Supersonic", errorMessage);
			}
		}

		@Override
		public void onRewardedVideoInitSuccess() {
		}

		@Override
		public void onVideoAvailabilityChanged(boolean available) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_watchvideos);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Both titles start as the current bar title; the drawer callbacks below switch between
		// them.
		mTitle = mDrawerTitle = getSupportActionBar().getTitle();

		// load slide menu items
		navMenuIcons = getResources().obtainTypedArray(
				R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		// Row i takes icon i of nav_drawer_icons (0 through 9), so moving a row means moving its
		// icon in that array too.
		navDrawerItems = new ArrayList<NavDrawerItem>();

		// adding nav drawer items to array
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_home)
				.toString(), navMenuIcons.getResourceId(0, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_offers)
				.toString(), navMenuIcons.getResourceId(1, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_videos)
				.toString(), navMenuIcons.getResourceId(2, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_ouroffers)
				.toString(), navMenuIcons.getResourceId(3, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_redeem)
				.toString(), navMenuIcons.getResourceId(4, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_refer)
				.toString(), navMenuIcons.getResourceId(5, -1)));
		navDrawerItems
				.add(new NavDrawerItem(getText(R.string.drawer_youractivity)
						.toString(), navMenuIcons.getResourceId(6, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_support)
				.toString(), navMenuIcons.getResourceId(7, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_Profile)
				.toString(), navMenuIcons.getResourceId(8, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_logout)
				.toString(), navMenuIcons.getResourceId(9, -1)));

		// Recycle the typed array
		navMenuIcons.recycle();

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		mDrawerList.setAdapter(adapter);

		// The same string serves as the open and the close description for the toggle.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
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
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		ImageView drawer_icon = (ImageView) findViewById(R.id.drawer_icon);
		drawer_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the drawer docked on the left edge, the same drawer the toggle controls.
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});

		// set balance
		mTitleActionBar = (TextView) findViewById(R.id.title);
		mTitleActionBar.setText(getSupportActionBar().getTitle());

		mToolBarBalance = (TextView) findViewById(R.id.toolbarBalance);
		// Prefixing "" makes a String, so the balance is shown as text and not looked up as a
		// resource id by setText(int).
		mToolBarBalance.setText("" + App.getInstance().getBalance());

		TextView Video_Tip_Text = (TextView) findViewById(R.id.Video_Tip_Text);
		Video_Tip_Text.setText(Html.fromHtml(getString(R.string.Video_tips)));

		TextView notice_50_percent = (TextView) findViewById(R.id.notice_50_percent);
		// Only the value 1 shows the notice; any other value keeps the layout's own visibility.
		if (App.getInstance().getEARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM() == 1)
			notice_50_percent.setVisibility(View.VISIBLE);

		// Final so the Vungle tap handler can capture it; the settings below shape every playAd
		// call that passes this config.
		final AdConfig globalAdConfig = vunglePub.getGlobalAdConfig();

		// Video Views
		// Vungle Video View
		// enable sound
		globalAdConfig.setSoundEnabled(true);
		// play incentivized ads
		globalAdConfig.setIncentivized(true);
		// use this to assign a unique identifier to a user
		globalAdConfig.setIncentivizedUserId("" + App.getInstance().getId());

		// use the following to customize the dialog that is displayed to the
		// user when canceling an incentivized ad
		globalAdConfig.setIncentivizedCancelDialogTitle("Close Video?");
		globalAdConfig
				.setIncentivizedCancelDialogBodyText("Closing this video early will prevent you from earning your reward. Are you sure?");
		globalAdConfig
				.setIncentivizedCancelDialogCloseButtonText("Close video");
		globalAdConfig
				.setIncentivizedCancelDialogKeepWatchingButtonText("Keep watching");

		// Pairs with clearEventListeners in onDestroy.
		vunglePub.setEventListeners(vungleListener);

		Vungle_video = (LinearLayout) findViewById(R.id.Vungle_video);

		// Only 0 hides the tile; any other value leaves it visible. The tap handler is still
		// attached below but cannot be reached while hidden.
		if (App.getInstance().getVungle_Video_flag() == 0) {
			Vungle_video.setVisibility(View.GONE);
		}

		Vungle_video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Answers.getInstance().logCustom(
						new CustomEvent("Vungle Video Clicked"));
				// Playability is checked on each tap; the first event records the tap and a second
				// records whether a video played or the toast was shown.
				if (vunglePub.isAdPlayable()) {
					Answers.getInstance().logCustom(
							new CustomEvent("Vungle Available"));
					vunglePub.playAd(globalAdConfig);
				} else {
					Answers.getInstance().logCustom(
							new CustomEvent("Vungle Not Available"));
					Toast.makeText(WatchVideosActivity.this,
							getString(R.string.no_videos_msg),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		VungleCoins = (TextView) findViewById(R.id.VungleCoins);
		// The amount is joined to " Coins", so 10 shows as "10 Coins".
		VungleCoins.setText(App.getInstance().getVUNGLE_COIN_PER_VIDEO()
				+ " Coins");

		// Native X
		NativeX_video = (LinearLayout) findViewById(R.id.NativeX_video);
		if (App.getInstance().getNativex_Video_flag() == 0) {
			NativeX_video.setVisibility(View.GONE);
		}
		NativeXCoins = (TextView) findViewById(R.id.NativeX_Coins);
		NativeXCoins.setText(App.getInstance().getNATIVEX_COIN_PER_VIDEO()
				+ " Coins");

		// Adcolony Video View
		AdColony.addV4VCListener(adcolonyListener);
		// The listener was added just above, before the tile exists, so rewards are caught from
		// any AdColony ad shown while this activity lives.
		Adcolony_video = (LinearLayout) findViewById(R.id.Adcolony_video);

		if (App.getInstance().getAdcolony_Video_flag() == 0) {
			Adcolony_video.setVisibility(View.GONE);
		}
		Adcolony_video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Answers.getInstance().logCustom(
						new CustomEvent("Adcolony Video Clicked"));
				// A new ad object is made for each tap, and readiness is checked for that zone at
				// that moment.
				AdColonyV4VCAd ad = new AdColonyV4VCAd(
						"YOUR_ADCOLONY_ZONE_ID");
				if (ad.isReady()) {
					Answers.getInstance().logCustom(
							new CustomEvent("Adcolony Available"));
					ad.show();
				} else {
					Answers.getInstance().logCustom(
							new CustomEvent("Adcolony Not Available"));

					Toast.makeText(WatchVideosActivity.this,
							getString(R.string.no_videos_msg),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		AdcolonyCoins = (TextView) findViewById(R.id.Adcolony_Coins);
		AdcolonyCoins.setText(App.getInstance().getADCOLONY_COIN_PER_VIDEO()
				+ " Coins");

		// Supersonic Video
		Supersonic_video = (LinearLayout) findViewById(R.id.Supersonic_video);

		if (App.getInstance().getSupersonic_Video_flag() == 0) {
			Supersonic_video.setVisibility(View.GONE);
		}

		// Availability is asked when the tile is tapped, as the other networks' tiles do.
		// The listener is attached to mMediationAgent while videos are shown through
		// mMediationVideoAgent; both come from MainActivity.
		mMediationAgent.setRewardedVideoListener(mRewardedVideoListener);

		Supersonic_video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Answers.getInstance().logCustom(
						new CustomEvent("SuperSonic Video Clicked"));

				if (mMediationVideoAgent.isRewardedVideoAvailable()) {
					Answers.getInstance().logCustom(
							new CustomEvent("SuperSonic Available"));

					// Shows the video for the named placement; a reward then reaches
					// onRewardedVideoAdRewarded.
					mMediationVideoAgent
							.showRewardedVideo("DefaultRewardedVideo");
				} else {
					Answers.getInstance().logCustom(
							new CustomEvent("SuperSonic Not Available"));
					Toast.makeText(WatchVideosActivity.this,
							getString(R.string.no_videos_msg),
							Toast.LENGTH_LONG).show();
				}

			}
		});

		SupersonicCoins = (TextView) findViewById(R.id.Supersonic_Coins);
		SupersonicCoins.setText(App.getInstance()
				.getSUPERSONIC_COIN_PER_VIDEO() + " Coins");

		Adscend_video = (LinearLayout) findViewById(R.id.Adscend_video);

		// Uses its own setting, getShow_adscend_videos, but the same rule: 0 hides the tile.
		if (App.getInstance().getShow_adscend_videos() == 0) {
			Adscend_video.setVisibility(View.GONE);
		}

		Adscend_video.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Answers.getInstance().logCustom(
						new CustomEvent("Adscend Video Clicked"));

				// Request code 1; no result of the Adscend page is read back.
				startActivityForResult(AdscendVideointent, 1);
			}
		});

		AdscendCoins = (TextView) findViewById(R.id.Adscend_Coins);
		AdscendCoins.setText(App.getInstance().getADSCEND_COIN_PER_VIDEO()
				+ " Coins");

		Log.v("Adcolony-video", "onCreate");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Log.v("Adcolony-video", "On Destroy");
		// Removes each listener registered in onCreate.
		vunglePub.clearEventListeners();
		AdColony.removeV4VCListener(adcolonyListener);
		mMediationAgent.removeRewardedVideoListener();

	}

	public void onPause() {
		super.onPause();
		vunglePub.onPause();
		// A NativeX ad is fetched on pause and again on resume, so one may be ready when the tile
		// is tapped; events go to onEvent.
		MonetizationManager.fetchAd(this,
				NativeXAdPlacement.Level_Completed, this);
		AdColony.pause();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The banner is requested again on every resume.
		showBannerAd(this);

		// A set flag (armed by a completed video) shows an interstitial and is used up.
		if (App.getInstance().getShowInterstitialFlag()) {
			showInterstitial(this);
		}
		vunglePub.onResume();
		MonetizationManager.fetchAd(this,
				NativeXAdPlacement.Level_Completed, this);
		AdColony.resume(this);
	}

	public void OnButtonMultiofferVideoClick(View v) {
		Log.d("Click button", "OnButtonMultiofferVideoClick");
		Answers.getInstance().logCustom(
				new CustomEvent("NativeX Clicked"));
		// When _canShowAds is false, the tap only logs the click, with no toast or ad.
		if (_canShowAds) {
			// Readiness comes from the fetches made in onPause and onResume for the same
			// placement.
			if (MonetizationManager.isAdReady(NativeXAdPlacement.Level_Completed)) {

				Answers.getInstance().logCustom(
						new CustomEvent("NativeX Available"));
				MonetizationManager.showReadyAd(this,
						NativeXAdPlacement.Level_Completed, this);

			} else {
				Answers.getInstance().logCustom(
						new CustomEvent("NativeX Not Available"));
				Toast.makeText(WatchVideosActivity.this,
						getString(R.string.no_videos_msg), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	public void onEvent(AdEvent event, AdInfo adinfo, String msg) {

		switch (event) {

		// Closing a NativeX ad opens a new session for this user, with this activity again
		// receiving events.
		case DISMISSED:
			MonetizationManager.createSession(
					getApplicationContext(),
					"YOUR_NATIVEX_APP_ID",
					"" + App.getInstance().getId(),
					this);

			break;
		// A completed NativeX video sets the same flag as the other networks' rewards.
		case VIDEO_COMPLETED:
			App.getInstance().setShowInterstitialFlag(true);
			break;
		// All other NativeX events are ignored.
		default:
			break;
		}

	}

}
