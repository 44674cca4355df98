// Stand-in for the Android support library's ActionBarDrawerToggle: the drawer listener that
// screens subclass to retitle their action bar when the drawer opens or closes; the toolbar's
// navigation button opens the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

	public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
			Toolbar toolbar, int openDrawerContentDescRes,
			int closeDrawerContentDescRes) {
		if (toolbar != null) {
			// Opens only; the library's toggle closes open drawers.
			toolbar.setNavigationOnClickListener(v -> drawerLayout.openDrawer(Gravity.START));
		}
	}

	@Override
	public void onDrawerOpened(View drawerView) {
	}

	@Override
	public void onDrawerClosed(View drawerView) {
	}
}
