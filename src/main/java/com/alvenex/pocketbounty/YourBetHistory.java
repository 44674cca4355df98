/*
 * Shows the account's bet history. onCreate sets the layout and the drawer, then loadBets posts
 * accountParams to the history endpoint and turns each returned bet into one text row through
 * describe. The progress dialog opened before the request is closed on both the success and the
 * error path.
 */
package com.alvenex.pocketbounty;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvenex.pocketbounty.app.App;
import com.alvenex.pocketbounty.util.CustomRequest;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The user's past bets in both games, newest first, as the API lists them. */
public class YourBetHistory extends MainActivity {
	ListView betList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yourbethistory);
		initNavDrawer();
		betList = (ListView) findViewById(R.id.bet_list);
		loadBets();
	}

	protected void loadBets() {
		// Returns before showpDialog, so going offline never leaves an undismissable dialog on
		// screen.
		if (!App.getInstance().isConnected()) {
			Toast.makeText(getApplicationContext(), R.string.msg_network_error, Toast.LENGTH_LONG).show();
			return;
		}
		showpDialog();
		CustomRequest jsonReq = new CustomRequest(Request.Method.POST, "https://api.example/api/v1/method/bet_history.php", null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// error set to true leaves the list without an adapter. A
							// JSONException partway through discards every row, because the
							// adapter is only set after the loop finishes.
							if (!response.getBoolean("error")) {
								JSONArray bets = response.getJSONArray("bets");
								ArrayList<String> rows = new ArrayList<String>();
								for (int i = 0; i < bets.length(); i++) {
									rows.add(describe(bets.getJSONObject(i)));
								}
								betList.setAdapter(new ArrayAdapter<String>(YourBetHistory.this, android.R.layout.simple_list_item_1, rows));
								// With an empty bets array the ListView shows the R.id.empty view
								// in place of rows.
								betList.setEmptyView(findViewById(R.id.empty));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Placed after the try/catch, so a parse failure also closes the dialog.
						hidepDialog();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("YourBetHistory", "" + error.getMessage());
						hidepDialog();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return accountParams();
			}
		};
		App.getInstance().addToRequestQueue(jsonReq);
	}

	/** e.g. "Coin Flipper: 10 coins on Heads, result Tails, lost". */
	static String describe(JSONObject bet) throws JSONException {
		// Any game other than "coin_flipper" is labelled Dice Roller, and its choice and result
		// are shown as raw strings: game "dice", bet 5, choice "4", result "4", won true gives
		// "Dice Roller: 5 coins on 4, result 4, won".
		boolean coin = "coin_flipper".equals(bet.getString("game"));
		String choice = bet.getString("choice"), result = bet.getString("result");
		if (coin) {
			// Only "1" reads as Heads; any other value, such as "0" or "2", reads as Tails.
			choice = "1".equals(choice) ? "Heads" : "Tails";
			result = "1".equals(result) ? "Heads" : "Tails";
		}
		return (coin ? "Coin Flipper: " : "Dice Roller: ") + bet.getLong("bet") + " coins on " + choice
				+ ", result " + result + (bet.getBoolean("won") ? ", won" : ", lost");
	}
}
