/*
 * Checks the navigation drawer shared by the app's screens, which all extend MainActivity. On the
 * home screen the drawer opens, closes on a tap and starts the videos screen; on each of eleven
 * screens it lists ten entries with logout last. Each test signs in with 180 coins through
 * TestAccount and stops the server in finally, as the class has no @After.
 */
package com.alvenex.pocketbounty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rewardsapi.RewardsApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void homeShowsServerBalanceAndDrawerOpensVideos() throws Exception {
		RewardsApiServer server = TestAccount.signIn(180);
		try {
			MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The toolbar turns to 180 only once the account has come back from the server.
			TestAccount.waitUntil(() -> "180".contentEquals(home.mToolBarBalance.getText()));

			home.findViewById(R.id.drawer_icon).performClick();
			ListView drawer = home.mDrawerList;
			assertEquals(View.VISIBLE, drawer.getVisibility());
			// Row 2 is the videos entry, and the tap must also hide the drawer list.
			drawer.performItemClick(drawer.getAdapter().getView(2, null, drawer), 2, 2);
			assertEquals(View.GONE, drawer.getVisibility());

			Intent next = shadowOf(home).getNextStartedActivity();
			assertEquals(WatchVideosActivity.class.getName(), next.getComponent().getClassName());
			WatchVideosActivity videos = Robolectric.buildActivity(WatchVideosActivity.class, next).setup().get();
			// The new screen shows 180 at once, without waiting, and the Vungle tile shows 10
			// Coins with no coins flag set on the server.
			assertEquals("180", videos.mToolBarBalance.getText().toString());
			assertEquals("10 Coins", ((TextView) videos.findViewById(R.id.VungleCoins)).getText().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void everyScreenListsTheTenDrawerEntriesOnceLogoutLast() throws Exception {
		RewardsApiServer server = TestAccount.signIn(180);
		try {
			for (Class<? extends MainActivity> screen : List.of(MainActivity.class, GameZone.class, Coinflipper.class,
					DiceRoller.class, WatchVideosActivity.class, WebviewActivity.class, PaypalRedeemActivity.class,
					AmazonRedeemActivity.class, AmazonINRedeemActivity.class, FlipkartRedeemActivity.class,
					GooglePlayIndiaRedeemActivity.class)) {
				MainActivity s = Robolectric.buildActivity(screen).setup().get();
				// The simple name labels a failure with the screen that caused it; index 9 is the
				// tenth and last row.
				assertEquals(screen.getSimpleName(), 10, s.mDrawerList.getAdapter().getCount());
				assertEquals(s.getString(R.string.drawer_logout), ((NavDrawerItem) s.mDrawerList.getAdapter().getItem(9)).getTitle());
			}
		} finally {
			server.stop();
		}
	}
}
