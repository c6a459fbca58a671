/*
 * Stand-in for the billing helper's result: whether a billing call succeeded, and a message.
 */
package cz.tomhol.iabv3;

public class IabResult {
	private final boolean mSuccess;
	private final String mMessage;

	public IabResult(boolean success, String message) {
		mSuccess = success;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public boolean isFailure() {
		return !mSuccess;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
