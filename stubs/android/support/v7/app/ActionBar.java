// Stand-in for the Android support library's ActionBar: a thin wrapper over the framework's
// android.app.ActionBar that a Toolbar provides.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
	}

	public CharSequence getTitle() {
		return actionBar.getTitle();
	}

	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
	}
}
