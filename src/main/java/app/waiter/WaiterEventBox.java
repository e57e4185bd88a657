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
	public WaiterEventBox(final Waiter wait1) {
		waiter = wait1;
	}

	@Override
	public String toString() {
		return "WaiterEB(" + waiter + ")";
	}

}
