package app.filemanager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Runs download off the UI thread. params[0] is the URL and params[1] is the target file path. The
 * listener gets progress 0 before the download and the finish call afterwards on the UI thread.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

	/**
	 * Share of the 0..100 progress range given to the transfer itself; zip extraction adds one per
	 * entry on top of it.
	 */
	private static final int PROGRESS_DOWNLOAD_FINISHED = 90;
	private DownloadListener listener;

	private Context context;
	private String savePath;
	private TextView textView;
	private ImageView imageView;

	public final String TAG = "DownloadFilesTask";
	private boolean finished;
	private boolean succeeded = false;
	private String errorMessage = "";
	private boolean writeStatusFile = true;
	private DownloadResult result;
	private boolean offline = false;
	private boolean overwrite = true;

	public DownloadTask(DownloadListener listener, Context context, String savePath, TextView textView, ImageView imageView) {
		this.listener = listener;
		this.context = context;
		this.savePath = savePath;
		this.textView = textView;
		this.imageView = imageView;
	}

	private void notifyListener(DownloadResult result) {
		if (listener != null) {
			listener.onDownloadFinished(imageView, textView, succeeded, errorMessage, result);
		}
	}

	// Download the file at params[0] to params[1] through a temporary file.
	// A zip target is extracted into its parent folder. If writeStatusFile is set,
	// the zip file is then deleted and a file with the same name as the zip file
	// (not as the extracted file) plus the extension 'status' is created.
	protected String download(String... params) {
		Log.d("Download resource", "Start downloading " + params[0]);
		FileOutputStream output = null;
		InputStream input = null;

		try {
			URL url = new URL(params[0]);
			URLConnection connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// Offline mode only records the server's path, date and length; nothing is read or
			// written.
			if (isOffline()) {
				result = new DownloadResult();
				result.path = url.getPath();
				result.lastModified = connection.getLastModified();
				result.length = connection.getContentLength();
				succeeded = true;
				return null;
			}

			File targetPath = new File(params[1]).getParentFile();
			if (!targetPath.exists()) {
				targetPath.mkdirs();
			}

			Log.d("Saving location", targetPath.getAbsolutePath());
			// Writes into a randomly suffixed sibling, so a partial or cancelled download never
			// replaces the target.
			File temp = new File(params[1] + (int) (Math.random() * 10000));
			if (temp.exists()) {
				temp.delete();
			}

			output = new FileOutputStream(temp);

			input = connection.getInputStream();
			int totalLength = connection.getContentLength();
			byte data[] = new byte[1024];
			int total = 0;
			int count;
			while ((count = input.read(data)) > 0) {
				total += count;
				output.write(data, 0, count);
				// Scaled to the 0..90 range; for example, 512 of 1024 bytes reports 45.
				publishProgress(new Integer[] { (int) ((long) total * PROGRESS_DOWNLOAD_FINISHED / totalLength) });

				if (isCancelled()) {
					break;
				}
			}

			if (isCancelled()) {
				temp.delete();
				return null;
			}

			// Successful download, now rename or unzip to the desired location.
			File file = new File(params[1]);

			// With overwrite off, the existing file is kept and the rename below decides the
			// outcome.
			if (file.exists()) {
				if (overwrite) {
					boolean deleted = file.delete();
					Log.d(TAG, "deleted=" + String.valueOf(deleted));
				}
			}

			// A failed rename ends the task unsuccessfully, and the temporary file stays on disk.
			if (!temp.renameTo(file)) {
				Log.d(TAG, "rename failed.");
				succeeded = false;
				return null;
			}

			if (file.exists() && params[1].endsWith(".zip")) {
				// File need to be unzipped
				FileInputStream fis = new FileInputStream(file);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
				ZipEntry entry;
				int percentage = 0;

				try {
					while ((entry = zis.getNextEntry()) != null) {
						percentage++;
						// Labelled block: break unzipEntry skips only this entry and moves on to the next.
						unzipEntry: {

							//Doing some canonical checking to prevent
							//the 'Zip Path Traversal Vulnerability'
							File unzipParent = file.getParentFile();
							if (unzipParent == null) {
								//No parent dir
								break unzipEntry;
							}
							String unzipDirectory = unzipParent.getCanonicalPath();
							if (unzipDirectory == null) {
								break unzipEntry;
							}

							//Check if the file entry resides in the zip's correct directory
							//Otherwise the entry manipulates the zip's correct master directory
							File tempFile = new File(unzipParent, entry.getName());
							// Entries whose canonical path leaves the zip's folder, such as ../x,
							// are skipped.
							if (!tempFile.getCanonicalPath().startsWith(unzipDirectory + File.separator)) {
								//Invalid zip path - entry is skipped
								break unzipEntry;
							}

							// Folder entries are made; a file's folders are made before it.
							if (entry.isDirectory()) {
								tempFile.mkdirs();
								break unzipEntry;
							}
							tempFile.getParentFile().mkdirs();
							FileOutputStream fos = new FileOutputStream(tempFile);

							try {
								byte[] buffer = new byte[1024];
								int len;

								while ((len = zis.read(buffer)) != -1) {
									fos.write(buffer, 0, len);
								}
								// One step per written entry past 90; for example, the third entry
								// reports 93.
								publishProgress(new Integer[] { PROGRESS_DOWNLOAD_FINISHED + percentage });
							} finally {
								fos.close();
							}

						}

					}
				} finally {
					zis.close();
				}

				// The marker sits next to the zip name, so a.zip becomes a.zip.status.
				if (writeStatusFile) {
					file.delete();
					new File(file.getAbsolutePath() + ".status").createNewFile();
				}
			} else {
				// Non-zip downloads report 100 once the rename has succeeded.
				publishProgress(new Integer[] { 100 });
			}
			succeeded = true;

		} catch (Exception e) {
			Log.e("Download resource", "" + e);
			succeeded = false;
			errorMessage = e.getMessage();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
			}

			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
			}
		}

		return null;
	}

	public boolean isOffline() {
		return offline;
	}

	/**
	 * Offline runs notify twice: first with the metadata, then with null like every other run.
	 */
	protected void finish(String result) {
		finished = true;
		if (isOffline()) {
			notifyListener(this.result);
		}
		notifyListener(null);
	}

	@Override
	protected String doInBackground(String... params) {
		return download(params);
	}

	protected void updateProgress(Integer... progress) {
		listener.onDownloadProgress(textView, progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		finish(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.onDownloadProgress(textView, 0);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		updateProgress(progress);
	}

	public interface DownloadListener {
		public void onDownloadFinished(ImageView imageView, TextView textView, boolean succeeded, String errorMessage, DownloadResult result);

		public void onDownloadProgress(TextView textView, int percentage);
	}

	public class DownloadResult {
		public String path;
		public long lastModified;
		public long length;
	}
}
