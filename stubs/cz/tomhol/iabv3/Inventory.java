/*
 * Stand-in for the billing helper's inventory: with no billing service, nothing is owned.
 */
package cz.tomhol.iabv3;

public class Inventory {
	public boolean hasPurchase(String sku) {
		return false;
	}
}
