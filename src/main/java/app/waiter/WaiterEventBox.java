package app.waiter;

import kotlinx.coroutines.Waiter;

/**
 * Holds a waiter.
 */
final class WaiterEventBox {
	/** the wrapped waiter */
	public final Waiter waiter;

	/**
	 * Holds one waiter handle, fixed once the box is built.
	 */
	public WaiterEventBox(final Waiter waiter) {
		this.waiter = waiter;
	}

	@Override
	public String toString() {
		return "WaiterEB(" + waiter + ")";
	}

}
