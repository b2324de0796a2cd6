// Stand-in for the old Facebook Android SDK's DialogError: the sign-in dialog failed. The stand-in opens no dialog, so nothing raises it.
package com.facebook.android;

public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}
