// Stand-in for the Answers analytics custom event: a named event.
package com.crashlytics.android.answers;

public class CustomEvent {
	final String name;

	public CustomEvent(String name) {
		this.name = name;
	}
}
