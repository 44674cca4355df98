/*
 * Offers screen built on MainActivity: super.onCreate returns early for subclasses, so this class
 * sets its own layout before initNavDrawer looks up views in it.
 */
package com.alvenex.pocketbounty;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/** The offers screen ("Earn Coins"): where to earn coins. */
public class MyOffersActivity extends MainActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myoffers);
		initNavDrawer();
		findViewById(R.id.offer_videos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyOffersActivity.this, WatchVideosActivity.class));
			}
		});
	}
}
