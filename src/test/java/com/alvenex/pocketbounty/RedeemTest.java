/*
 * Tests redeeming coins on each payout screen. A tier is tapped and an e-mail is entered into its
 * dialog; the server then either records the redemption and lowers the balance or refuses with a
 * message. signIn starts a server per test, sets the Redeem_1 flag and a device identity, and
 * waits until home has the balance; offer registers a tier, named and priced by string resources,
 * for the server to accept. redeems runs the full path from the drawer for one screen, while the
 * other tests cover a missing IMEI, a tier above the balance, bad e-mails, server refusals and a
 * hidden first tier.
 */
package com.alvenex.pocketbounty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rewardsapi.RewardsApiServer;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

	private RewardsApiServer server;

	@After
	public void stopServer() {
		// Skips the stop for a test that never signed in.
		if (server != null) {
			server.stop();
		}
	}

	private static String str(int id) {
		// Tier names, prices and messages are read from the app's string resources, so the tests
		// follow whatever those hold.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Signs in on a device with an IMEI and ANDROID_ID; the home screen loads App's balance and flags from the server. */
	private MainActivity signIn(long balance, String redeem1) throws Exception {
		server = TestAccount.signIn(balance);
		// Set before home loads, so the redeem screens see it; 1 shows each screen's first tier
		// and 0 hides it.
		server.setFlag("Redeem_1", redeem1);
		Application app = RuntimeEnvironment.getApplication();
		// The device gets a fixed IMEI and ANDROID_ID; the redemption record carries the IMEI as
		// deviceImei.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestAccount.waitUntil(() -> ("" + balance).contentEquals(home.mToolBarBalance.getText()));
		return home;
	}

	private void offer(int type, int value) {
		// Without a matching option the server refuses the request, as
		// requestTheServerRefusesShowsItsMessage shows.
		server.addRedeemOption(str(type), Long.parseLong(str(value)));
	}

	private static MainActivity open(Class<? extends MainActivity> screen) {
		// Opened directly, after signIn has loaded the account and flags on the home screen.
		return Robolectric.buildActivity(screen).setup().get();
	}

	/** Taps the tier, types the e-mail into its dialog and presses OK; returns the e-mail dialog. */
	private static AlertDialog submit(MainActivity screen, int button, String email) {
		// The tap opens the e-mail dialog only when the balance covers the tier.
		screen.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.enter_email)).setText(email);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after OK lets the validation toast or the queued request start.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static void waitForToast(int text) throws InterruptedException {
		TestAccount.waitUntil(() -> str(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Home's drawer, Redeem, the choice-th screen; a good e-mail redeems the tier: 309 toast, the tier's value off the balance on the server and in the toolbar. */
	private void redeems(int choice, Class<? extends MainActivity> screen, int button, int type, int value, int firstRow) throws Exception {
		// 30000 coins covers the tier tested on each screen.
		MainActivity home = signIn(30000, "1");
		offer(type, value);
		home.findViewById(R.id.drawer_icon).performClick();
		// Drawer row 4 is Redeem; it opens a choice dialog whose item index picks the payout
		// screen.
		home.mDrawerList.performItemClick(home.mDrawerList.getAdapter().getView(4, null, home.mDrawerList), 4, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		MainActivity s = Robolectric.buildActivity(screen, next).setup().get();
		// A firstRow of 0 skips the visibility check, as for the Google Play India screen.
		if (firstRow != 0) {
			assertEquals(View.VISIBLE, s.findViewById(firstRow).getVisibility());
		}
		submit(s, button, "user@mail.example");
		waitForToast(R.string.success_withdrawal_msg);
		// The start less the tier's price string, e.g. a price of 1000 would leave 29000; the
		// server and the toolbar must both show it.
		String left = "" + (30000 - Long.parseLong(str(value)));
		assertEquals(left, "" + server.getBalance(TestAccount.ID));
		TestAccount.waitUntil(() -> left.contentEquals(s.mToolBarBalance.getText()));
		List<String> done = server.getRedemptions(TestAccount.ID);
		assertEquals(1, done.size());
		// The record must hold type, amount and e-mail next to each other, in this order.
		assertTrue(done.get(0), done.get(0).contains("\"type\":\"" + str(type) + "\",\"amount\":" + str(value)
				+ ",\"email\":\"user@mail.example\""));
	}

	@Test
	public void paypalRedeems() throws Exception {
		redeems(0, PaypalRedeemActivity.class, R.id.btn_paypal_1, R.string.paypal_1_type, R.string.paypal_1_value, R.id.Paypal_1);
	}

	@Test
	public void amazonRedeems() throws Exception {
		redeems(1, AmazonRedeemActivity.class, R.id.btn_amazon_2, R.string.amazon_2_type, R.string.amazon_2_value, R.id.Amazon_1);
	}

	@Test
	public void amazonIndiaRedeems() throws Exception {
		redeems(2, AmazonINRedeemActivity.class, R.id.btn_amazonIN_5, R.string.amazonIN_5_type, R.string.amazonIN_5_value, R.id.AmazonIN_1);
	}

	@Test
	public void flipkartRedeems() throws Exception {
		redeems(3, FlipkartRedeemActivity.class, R.id.btn_flipkart_10, R.string.flipkart_10_type, R.string.flipkart_10_value, R.id.Flipkart_1);
	}

	@Test
	public void googlePlayIndiaRedeems() throws Exception {
		redeems(4, GooglePlayIndiaRedeemActivity.class, R.id.btn_googleplay_inr_25, R.string.googleplay_inr_25_type,
				R.string.googleplay_inr_25_value, 0);
	}

	@Test
	public void redeemsOnADeviceWithoutImei() throws Exception {
		signIn(30000, "1");
		// The IMEI is cleared after sign-in but before the redeem screen reads it, and the record
		// then carries an empty deviceImei.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(null);
		offer(R.string.amazon_2_type, R.string.amazon_2_value);
		submit(open(AmazonRedeemActivity.class), R.id.btn_amazon_2, "user@mail.example");
		waitForToast(R.string.success_withdrawal_msg);
		String done = server.getRedemptions(TestAccount.ID).get(0);
		assertTrue(done, done.contains("\"deviceImei\":\"\""));
	}

	@Test
	public void tierAboveBalanceNeedsMoreCoinsAndAsksNothing() throws Exception {
		signIn(1500, "1");
		offer(R.string.paypal_2_type, R.string.paypal_2_value);
		// paypal_2 costs more than 1500, so the tap stops at a toast: no e-mail dialog is ever
		// created and the balance stays.
		open(PaypalRedeemActivity.class).findViewById(R.id.btn_paypal_2).performClick();
		assertEquals(str(R.string.need_more_coins), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1500, server.getBalance(TestAccount.ID));
	}

	@Test
	public void emptyOrMalformedEmailShowsEmailErrorAndSendsNothing() throws Exception {
		signIn(30000, "1");
		offer(R.string.amazon_2_type, R.string.amazon_2_value);
		MainActivity s = open(AmazonRedeemActivity.class);
		// An empty address, one without a domain, and one without an @ sign.
		for (String email : new String[] {"", "user@", "user mail.example"}) {
			// Resetting toasts makes each check see only this round's toast.
			ShadowToast.reset();
			AlertDialog dialog = submit(s, R.id.btn_amazon_2, email);
			assertEquals(email, str(R.string.error_valid_withdrawal_email), ShadowToast.getTextOfLatestToast());
			// no progress dialog came up: no request was queued
			assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		}
		assertEquals(30000, server.getBalance(TestAccount.ID));
		assertTrue(server.getRedemptions(TestAccount.ID).isEmpty());
	}

	@Test
	public void requestTheServerRefusesShowsItsMessage() throws Exception {
		signIn(5000, "1");
		MainActivity s = open(FlipkartRedeemActivity.class);
		// No option is registered yet, so the server answers this request as not valid.
		submit(s, R.id.btn_flipkart_2, "user@mail.example");
		waitForToast(R.string.error_not_valid_request);

		offer(R.string.flipkart_2_type, R.string.flipkart_2_value);
		// Re-adding the account drops the server's balance to 500 while the screen still holds
		// 5000, so the request goes out and only the server refuses it for lack of coins.
		server.addAccount(TestAccount.ID, TestAccount.USERNAME, TestAccount.ACCESS_TOKEN, 500);
		submit(s, R.id.btn_flipkart_2, "user@mail.example");
		waitForToast(R.string.error_insufficient_balance);
		assertEquals(500, server.getBalance(TestAccount.ID));
		assertTrue(server.getRedemptions(TestAccount.ID).isEmpty());
		// The refused request leaves the toolbar at the balance it loaded.
		assertEquals("5000", s.mToolBarBalance.getText().toString());
	}

	@Test
	public void redeem1ZeroHidesFirstTier() throws Exception {
		// Redeem_1 of 0 hides the first tier on the four screens that have one.
		signIn(30000, "0");
		assertEquals(View.GONE, open(PaypalRedeemActivity.class).findViewById(R.id.Paypal_1).getVisibility());
		assertEquals(View.GONE, open(AmazonRedeemActivity.class).findViewById(R.id.Amazon_1).getVisibility());
		assertEquals(View.GONE, open(AmazonINRedeemActivity.class).findViewById(R.id.AmazonIN_1).getVisibility());
		assertEquals(View.GONE, open(FlipkartRedeemActivity.class).findViewById(R.id.Flipkart_1).getVisibility());
	}
}
