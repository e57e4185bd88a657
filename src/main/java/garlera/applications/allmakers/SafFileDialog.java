/*
 * Turns Storage Access Framework picker results into answers for the engine's native file dialog.
 * Each picked document or folder gets a string key, a prefix plus its URI, which uriOf and
 * documentOf turn back into a URI or a DocumentFile. Reading copies the document into a cache file
 * whose path goes out through deliverResult. Writing copies a local file into the document in
 * writeDocument, which closes the file dialog with UPLOAD_SUCCESS or 0.
 */
package garlera.applications.allmakers;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Storage Access Framework side of the native file dialog. A picked document is named to the
 * engine by the key "URI_KEY" + its content URI, a picked folder by "URI_DIRKEY" + its tree URI; the
 * engine works on a local copy in the cache ("aTmpUriFile_" + the document's name), which is
 * copied back into the document when the engine saves it.
 */
public class SafFileDialog {
	private static final String URI_KEY = "URI_KEY";
	private static final String URI_DIRKEY = "URI_DIRKEY";

	/**
	 * The document created by the last save-as picker (request 41).
	 */
	public static Uri activeUri;

	private static Uri uriOf(String key) {
		return Uri.parse(key.substring(key.startsWith(URI_DIRKEY) ? URI_DIRKEY.length() : URI_KEY.length()));
	}

	private static DocumentFile documentOf(String key) {
		GarleRaActivity activity = SystemHelper.getActivity();
		// Folder keys resolve as trees, on which findFile and createFile work; document keys
		// resolve as single documents.
		return key.startsWith(URI_DIRKEY) ? DocumentFile.fromTreeUri(activity, uriOf(key))
				: DocumentFile.fromSingleUri(activity, uriOf(key));
	}

	/**
	 * Keeps the access the picker granted across restarts, so keys in the recent files still open.
	 */
	private static void keepAccess(Uri uri, int grantFlags) {
		try {
			// The mask keeps only the read and write bits, the ones takePersistableUriPermission
			// accepts. A refusal is only logged, and the URI is still used.
			SystemHelper.getActivity().getContentResolver().takePersistableUriPermission(uri,
					grantFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		} catch (SecurityException e) {
			Log.d("SAF", "no persistable access to " + uri);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[65536];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * The cache name depends only on the document's name, so two documents named alike share one
	 * local copy and the later copy overwrites the earlier.
	 */
	private static File localCopyOf(DocumentFile document) {
		return new File(MainGarleRaClass.getTempPath(), "aTmpUriFile_" + document.getName());
	}

	public static boolean hasValidDocument(String key) {
		DocumentFile document = documentOf(key);
		return document != null && document.exists() && document.canWrite();
	}

	/**
	 * Writes a local file into the picked folder, replacing a document of the same name, and
	 * closes the file dialog with the outcome.
	 */
	public static void saveFileByKey(String key, String localFile) {
		File file = new File(localFile);
		DocumentFile folder = documentOf(key);
		// A document already named like the local file is reused, so saving report.pdf twice
		// replaces it instead of adding a second one. A null from createFile ends in
		// writeDocument's error path.
		DocumentFile target = folder.findFile(file.getName());
		if (target == null)
			target = folder.createFile("application/octet-stream", file.getName());
		writeDocument(target == null ? null : target.getUri(), file);
	}

	/**
	 * Copies the engine's local copy back into the document of the key. A content URI names one
	 * document, so it is always replaced; mimeType and overwrite have nothing to choose here.
	 */
	public static void saveFile(String key, File file, String mimeType, boolean overwrite) {
		writeDocument(uriOf(key), file);
	}

	private static void writeDocument(Uri uri, File file) {
		try {
			if (uri == null)
				throw new IOException(file.getName());
			// Mode "wt" truncates the document first, so a shorter local file leaves no old bytes
			// at its end.
			copy(new FileInputStream(file), SystemHelper.getActivity().getContentResolver().openOutputStream(uri, "wt"));
			MainGarleRaClass.thisClass.cancelFileDialog(MainGarleRaClass.UPLOAD_SUCCESS);
		} catch (IOException | SecurityException e) {
			SystemHelper.showMessageDialog(SystemHelper.getActivity().getString(StringIds.ERROR_PREFIX) + e.getMessage());
			MainGarleRaClass.thisClass.cancelFileDialog(0);
		}
	}

	/**
	 * Copies the document of the key into the cache and hands the copy to the file dialog.
	 * Returns false, with no answer sent, when the document cannot be read.
	 */
	public static boolean returnSelectedFile(String key) {
		try {
			DocumentFile document = documentOf(key);
			File local = localCopyOf(document);
			// Reads from the key's URI, not the DocumentFile, and passes type index 0, which
			// deliverResult sends as 1000.
			copy(SystemHelper.getActivity().getContentResolver().openInputStream(uriOf(key)), new FileOutputStream(local));
			deliverResult(local.getAbsolutePath(), 0, key, null, null, null);
			return true;
		} catch (IOException | SecurityException e) {
			Log.d("SAF", "cannot read " + key + ": " + e);
			return false;
		}
	}

	/**
	 * Result of the open-document pickers (requests 21, 22, 40).
	 */
	public static void handleOpenFile(Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri != null) {
			keepAccess(uri, data.getFlags());
			if (returnSelectedFile(URI_KEY + uri))
				return;
		}
		// Reached both when nothing was picked and when the document could not be copied; both
		// answer with no entries.
		deliverResult(null, 0, null, null, null, null);
	}

	/**
	 * Result of the folder picker (request 23): the folder's name and key go to the file dialog.
	 */
	public static void handleOpenFolder(Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			deliverResult(null, 0, null, null, null, null);
			return;
		}
		keepAccess(uri, data.getFlags());
		String key = URI_DIRKEY + uri;
		// The folder's display name goes where a file path goes, so the answer is not the empty,
		// cancelling one.
		deliverResult(documentOf(key).getName(), 0, key, null, null, null);
	}

	/**
	 * Result of the save-as picker (request 41): the new document becomes the target, and the file
	 * dialog gets the local file to write with the type chosen in the type chooser. The copy into
	 * the document follows when the engine saves (saveFile).
	 */
	public static void finishCreateFile(Uri uri) {
		activeUri = uri;
		if (uri == null) {
			cancelDialog();
			return;
		}
		keepAccess(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		String key = URI_KEY + uri;
		// The active fragment id is passed as the type index, so it reaches the engine as id plus
		// 1000. The cache path is sent before any copy exists there.
		deliverResult(localCopyOf(documentOf(key)).getAbsolutePath(), GarleRaActivity.activeFragmentId, key, null, null, null);
	}

	/**
	 * The save-as picker was left without a document.
	 */
	public static void cancelDialog() {
		activeUri = null;
		deliverResult(null, 0, null, null, null, null);
	}

	/**
	 * Answers the native file dialog like the file manager does (FileBrowserFragment.returnResult):
	 * the type index plus 1000, the local file name, the key and three folder ids, null sent as "".
	 * A null filename answers with no entries, which the engine takes as cancelled.
	 */
	public static void deliverResult(String filename, int filterIndex, String iFilename, String guid1, String guid2,
			String guid3) {
		ParamBundle response = BillingBridge.responseBuilder;
		// Cleared before filling so keys of an earlier answer are not sent, and again after
		// sending so the shared bundle is left empty.
		response.clearPrimary();
		if (filename != null) {
			response.setInt("filetypeselection", filterIndex + 1000);
			response.setString("filename", filename);
			response.setString("iFilename", iFilename == null ? "" : iFilename);
			response.setString("guid1", guid1 == null ? "" : guid1);
			response.setString("guid2", guid2 == null ? "" : guid2);
			response.setString("guid3", guid3 == null ? "" : guid3);
		}
		response.sendAnswer(null, false);
		response.clearPrimary();
	}
}
