// STAND-IN for the device's storage documents provider (a system app, not had here): serves one
// SD-card volume, a host folder, as a document tree under the authority the device uses, so that
// a tree picked for request 10 can be read, written, renamed and deleted in through DocumentFile.
// Document ids are "sdcard:" plus the path below the volume's folder ("sdcard:" is its root). A
// plain ContentProvider answering the documents contract: Robolectric's resolver queries in the
// pre-O form, which DocumentsProvider refuses.
package standin.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SdCardDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "sdcard:";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
        Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /** The volume's folder on the host. */
    public static File volume;

    /** Puts in a card whose volume is the folder dir: the provider serves it from now on. */
    public static void mount(File dir) {
        dir.mkdirs();
        volume = dir.getAbsoluteFile();
        android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        org.robolectric.Robolectric.buildContentProvider(SdCardDocuments.class).create(info);
    }

    /** The tree URI of the whole volume, as the picker hands it back. */
    public static String treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT_ID).toString();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(Uri uri) throws FileNotFoundException {
        String id = DocumentsContract.getDocumentId(uri);
        if (!id.startsWith(ROOT_ID))
            throw new FileNotFoundException(id);
        File f = new File(volume, id.substring(ROOT_ID.length()));
        if (!f.exists())
            throw new FileNotFoundException(id);
        return f;
    }

    /** The URI of f, under the tree of the URI it was reached through. */
    private Uri uri(Uri through, File f) {
        String path = f.getAbsolutePath(), root = volume.getAbsolutePath();
        String id = ROOT_ID + (path.equals(root) ? "" : path.substring(root.length() + 1));
        return DocumentsContract.buildDocumentUriUsingTree(through, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        try {
            File f = file(uri);
            File[] rows = uri.getPath().endsWith("/children") ? f.listFiles() : new File[] {f};
            for (File r : rows == null ? new File[0] : rows) {
                int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                    | (r.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
                // Every file is typed application/octet-stream here whatever its name, while the
                // platform's external storage provider gives a file the MIME type its extension
                // maps to.
                c.newRow().add(COLUMNS[0], DocumentsContract.getDocumentId(uri(uri, r))).add(COLUMNS[1], r.getName())
                    .add(COLUMNS[2], r.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(COLUMNS[3], flags).add(COLUMNS[4], r.length()).add(COLUMNS[5], r.lastModified());
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return c;
    }

    /** Create, rename and delete, as DocumentsContract calls them. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        Bundle out = new Bundle();
        try {
            File f = file(uri);
            switch (method) {
                case DocumentsContract.METHOD_CREATE_DOCUMENT: {
                    // A name that is already taken makes creation fail here, whereas the
                    // platform's provider picks a free name by adding a number to it.
                    File made = new File(f, name);
                    if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? !made.mkdir() : !made.createNewFile())
                        throw new IllegalStateException("cannot create " + made);
                    out.putParcelable(DocumentsContract.EXTRA_URI, uri(uri, made));
                    break;
                }
                case DocumentsContract.METHOD_RENAME_DOCUMENT: {
                    File to = new File(f.getParentFile(), name);
                    if (to.exists() || !f.renameTo(to))
                        throw new IllegalStateException("cannot rename " + f + " to " + name);
                    out.putParcelable(DocumentsContract.EXTRA_URI, uri(uri, to));
                    break;
                }
                case DocumentsContract.METHOD_DELETE_DOCUMENT:
                    // A folder that still holds anything fails to delete here, whereas the
                    // platform's provider deletes a folder's contents along with it.
                    if (!f.delete())
                        throw new IllegalStateException("cannot delete " + f);
                    break;
                default:
                    throw new UnsupportedOperationException(method);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // This stub always answers null, unlike DocumentsProvider, whose getType answers the
        // document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
