/*
 * Application subclass that serves as the app's shared store and network entry point. onCreate
 * records the instance returned by getInstance and opens the SharedPreferences file, so both exist
 * only once the framework has created the application. The account fields, balance, interstitial
 * flag and server values are all kept in that file, and each setter applies its edit
 * asynchronously. Every request goes through one lazily built Volley queue whose HTTP stack can
 * replace each URL's scheme and host with a stored base.
 */
package com.alvenex.pocketbounty.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The application: keeps the signed-in account, its last known balance and the server's flags in
 * SharedPreferences, and holds the Volley queue every screen posts to.
 */
public class App extends Application {

	/** SharedPreferences file and the keys of the signed-in account. */
	public static final String PREFS = "pocketbounty";
	public static final String KEY_ID = "id", KEY_USERNAME = "username", KEY_ACCESS_TOKEN = "accessToken";
	/** When set (e.g. "http://127.0.0.1:8080"), every request goes to this scheme and host instead of the one in its URL. */
	public static final String KEY_API_URL = "api_url";

	/**
	 * Set in onCreate; getInstance returns null before that, and the synchronized keyword guards
	 * only this read.
	 */
	private static App mInstance;
	private SharedPreferences sharedPref;
	private RequestQueue mRequestQueue;
	/**
	 * Held in memory only, unlike the other fields, so it returns to 0 whenever the process starts
	 * again.
	 */
	private int errorCode;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		sharedPref = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized App getInstance() {
		return mInstance;
	}

	/**
	 * Built on the first request with the application context, so the queue outlives any single
	 * activity.
	 */
	private RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String originalUrl) {
					String base = sharedPref.getString(KEY_API_URL, null);
					return base == null ? originalUrl : originalUrl.replaceFirst("^[A-Za-z]+://[^/]*", base);
				}
			}));
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returns false when there is no active network at all.
		return info != null && info.isConnected();
	}

	/** Forgets the signed-in account and what was known about it. */
	public void logout() {
		// Removes the account and the balance; the server's flags and the interstitial flag stay
		// stored.
		sharedPref.edit().remove(KEY_ID).remove(KEY_USERNAME).remove(KEY_ACCESS_TOKEN).remove("balance").apply();
	}

	/**
	 * Returns 0 and "" when no account is saved.
	 */
	public long getId() { return sharedPref.getLong(KEY_ID, 0); }
	public String getUsername() { return sharedPref.getString(KEY_USERNAME, ""); }
	public String getAccessToken() { return sharedPref.getString(KEY_ACCESS_TOKEN, ""); }

	/**
	 * The literal key "balance" is shared by this getter, the setter and logout.
	 */
	public long getBalance() { return sharedPref.getLong("balance", 0); }
	public void setBalance(long balance) { sharedPref.edit().putLong("balance", balance).apply(); }

	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }

	public boolean getShowInterstitialFlag() { return sharedPref.getBoolean("showInterstitial", false); }
	public void setShowInterstitialFlag(boolean flag) { sharedPref.edit().putBoolean("showInterstitial", flag).apply(); }

	// The server's flags and values, under the names the account call returns them.
	private int getInt(String key) { return sharedPref.getInt(key, 0); }
	/**
	 * Reads 0 for any value the account call has not stored yet.
	 */
	private void setInt(String key, int value) { sharedPref.edit().putInt(key, value).apply(); }

	public int getEARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM() { return getInt("EARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM"); }
	public void setEARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM(int v) { setInt("EARN_50_PERCENT_COINS_NOTICE_FOR_REDEEM", v); }
	/**
	 * Stored as a string, so it reads null before the first fetch, while the int values read 0.
	 */
	public String getRedeem_1_flag() { return sharedPref.getString("Redeem_1", null); }
	public void setRedeem_1_flag(String v) { sharedPref.edit().putString("Redeem_1", v).apply(); }
	public int getShow_Ads_Frequency() { return getInt("Show_Ads_Frequency"); }
	public void setShow_Ads_Frequency(int v) { setInt("Show_Ads_Frequency", v); }
	public int getShow_Game_Result_Ads() { return getInt("Show_Game_Result_Ads"); }
	public void setShow_Game_Result_Ads(int v) { setInt("Show_Game_Result_Ads", v); }
	public int getUnlockGameZoneBalance() { return getInt("UnlockGameZoneBalance"); }
	public void setUnlockGameZoneBalance(int v) { setInt("UnlockGameZoneBalance", v); }
	public int getVungle_Video_flag() { return getInt("Vungle_Video_flag"); }
	public void setVungle_Video_flag(int v) { setInt("Vungle_Video_flag", v); }
	public int getNativex_Video_flag() { return getInt("Nativex_Video_flag"); }
	public void setNativex_Video_flag(int v) { setInt("Nativex_Video_flag", v); }
	public int getAdcolony_Video_flag() { return getInt("Adcolony_Video_flag"); }
	public void setAdcolony_Video_flag(int v) { setInt("Adcolony_Video_flag", v); }
	public int getSupersonic_Video_flag() { return getInt("Supersonic_Video_flag"); }
	public void setSupersonic_Video_flag(int v) { setInt("Supersonic_Video_flag", v); }
	public int getShow_adscend_videos() { return getInt("Show_adscend_videos"); }
	public void setShow_adscend_videos(int v) { setInt("Show_adscend_videos", v); }
	public int getVUNGLE_COIN_PER_VIDEO() { return getInt("VUNGLE_COIN_PER_VIDEO"); }
	public void setVUNGLE_COIN_PER_VIDEO(int v) { setInt("VUNGLE_COIN_PER_VIDEO", v); }
	public int getNATIVEX_COIN_PER_VIDEO() { return getInt("NATIVEX_COIN_PER_VIDEO"); }
	public void setNATIVEX_COIN_PER_VIDEO(int v) { setInt("NATIVEX_COIN_PER_VIDEO", v); }
	public int getADCOLONY_COIN_PER_VIDEO() { return getInt("ADCOLONY_COIN_PER_VIDEO"); }
	public void setADCOLONY_COIN_PER_VIDEO(int v) { setInt("ADCOLONY_COIN_PER_VIDEO", v); }
	public int getSUPERSONIC_COIN_PER_VIDEO() { return getInt("SUPERSONIC_COIN_PER_VIDEO"); }
	public void setSUPERSONIC_COIN_PER_VIDEO(int v) { setInt("SUPERSONIC_COIN_PER_VIDEO", v); }
	public int getADSCEND_COIN_PER_VIDEO() { return getInt("ADSCEND_COIN_PER_VIDEO"); }
	public void setADSCEND_COIN_PER_VIDEO(int v) { setInt("ADSCEND_COIN_PER_VIDEO", v); }
}
