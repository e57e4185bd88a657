// STAND-IN for the Google Play services app on the device (it cannot be had here). A Robolectric
// shadow (named in robolectric.properties) of the availability check behind
// GoogleApiAvailability.isGooglePlayServicesAvailable: it answers the ConnectionResult code of the
// setting drive.playServices (default 0, SUCCESS), in place of looking for the signed Play
// services package. Everything else of GoogleApiAvailability (resolvable errors, error dialog)
// stays the served library's.
package standin.drive;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // minApkVersion is ignored, unlike the library, which also answers
        // SERVICE_VERSION_UPDATE_REQUIRED when the installed Play services are older.
        return Integer.getInteger("drive.playServices", ConnectionResult.SUCCESS);
    }
}
