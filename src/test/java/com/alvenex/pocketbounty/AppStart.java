/*
 * Robolectric test that signs a test account into a rewards server, launches the app's launcher
 * activity, waits for the toolbar to show the server's balance, prints the title, balance and
 * drawer items, and saves a PNG of the screen. The server is stopped in finally so it ends even
 * when a step fails.
 */
package com.alvenex.pocketbounty;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rewardsapi.RewardsApiServer;

/** The app's start: opens the launcher activity as a user would, prints the home screen and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		RewardsApiServer server = TestAccount.signIn(250);
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.alvenex.pocketbounty");
			// Checks that the package's launch intent points at MainActivity before starting the
			// activity with that intent.
			assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
			final MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			final String balance = "" + server.getBalance(TestAccount.ID);
			// The toolbar may not show the balance right after setup, so the test polls until its
			// text equals the server's figure.
			TestAccount.waitUntil(() -> balance.contentEquals(home.mToolBarBalance.getText()));

			System.out.println("Title:   " + home.mTitleActionBar.getText());
			System.out.println("Balance: " + home.mToolBarBalance.getText() + " coins");
			for (NavDrawerItem item : home.navDrawerItems) {
				System.out.println("Drawer:  " + item.getTitle());
			}

			View screen = home.getWindow().getDecorView();
			// The bitmap matches the decor view's laid-out size, set by the w360dp-h640dp-xhdpi
			// qualifiers.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/start.png");
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen:  " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}
}
