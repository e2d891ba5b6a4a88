// Stand-in for Google Play in-app billing's IabResult (from the billing sample's helper classes):
// a response code (0 = OK) and a message.
package com.drasano.emojipopxmashk.utils;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
