// STAND-IN for the Dropbox sign-in (the Dropbox app or web page that AuthActivity sends the user
// to), which cannot be had here. The user signs in and allows the app: the token endpoint of the
// local DropboxServer (setting dropbox.host) issues the run's token, and the result is delivered
// the way the SDK's AuthActivity delivers it, in AuthActivity.result, where Auth.getOAuth2Token()
// and Auth.getUid() read it (ACCESS_TOKEN "oauth2:", ACCESS_SECRET the token, UID).
package standin.dropbox;

import android.content.Intent;

import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.json.JsonReadException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SignIn {
	public static void signIn(String appKey) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("dropbox.host") + "/oauth2/token").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		try (OutputStream out = c.getOutputStream()) {
			// No consent screen is shown and DropboxServer never checks this code or app key,
			// unlike the real sign-in, where the user must allow the app.
			out.write(("grant_type=authorization_code&code=signed-in&client_id=" + appKey).getBytes(StandardCharsets.UTF_8));
		}
		DbxAuthFinish finish;
		try (InputStream in = c.getInputStream()) {
			finish = DbxAuthFinish.Reader.readFully(in);
		} catch (JsonReadException e) {
			throw new IOException(e);
		}
		AuthActivity.result = new Intent()
				.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
				.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, finish.getAccessToken())
				.putExtra(AuthActivity.EXTRA_UID, finish.getUserId());
	}
}
