/*
 * Drives the ad SDK classes VunglePub, AdColony, Supersonic and MonetizationManager through static
 * setAdReady switches and reads what they played from their getShown lists. noAdReady clears both
 * before each test and then signs in with 1000 coins against a server seeded with Random(7).
 * Server flags set before home() loads the account steer the coin labels, the tile visibility, and
 * how often and which game-result ad shows. home, drawer, game and play chain the screens, waiting
 * for server answers through TestAccount.waitUntil.
 */
package com.alvenex.pocketbounty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alvenex.pocketbounty.app.App;
import com.jirbo.adcolony.AdColony;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.vungle.publisher.VunglePub;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import rewardsapi.RewardsApiServer;

/** Watch videos, the game-result ads and the web view, each from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
	/**
	 * The AdColony zone and the interstitial placement that the shown lists are checked against.
	 */
	private static final String ZONE = "YOUR_ADCOLONY_ZONE_ID", INTERSTITIAL = NativeXAdPlacement.Interstitial;
	/**
	 * Video tiles in screen order: Vungle, NativeX, AdColony, Supersonic, Adscend; indices 0 to 3
	 * play ads, and 4 opens a web page.
	 */
	private static final int[] TILES = {R.id.Vungle_video, R.id.NativeX_video, R.id.Adcolony_video,
			R.id.Supersonic_video, R.id.Adscend_video};
	private RewardsApiServer server;

	@Before
	public void noAdReady() throws Exception {
		// Every SDK starts with no ad ready, including each NativeX placement the tests touch.
		VunglePub.setAdReady(false);
		AdColony.setAdReady(ZONE, false);
		Supersonic.setAdReady(false);
		for (String p : new String[] {NativeXAdPlacement.Level_Completed, NativeXAdPlacement.Banner, INTERSTITIAL,
				"rewarded", "non-rewarded"}) {
			MonetizationManager.setAdReady(p, false);
		}
		// The shown lists record every ad played and are emptied so that counts start at zero in
		// each test.
		for (List<String> shown : List.of(VunglePub.getShown(), AdColony.getShown(), Supersonic.getShown(),
				MonetizationManager.getShown())) {
			shown.clear();
		}
		// Signed in after the reset, with the 1000 coins that home() waits for.
		server = TestAccount.signIn(new RewardsApiServer(new Random(7)), 1000);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void watchVideosPlaysReadyAdsArmsInterstitialAndOpensAdscend() throws Exception {
		String[] coins = {"VUNGLE", "NATIVEX", "ADCOLONY", "SUPERSONIC", "ADSCEND"};
		for (int i = 0; i < coins.length; i++) {
			// Coins per video run from 5 to 9, one value per network, so each label matches only
			// its own flag.
			server.setFlag(coins[i] + "_COIN_PER_VIDEO", "" + (5 + i));
		}
		MainActivity home = home();
		VunglePub.setAdReady(true);
		AdColony.setAdReady(ZONE, true);
		MonetizationManager.setAdReady(NativeXAdPlacement.Level_Completed, true);
		ActivityController<WatchVideosActivity> screen = drawer(home, 2, WatchVideosActivity.class);
		WatchVideosActivity videos = screen.get();
		Supersonic.setAdReady(true); // ready only once the screen is open: the tile asks at tap time
		int[] labels = {R.id.VungleCoins, R.id.NativeX_Coins, R.id.Adcolony_Coins, R.id.Supersonic_Coins, R.id.Adscend_Coins};
		for (int i = 0; i < labels.length; i++) {
			assertEquals((5 + i) + " Coins", ((TextView) videos.findViewById(labels[i])).getText().toString());
		}

		// Each resume with the flag set shows an interstitial and uses the flag up; a completed video sets it again.
		for (int i = 0; i < 4; i++) {
			MonetizationManager.setAdReady(INTERSTITIAL, true);
			screen.pause().resume();
			assertFalse(App.getInstance().getShowInterstitialFlag());
			// Tiles 0 to 3 are the four ad networks; Adscend is tapped separately below.
			videos.findViewById(TILES[i]).performClick();
			assertTrue(App.getInstance().getShowInterstitialFlag());
		}
		MonetizationManager.setAdReady(INTERSTITIAL, true);
		screen.pause().resume();
		// the first resume came before any video, so it showed none
		assertEquals(4, Collections.frequency(MonetizationManager.getShown(), INTERSTITIAL));
		// The NativeX tile played the Level_Completed placement alongside the four interstitials.
		assertTrue(MonetizationManager.getShown().contains(NativeXAdPlacement.Level_Completed));
		// Vungle was shown for the account ID, AdColony for the zone and Supersonic for its
		// default rewarded placement, each exactly once.
		assertEquals(List.of("" + TestAccount.ID), VunglePub.getShown());
		assertEquals(List.of(ZONE), AdColony.getShown());
		assertEquals(List.of("DefaultRewardedVideo"), Supersonic.getShown());
		// No tile has toasted yet, as each had an ad ready when tapped.
		assertEquals(0, ShadowToast.shownToastCount());
		// A second Supersonic tap finds no ad ready and only toasts.
		videos.findViewById(R.id.Supersonic_video).performClick();
		assertEquals(videos.getString(R.string.no_videos_msg), ShadowToast.getTextOfLatestToast());

		videos.findViewById(R.id.Adscend_video).performClick();
		Intent adscend = shadowOf(videos).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), adscend.getComponent().getClassName());
		// Adscend opens the web view with its URL plus the account ID in the VIEW_URL extra.
		assertEquals(home.getString(R.string.adscend_videos_url) + TestAccount.ID, adscend.getStringExtra("VIEW_URL"));
		screen.pause().stop().destroy();
	}

	@Test
	public void flagZeroHidesTileAndNoReadyAdShowsNoVideos() throws Exception {
		// Flags must be set before home() loads them.
		server.setFlag("Supersonic_Video_flag", "0");
		server.setFlag("Show_adscend_videos", "0");
		ActivityController<WatchVideosActivity> screen = drawer(home(), 2, WatchVideosActivity.class);
		WatchVideosActivity videos = screen.get();
		for (int i = 0; i < TILES.length; i++) {
			// Only Supersonic and Adscend, indices 3 and 4, are hidden.
			assertEquals(i < 3 ? View.VISIBLE : View.GONE, videos.findViewById(TILES[i]).getVisibility());
		}
		for (int i = 0; i < 3; i++) {
			videos.findViewById(TILES[i]).performClick();
			// Each tap without a ready ad adds exactly one no-videos toast.
			assertEquals(i + 1, ShadowToast.shownToastCount());
			assertEquals(videos.getString(R.string.no_videos_msg), ShadowToast.getTextOfLatestToast());
		}
		assertTrue(VunglePub.getShown().isEmpty() && AdColony.getShown().isEmpty() && MonetizationManager.getShown().isEmpty());
		screen.pause().stop().destroy();
	}

	/** Default frequency 3, mode 2: every third result dialog's OK shows an interstitial, the others none. */
	@Test
	public void gameResultsShowInterstitialEveryThirdOk() throws Exception {
		Activity game = game(R.id.Coin_flipper, Coinflipper.class, R.id.radioHeads);
		for (int round = 1; round <= 6; round++) {
			MonetizationManager.setAdReady(INTERSTITIAL, true);
			play(game);
			// Integer division gives the expected count: rounds 1 and 2 show none, rounds 3 to 5
			// show one, and round 6 shows two.
			assertEquals(round / 3, MonetizationManager.getShown().size());
		}
		// Every round is also a bet logged on the server.
		assertEquals(6, server.getBets(TestAccount.ID).size());
	}

	/** Mode 3: the non-rewarded ad, an interstitial when none is ready, and the count starts again after each. */
	@Test
	public void nonRewardedModeFallsBackAndRestartsCount() throws Exception {
		// Every second result is due, in mode 3.
		server.setFlag("Show_Ads_Frequency", "2");
		server.setFlag("Show_Game_Result_Ads", "3");
		Activity game = game(R.id.Dice_roller, DiceRoller.class, R.id.choice_1);
		for (int round = 1; round <= 4; round++) {
			// The non-rewarded ad is ready only in rounds 1 to 3. Round 2 shows it and round 4
			// falls back to the interstitial, while rounds 1 and 3 are not due.
			MonetizationManager.setAdReady("non-rewarded", round < 4);
			MonetizationManager.setAdReady(INTERSTITIAL, true);
			play(game);
		}
		assertEquals(List.of("non-rewarded", INTERSTITIAL), MonetizationManager.getShown());
	}

	@Test
	public void webViewKeepsItsDomainOpensOthersOutsideAndShowsLoading() throws Exception {
		MainActivity home = home();
		WebviewActivity page = drawer(home, 3, WebviewActivity.class).get();
		WebView web = page.findViewById(R.id.webview01);
		ShadowWebView shadow = shadowOf(web);
		String url = home.getString(R.string.our_offers_url);
		// The web view starts at the offers URL.
		assertEquals(url, shadow.getLastLoadedUrl());

		WebViewClient client = shadow.getWebViewClient();
		// The client's callbacks are called directly: a page start shows the loading dialog and
		// its finish hides it.
		client.onPageStarted(web, url + "next", null);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		client.onPageFinished(web, url + "next");
		assertFalse(loading.isShowing());

		// A link that extends the offers URL stays in the web view: false lets it load, and no
		// screen starts.
		assertFalse(client.shouldOverrideUrlLoading(web, url + "next"));
		assertNull(shadowOf(page).getNextStartedActivity());
		// Each link is handed out as ACTION_VIEW with the URL unchanged: a foreign host, a host
		// that only begins with another name's labels, and one with text before an @.
		for (String other : new String[] {"https://elsewhere.example/x", "https://rewards.example.elsewhere.example/x",
				"https://rewards.example@elsewhere.example/x"}) {
			assertTrue(client.shouldOverrideUrlLoading(web, other));
			Intent out = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, out.getAction());
			assertEquals(other, out.getDataString());
		}
		// a link that no app opens is dropped, and the screen stays
		shadowOf(page.getApplication()).checkActivities(true);
		// The client still reports the link as handled.
		assertTrue(client.shouldOverrideUrlLoading(web, "unknown-scheme:x"));
		assertFalse(page.isFinishing());
	}

	/** The home screen once the account's data (balance and flags) has come back. */
	private MainActivity home() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The toolbar reaches 1000 only once the account data has arrived.
		TestAccount.waitUntil(() -> "1000".contentEquals(home.mToolBarBalance.getText()));
		return home;
	}

	private static <T extends Activity> ActivityController<T> drawer(MainActivity home, int row, Class<T> screen) {
		home.findViewById(R.id.drawer_icon).performClick();
		// The controller is returned rather than the activity, so tests can pause and resume the
		// screen.
		home.mDrawerList.performItemClick(home.adapter.getView(row, null, home.mDrawerList), row, row);
		return Robolectric.buildActivity(screen, shadowOf(home).getNextStartedActivity()).setup();
	}

	/** Home → Game Zone → the game's tile, with a choice made. */
	private Activity game(int tile, Class<? extends Activity> type, int choice) throws Exception {
		MainActivity home = home();
		home.findViewById(R.id.game_zone).performClick();
		// Each screen is built from the intent that the previous tap started.
		Activity zone = Robolectric.buildActivity(GameZone.class, shadowOf(home).getNextStartedActivity()).setup().get();
		zone.findViewById(tile).performClick();
		Activity game = Robolectric.buildActivity(type, shadowOf(zone).getNextStartedActivity()).setup().get();
		// The choice is made once here; play then only taps the play button.
		game.findViewById(choice).performClick();
		return game;
	}

	/** One bet: waits for the result dialog and taps its OK. */
	private static void play(Activity game) throws Exception {
		// The latest dialog before the tap tells the new result dialog apart.
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		game.findViewById(R.id.btn_flipCoin).performClick();
		TestAccount.waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs are AlertDialogs too and are skipped; the wait needs a new result
			// dialog that is showing.
			return d != before && !(d instanceof ProgressDialog) && d.isShowing();
		});
		// Pressing OK is where a game-result ad that is due gets shown; idling lets it run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
