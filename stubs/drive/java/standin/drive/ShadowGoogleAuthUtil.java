// STAND-IN for Google Play services' token service behind GoogleAuthUtil (it binds to the Play
// services app, which cannot be had here). A Robolectric shadow (named in robolectric.properties)
// of the two calls GoogleAccountCredential makes: getToken hands out the token of the setting
// drive.token for an account the device's AccountManager holds (type "com.google"); with no
// drive.token it asks for consent (UserRecoverableAuthException). A token handed out is kept per
// account until clearToken drops it, as the service's cache does.
package standin.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    /** The action of the consent screen's Intent that a missing token asks the app to start. */
    public static final String CONSENT = "standin.drive.CONSENT";
    private static final Map<String, String> tokens = new HashMap<>();

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        boolean known = false;
        for (Account a : AccountManager.get(context).getAccountsByType("com.google"))
            known |= a.name.equals(accountName);
        if (!known)
            throw new GoogleAuthException("BadUsername");
        // Tokens are kept per account only and scope is ignored, so every scope gets the same
        // token, unlike Play services, which issues and caches a token per account and scope.
        String token = tokens.get(accountName);
        if (token == null) {
            token = System.getProperty("drive.token");
            if (token == null)
                throw new UserRecoverableAuthException("NeedPermission",
                        new Intent(CONSENT).putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra("scope", scope));
            tokens.put(accountName, token);
        }
        return token;
    }

    @Implementation
    protected static void clearToken(Context context, String token) {
        tokens.values().removeIf(token::equals);
    }

    @Resetter
    public static void reset() {
        tokens.clear();
    }
}
