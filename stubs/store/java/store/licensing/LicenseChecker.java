// STAND-IN for the store's licence service (an outside service that cannot be had here). It ALWAYS
// REFUSES: every check answers NOT_LICENSED. No key is made or checked.
package store.licensing;

import android.content.Context;

public class LicenseChecker {
	public static final int NOT_LICENSED = 0x0231;

	public interface Callback {
		void onResult(int response);
	}

	private boolean destroyed;

	public LicenseChecker(Context context) {
	}

	public void checkAccess(Callback callback) {
		if (destroyed)
			throw new IllegalStateException("licence checker destroyed");
		callback.onResult(NOT_LICENSED);
	}

	public void onDestroy() {
		destroyed = true;
	}
}
