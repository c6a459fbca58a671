/*
 * Stand-in for the in-app billing helper: no billing service is connected, so it answers unpaid.
 * Setup succeeds, the inventory owns nothing, every purchase flow fails, and no activity result
 * belongs to it.
 */
package cz.tomhol.iabv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(true, "Billing stand-in set up"));
	}

	/** Reports the (empty) inventory on the main thread once the caller has returned. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(true, "Inventory queried"), new Inventory());
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(false, "No billing service: " + sku + " not bought"), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
