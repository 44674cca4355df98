// Stand-in for the Answers analytics client: keeps the names of the logged custom events in
// memory instead of sending them.
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
	private static final Answers INSTANCE = new Answers();
	private final List<String> loggedEvents = new ArrayList<String>();

	public static Answers getInstance() {
		return INSTANCE;
	}

	public void logCustom(CustomEvent event) {
		loggedEvents.add(event.name);
	}

	/** The names of the events logged so far, oldest first. */
	public List<String> getLoggedEvents() {
		return loggedEvents;
	}
}
