// STAND-IN for the store's billing service (an outside service that cannot be had here). It knows
// no purchases: every product answers UNPAID.
package store.billing;

import android.content.Context;

public class BillingService {
	public static final int UNPAID = 0;
	public static final int PAID = 1;

	private boolean open = true;

	public BillingService(Context context) {
	}

	/**
	 * The purchase state of one product id.
	 */
	public int queryPurchase(String productId) {
		if (!open)
			throw new IllegalStateException("billing service closed");
		return UNPAID;
	}

	public void close() {
		open = false;
	}
}
