// STAND-IN network path to Dropbox's servers: the SDK's pluggable HttpRequestor, which
// ShadowDbxRequestConfig hands the SDK while the setting dropbox.host (host:port of the local
// DropboxServer) is given. It sends each request the SDK makes to https://<api or content
// host>/... over plain HTTP to that host instead, through the SDK's own OkHttp3Requestor. The
// setting is read for every request.
package standin.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;

import java.io.IOException;

public class LoopbackRequestor extends HttpRequestor {
	private final OkHttp3Requestor okHttp = new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient());

	/** https://api.dropboxapi.com/2/... gives http://<dropbox.host>/2/...; other URLs stay. */
	static String toLoopback(String url) {
		String host = System.getProperty("dropbox.host");
		// Only DbxHost.DEFAULT's api and content hosts are rewritten; its web and notify hosts,
		// and any custom DbxHost, pass on unchanged.
		for (String remote : new String[] {DbxHost.DEFAULT.getApi(), DbxHost.DEFAULT.getContent()}) {
			if (url.startsWith("https://" + remote + "/"))
				return "http://" + host + url.substring(("https://" + remote).length());
		}
		return url;
	}

	@Override
	public Response doGet(String url, Iterable<Header> headers) throws IOException {
		return okHttp.doGet(toLoopback(url), headers);
	}

	@Override
	public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
		return okHttp.startPost(toLoopback(url), headers);
	}

	@Override
	public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
		return okHttp.startPut(toLoopback(url), headers);
	}
}
