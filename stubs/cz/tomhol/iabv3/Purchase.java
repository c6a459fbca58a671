/*
 * Stand-in for one purchase reported by the billing helper: the product (SKU) bought.
 */
package cz.tomhol.iabv3;

public class Purchase {
	private final String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
