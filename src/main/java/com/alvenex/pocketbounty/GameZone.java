/*
 * Shows the game zone menu: it sets up the same navigation drawer and toolbar balance as the other
 * screens, then gates two game tiles behind a coin threshold read from App. A tap with a balance
 * at or above getUnlockGameZoneBalance logs an Answers event and opens Coinflipper or DiceRoller;
 * otherwise unlockGameDialog states the threshold and offers a way to MyOffersActivity. onResume
 * calls showBannerAd each time the screen returns to the foreground.
 */
package com.alvenex.pocketbounty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.alvenex.pocketbounty.app.App;

import java.util.ArrayList;

public class GameZone extends MainActivity {
	LinearLayout Coin_flipper,Dice_roller,SpinToWin;




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamezone);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Both titles get the same value, so opening and closing the drawer shows the same title.
		mTitle = mDrawerTitle=getSupportActionBar().getTitle();
		// load slide menu items
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		navDrawerItems = new ArrayList<NavDrawerItem>();


		// Entry i uses icon index i from the typed array, 0 to 9, with -1 when an index is
		// missing.
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_home).toString(), navMenuIcons
				.getResourceId(0, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_offers).toString(), navMenuIcons
				.getResourceId(1, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_videos).toString(), navMenuIcons
				.getResourceId(2, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_ouroffers).toString(), navMenuIcons
				.getResourceId(3, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_redeem).toString(), navMenuIcons
				.getResourceId(4, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_refer).toString(), navMenuIcons
				.getResourceId(5, -1)));

		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_youractivity).toString(), navMenuIcons
				.getResourceId(6, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_support).toString(), navMenuIcons
				.getResourceId(7, -1)));
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_Profile).toString(), navMenuIcons
				.getResourceId(8, -1)));
		// This is the last read from navMenuIcons, which is why the recycle call can follow it.
		navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_logout).toString(), navMenuIcons
				.getResourceId(9, -1)));



		// Recycle the typed array
		navMenuIcons.recycle();

		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		// setting the nav drawer list adapter
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		mDrawerList.setAdapter(adapter);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,toolbar,
				R.string.drawer_stream, R.string.drawer_stream){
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



		ImageView drawer_icon = (ImageView)findViewById(R.id.drawer_icon); 
		drawer_icon.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}


		});

		mTitleActionBar =(TextView)findViewById(R.id.title);
		mTitleActionBar.setText(getSupportActionBar().getTitle());

		mToolBarBalance  =(TextView)findViewById(R.id.toolbarBalance);
		// Set once at creation from App's stored balance.
		mToolBarBalance.setText(""+App.getInstance().getBalance());


		Coin_flipper = (LinearLayout) findViewById(R.id.Coin_flipper);
		Coin_flipper.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Checked on each tap against the live App values. Example: with a threshold of
				// 500, a balance of 499 opens the unlock dialog and a balance of 500 opens the
				// game; the analytics event is logged only when the game actually opens.
				if(App.getInstance().getBalance() >= App.getInstance().getUnlockGameZoneBalance()) {
					Answers.getInstance().logCustom(new CustomEvent("Coin Flipper Clicked"));
					Intent i = new Intent(GameZone.this,Coinflipper.class);
					startActivity(i);
				}else{
					unlockGameDialog();
				}
			}
		});

		Dice_roller = (LinearLayout) findViewById(R.id.Dice_roller);
		Dice_roller.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Same threshold rule as the coin flipper, launching DiceRoller instead.
				if(App.getInstance().getBalance() >= App.getInstance().getUnlockGameZoneBalance()) {
					Answers.getInstance().logCustom(new CustomEvent("Dice Roller Clicked"));
					Intent i = new Intent(GameZone.this,DiceRoller.class);
					startActivity(i);
				}else{
					unlockGameDialog();
				}
			}
		});





	}

	@Override
	public void onPause() {
		super.onPause();




	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so the banner is requested again each time the
		// screen comes back.
		showBannerAd(this);

	}
	

	//Game Unlock Dialog 
	protected void unlockGameDialog() {
		// Logged each time the dialog is built, that is on every blocked tap.
		Answers.getInstance().logCustom(new CustomEvent("Game Unlock Dialog Shown"));
		LayoutInflater li = LayoutInflater.from(this);
		View promptView = li.inflate(R.layout.dialog_unlock_game_zone, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setView(promptView);



		TextView msg = (TextView) promptView.findViewById(R.id.msg);

		// Example: a threshold of 500 gives "500 Coins to play this game."; the number is inserted
		// without formatting.
		msg.setText(App.getInstance().getUnlockGameZoneBalance()+" Coins to play this game.");


		// set dialog message
		alertDialogBuilder
		.setCancelable(false)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			// Because the builder sets cancelable to false, back or an outside tap does not close
			// the dialog; OK and Earn Coins are the only ways out.
			public void onClick(DialogInterface dialog,int id) {
				// the dialog closes by itself

			}
		})
		.setNegativeButton("Earn Coins",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				// The dialog is cancelled before MyOffersActivity starts; GameZone is not
				// finished, so going back returns here.
				dialog.cancel();
				Intent i = new Intent(GameZone.this,MyOffersActivity.class);
				startActivity(i);
			}
		});

		// create alert dialog
		AlertDialog alert = alertDialogBuilder.create();

		// show it
		alert.show();
	}

}
