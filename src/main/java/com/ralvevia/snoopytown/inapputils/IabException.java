package com.ralvevia.snoopytown.inapputils;

/**
 * Thrown when a billing operation fails; carries the IabResult that says why.
 */
public class IabException extends Exception {
	IabResult mResult;

	public IabException(int response, String message) {
		this(response, message, null);
	}

	public IabException(int response, String message, Exception cause) {
		super(message, cause);
		mResult = new IabResult(response, message);
	}

	public IabResult getResult() {
		return mResult;
	}
}
