/*
 * Opens a page given by the starting intent in a WebView, inside the navigation drawer shared with
 * the other MainActivity screens. The extras VIEW_URL and VIEW_DOMAIN give the first page and the
 * one host kept in the view. The WebViewClient sends any link whose host differs from that domain
 * to an outside app, shows a loading dialog when a page starts, and hides it when it finishes.
 * With no extras, the drawer is built but no page is loaded.
 */
package com.alvenex.pocketbounty;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class WebviewActivity extends MainActivity {
	WebView web;
	ProgressBar progressBar;
	RelativeLayout progressLayout;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		 toolbar = (Toolbar) findViewById(R.id.toolbar);
		    if (toolbar != null) {
		        setSupportActionBar(toolbar);
		    }

		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    getSupportActionBar().setHomeButtonEnabled(true);
		    // Both titles start as the current bar title; the drawer callbacks switch between
		    // them.
		    mTitle = mDrawerTitle = getSupportActionBar().getTitle();

		    // load slide menu items
		    navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		    mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

		    // Row i takes icon i of nav_drawer_icons (0 through 9), so rows and icons must be
		    // reordered together.
		    navDrawerItems = new ArrayList<NavDrawerItem>();

		    // adding nav drawer items to array
		    navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_home)
					.toString(), navMenuIcons.getResourceId(0, -1)));
			navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_offers)
					.toString(), navMenuIcons.getResourceId(1, -1)));
			navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_videos)
					.toString(), navMenuIcons.getResourceId(2, -1)));
			navDrawerItems
					.add(new NavDrawerItem(getText(R.string.drawer_ouroffers)
							.toString(), navMenuIcons.getResourceId(3, -1)));
			navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_redeem)
					.toString(), navMenuIcons.getResourceId(4, -1)));
			navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_refer)
					.toString(), navMenuIcons.getResourceId(5, -1)));
			navDrawerItems
					.add(new NavDrawerItem(
							getText(R.string.drawer_youractivity)
									.toString(), navMenuIcons.getResourceId(
									6, -1)));
			navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_support)
					.toString(), navMenuIcons.getResourceId(7, -1)));

			navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_Profile)
					.toString(), navMenuIcons.getResourceId(8, -1)));
			// Logout is the tenth and last row, as on every screen.
			navDrawerItems.add(new NavDrawerItem(getText(R.string.drawer_logout)
					.toString(), navMenuIcons.getResourceId(9, -1)));
		    // Recycle the typed array
		    navMenuIcons.recycle();

		    mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

		    // setting the nav drawer list adapter
		    adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		    mDrawerList.setAdapter(adapter);

		    // The same string serves as the open and the close description for the toggle.
		    mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
		            toolbar,
		                R.string.drawer_stream,
		                R.string.drawer_stream
		                ) {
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
		
		// Without extras nothing below runs, so no client is set and no page loads.
		Bundle extras = getIntent().getExtras();
		final String url, domain;
		web = (WebView) findViewById(R.id.webview01);
		if (extras != null) {
			url = extras.getString("VIEW_URL");
			domain = extras.getString("VIEW_DOMAIN");
			web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			// JavaScript is turned on for the loaded pages; the annotation above only silences the
			// lint warning for this call.
			web.getSettings().setJavaScriptEnabled(true);
			// Renders the WebView in software rather than on a hardware layer.
			web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			web.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// links outside the given domain (whose host is not the domain itself) open in an external app
					Uri uri = Uri.parse(url);
					if ((!url.startsWith("http://"+domain) && !url.startsWith("https://"+domain))
							|| !domain.equalsIgnoreCase(uri.getHost())) {
						// A link that no installed app can open is dropped, not loaded in this view.
						Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						try {
	    			    WebviewActivity.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
	    			    // Returning true stops the WebView from loading the link itself, whether
	    			    // or not an app opened it.
	    			    return true;
					}
					// False lets the WebView load the same-domain link in place.
					return false;
				}
				
				public void onPageStarted(WebView view, String url, Bitmap favicon)
			    {       
			        super.onPageStarted(view, url, favicon);
					// Every page start shows the dialog; onPageFinished below hides it.
					showlDialog();
			    }
				
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					
					try {
						// Any exception from hiding is caught and dropped, so a finished page
						// never throws out of this callback.
						hidelDialog();
					} catch (IllegalArgumentException e) {
						
					} catch (Exception e) {
					}
				}
			});
			// Only the first page is loaded here; later links pass through
			// shouldOverrideUrlLoading above.
			web.loadUrl(url);
		}
	}
}
