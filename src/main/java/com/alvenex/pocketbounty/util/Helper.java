/*
 * Checks an email address against Android's built-in email pattern; the whole string must match.
 */
package com.alvenex.pocketbounty.util;

import android.util.Patterns;

public class Helper {

	public boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
