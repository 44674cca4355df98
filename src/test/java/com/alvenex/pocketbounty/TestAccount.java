package com.alvenex.pocketbounty;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvenex.pocketbounty.app.App;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import rewardsapi.RewardsApiServer;

/** The signed-in account of a run, as an earlier sign-in would have left it. */
public final class TestAccount {
	/**
	 * The ID also appears in the Adscend URL and in the user id sent to Vungle, as VideosTest
	 * checks.
	 */
	public static final long ID = 42;
	public static final String USERNAME = "tester", ACCESS_TOKEN = "token-42";

	/** Starts a rewards API stand-in that knows the account with this balance; see signIn(server, balance). */
	public static RewardsApiServer signIn(long balance) throws IOException {
		return signIn(new RewardsApiServer(), balance);
	}

	/** Starts the server, adds the account to it, and stores the account and the API setting (the server's URL) in App's preferences. */
	public static RewardsApiServer signIn(RewardsApiServer server, long balance) throws IOException {
		server.start();
		server.addAccount(ID, USERNAME, ACCESS_TOKEN, balance);
		// commit() writes before it returns, so the activity built next reads this account and
		// this URL.
		RuntimeEnvironment.getApplication().getSharedPreferences(App.PREFS, Context.MODE_PRIVATE).edit()
				.putLong(App.KEY_ID, ID).putString(App.KEY_USERNAME, USERNAME)
				.putString(App.KEY_ACCESS_TOKEN, ACCESS_TOKEN)
				.putString(App.KEY_API_URL, server.getBaseUrl()).commit();
		return server;
	}

	/** Runs the main looper (where Volley answers) with short sleeps until the condition holds; fails after 10 s. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// One 10 s budget covers the whole wait, however many passes it takes.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling each pass runs the callbacks posted to the main looper. Answers arrive from
			// another thread, hence the sleep between passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private TestAccount() {
	}
}
