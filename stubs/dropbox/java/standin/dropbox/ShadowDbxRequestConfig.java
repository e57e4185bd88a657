// STAND-IN switch to the local replacement of Dropbox's servers: a Robolectric shadow (named in
// src/test/resources/robolectric.properties, with com.dropbox.core.DbxRequestConfig instrumented)
// of the SDK's DbxRequestConfig.getHttpRequestor, through which every request of the app's
// DbxClientV2 goes. While the setting dropbox.host is given it answers the LoopbackRequestor;
// otherwise the requestor the app's request config was built with.
package standin.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(DbxRequestConfig.class)
public class ShadowDbxRequestConfig {
	private static final LoopbackRequestor loopback = new LoopbackRequestor();

	@RealObject
	private DbxRequestConfig realConfig;

	@Implementation
	public HttpRequestor getHttpRequestor() {
		// While dropbox.host is set, the requestor the config was built with is ignored, unlike
		// the SDK, which always answers it.
		if (System.getProperty("dropbox.host") != null)
			return loopback;
		return ReflectionHelpers.getField(realConfig, "httpRequestor");
	}
}
