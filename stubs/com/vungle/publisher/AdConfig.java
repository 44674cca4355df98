// Stand-in for the Vungle video ad network's ad settings: holds what the app sets.
package com.vungle.publisher;

public class AdConfig {
	boolean soundEnabled;
	boolean incentivized;
	String incentivizedUserId;
	String cancelDialogTitle;
	String cancelDialogBodyText;
	String cancelDialogCloseButtonText;
	String cancelDialogKeepWatchingButtonText;

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public void setIncentivized(boolean incentivized) {
		this.incentivized = incentivized;
	}

	public void setIncentivizedUserId(String userId) {
		this.incentivizedUserId = userId;
	}

	public void setIncentivizedCancelDialogTitle(String title) {
		this.cancelDialogTitle = title;
	}

	public void setIncentivizedCancelDialogBodyText(String text) {
		this.cancelDialogBodyText = text;
	}

	public void setIncentivizedCancelDialogCloseButtonText(String text) {
		this.cancelDialogCloseButtonText = text;
	}

	public void setIncentivizedCancelDialogKeepWatchingButtonText(String text) {
		this.cancelDialogKeepWatchingButtonText = text;
	}
}
