/*
 * Drives the game screens through Robolectric against a RewardsApiServer that each test starts:
 * the Game Zone's unlock check, coin flip and dice roll bets, the bet history, and the coin flip's
 * failure paths. Each test signs in through TestAccount, which starts the server and stores the
 * account. It then taps views and uses TestAccount.waitUntil to pump the main looper until the
 * server's answer has reached the UI. Tests that need fixed outcomes seed the server with
 * Random(1). The helpers play, bets, msg, click and open each reduce a bet, the server's bet log,
 * a dialog's text, a button tap or a started screen to one call.
 */
package com.alvenex.pocketbounty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvenex.pocketbounty.app.App;

import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rewardsapi.RewardsApiServer;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
	// Seed 1 draws heads then tails for the coin, 4 then 5 for the die.
	private RewardsApiServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void gameZoneOpensGamesFromUnlockBalanceElseUnlockDialogOpensOffers() throws Exception {
		// With 100 coins both games open, so the default unlock balance is met; the toolbar check
		// waits until home has loaded the account from the server.
		server = TestAccount.signIn(100);
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		TestAccount.waitUntil(() -> "100".contentEquals(home.get().mToolBarBalance.getText()));
		home.get().findViewById(R.id.game_zone).performClick();
		// open asserts the intent the tap started and builds the Game Zone from it.
		GameZone zone = open(home.get(), GameZone.class);
		zone.findViewById(R.id.Coin_flipper).performClick();
		// Reading the next started intent also consumes it, so the dice check below sees only its
		// own tap.
		assertEquals(Coinflipper.class.getName(), shadowOf(zone).getNextStartedActivity().getComponent().getClassName());
		zone.findViewById(R.id.Dice_roller).performClick();
		assertEquals(DiceRoller.class.getName(), shadowOf(zone).getNextStartedActivity().getComponent().getClassName());

		// The flag is raised to 101, one above the account's 100. Pausing and resuming home makes
		// it fetch the flags again. The wait ends once App holds the new value, which the already
		// open Game Zone uses at tap time.
		server.setFlag("UnlockGameZoneBalance", "101");
		home.pause().resume();
		TestAccount.waitUntil(() -> App.getInstance().getUnlockGameZoneBalance() == 101);
		zone.findViewById(R.id.Dice_roller).performClick();
		// Below the unlock balance no game starts; a dialog states the coins required instead.
		assertNull(shadowOf(zone).getNextStartedActivity());
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("101 Coins to play this game.", msg(unlock));
		// The negative button closes the dialog and starts the offers screen, which open then
		// asserts.
		click(unlock, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(unlock.isShowing());
		open(zone, MyOffersActivity.class);
	}

	@Test
	public void coinFlipNeedsASideThenTheServerSettlesWinAndLoss() throws Exception {
		server = TestAccount.signIn(new RewardsApiServer(new Random(1)), 100);
		Coinflipper flipper = Robolectric.buildActivity(Coinflipper.class).setup().get();
		// Tapping flip before choosing a side only toasts.
		flipper.findViewById(R.id.btn_flipCoin).performClick();
		assertEquals("Please select Heads or Tails", ShadowToast.getTextOfLatestToast());

		flipper.findViewById(R.id.radioHeads).performClick();
		// Bet index 1 wins on the first flip and loses on the second. The server's balance ends at
		// the starting 100, so the win and the loss cancel out.
		assertEquals("Result is: Heads. You won 40 Coins", msg(play(flipper, 1)));
		assertEquals("Result is: Tails. Try Again!", msg(play(flipper, 1)));
		assertEquals(100, server.getBalance(TestAccount.ID));
		// Heads is sent as choice 1, and both bets are logged with their outcomes.
		assertEquals("1 true 1 false", bets());
	}

	@Test
	public void diceRollSettlesWinAndLossOnTheServer() throws Exception {
		server = TestAccount.signIn(new RewardsApiServer(new Random(1)), 100);
		DiceRoller roller = Robolectric.buildActivity(DiceRoller.class).setup().get();
		roller.findViewById(R.id.choice_4).performClick();
		// The first roll lands on the chosen 4 and pays 60; the pattern below accepts any other
		// face for the second.
		assertEquals("Result is: 4. You won 60 Coins", msg(play(roller, 0)));
		String lost = msg(play(roller, 0));
		assertTrue(lost, lost.matches("Result is: [12356]\\. Try Again!"));
		// The server nets the 60 won and both stakes to 140 from the starting 100.
		assertEquals(140, server.getBalance(TestAccount.ID));
		assertEquals("4 true 4 false", bets());
	}

	@Test
	public void betHistoryListsTheBetsJustMadeNewestFirst() throws Exception {
		server = TestAccount.signIn(new RewardsApiServer(new Random(1)), 100);
		Coinflipper flipper = Robolectric.buildActivity(Coinflipper.class).setup().get();
		flipper.findViewById(R.id.radioTails).performClick();
		// Tails at bet index 0 loses, as the history below records.
		play(flipper, 0);
		DiceRoller roller = Robolectric.buildActivity(DiceRoller.class).setup().get();
		roller.findViewById(R.id.choice_6).performClick();
		play(roller, 2);

		// The history records the dice bet (index 2, on 6) as 50 coins with result 5.
		roller.findViewById(R.id.bet_history).performClick();
		ListView list = open(roller, YourBetHistory.class).findViewById(R.id.bet_list);
		// The adapter is set only once the history has arrived from the server.
		TestAccount.waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 holds the dice bet, made last, so the list runs newest first.
		assertEquals("Dice Roller: 50 coins on 6, result 5, lost", list.getAdapter().getItem(0));
		assertEquals("Coin Flipper: 10 coins on Tails, result Heads, lost", list.getAdapter().getItem(1));
	}

	@Test
	public void flipWithoutNetworkShortBalanceServerErrorAndFailedRequest() throws Exception {
		// 50 coins is below the bet at index 3 used for the 308 case.
		server = TestAccount.signIn(50);
		Coinflipper flipper = Robolectric.buildActivity(Coinflipper.class).setup().get();
		flipper.findViewById(R.id.radioHeads).performClick();

		// No connection: a toast, nothing sent.
		ConnectivityManager cm = flipper.getSystemService(ConnectivityManager.class);
		// The current network is saved so it can be restored; with none active, the screen reports
		// no connection and sends no request.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		flipper.findViewById(R.id.btn_flipCoin).performClick();
		assertEquals(flipper.getString(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);

		// 308: a bet above the balance; "Earn Coins" opens the offers.
		AlertDialog insufficient = play(flipper, 3);
		assertEquals("Earn Coins", insufficient.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(insufficient, DialogInterface.BUTTON_POSITIVE);
		open(flipper, MyOffersActivity.class);

		// 500: a choice the server refuses.
		flipper.choice = "2";
		flipper.findViewById(R.id.btn_flipCoin).performClick();
		TestAccount.waitUntil(() -> "Error ! Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
		// A refused choice leaves both the balance and the bet log untouched.
		assertEquals(50, server.getBalance(TestAccount.ID));
		assertEquals("", bets());

		// The request fails: the progress dialog closes and the error shows.
		server.stop();
		// Counting toasts first lets the check below prove the failure adds exactly one.
		int toasts = ShadowToast.shownToastCount();
		flipper.findViewById(R.id.btn_flipCoin).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		TestAccount.waitUntil(() -> !progress.isShowing());
		// ProgressDialog extends AlertDialog, so this shows the progress dialog is still the
		// newest and no result dialog followed it.
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Error ! Please try again later.", ShadowToast.getTextOfLatestToast());
	}

	/** Picks the bet, taps the game's button, waits for the answer's dialog and, if settled, the server's balance in the toolbar. */
	private AlertDialog play(MainActivity game, int bet) throws Exception {
		((Spinner) game.findViewById(R.id.chooseBet)).setSelection(bet);
		// The dialog and the bet count from before the tap tell a new answer apart from an earlier
		// one.
		Dialog before = ShadowAlertDialog.getLatestAlertDialog();
		int bets = server.getBets(TestAccount.ID).size();
		// Both games use the btn_flipCoin id for their play button.
		game.findViewById(R.id.btn_flipCoin).performClick();
		TestAccount.waitUntil(() -> {
			Dialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs are AlertDialogs too, so they are skipped. An answer that logged a
			// bet is awaited until the toolbar shows the server's new balance; one that logged
			// none, only until its dialog appears.
			return d != before && !(d instanceof ProgressDialog) && (server.getBets(TestAccount.ID).size() == bets
					|| String.valueOf(server.getBalance(TestAccount.ID)).contentEquals(game.mToolBarBalance.getText()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Each recorded bet's choice and outcome, oldest first. */
	private String bets() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String bet : server.getBets(TestAccount.ID)) {
			JSONObject b = new JSONObject(bet);
			// Pairs are joined by single spaces with none leading, e.g. "4 true 4 false".
			sb.append(sb.length() > 0 ? " " : "").append(b.getString("choice")).append(' ').append(b.getBoolean("won"));
		}
		return sb.toString();
	}

	private static String msg(Dialog dialog) {
		// The result and unlock dialogs show their text in a view with id msg, not as the
		// AlertDialog message.
		return ((TextView) dialog.findViewById(R.id.msg)).getText().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs what the button posted, such as dismissing the dialog or
		// starting a screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		// The screen is built from the started intent, so the intent's extras reach it.
		return Robolectric.buildActivity(type, next).setup().get();
	}
}
