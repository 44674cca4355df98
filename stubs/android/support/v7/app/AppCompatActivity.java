// Stand-in for the Android support library's AppCompatActivity: a framework Activity whose
// support action bar is the Toolbar given to setSupportActionBar (none before, as with a
// NoActionBar theme).
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
	private ActionBar supportActionBar;

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
		supportActionBar = toolbar == null || getActionBar() == null ? null
				: new ActionBar(getActionBar());
	}

	public ActionBar getSupportActionBar() {
		return supportActionBar;
	}
}
