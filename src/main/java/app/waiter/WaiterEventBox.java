package app.waiter;

import app.concurrent.WaiterHandle;

/**
 * Holds a waiter.
 */
final class WaiterEventBox {
	/** the wrapped waiter */
	public final WaiterHandle waiter;

	/**
	 * Holds one waiter handle, fixed once the box is built.
	 */
	public WaiterEventBox(final WaiterHandle wait1) {
		waiter = wait1;
	}

	@Override
	public String toString() {
		return "WaiterEB(" + waiter + ")";
	}

}
