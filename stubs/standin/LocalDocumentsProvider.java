/*
 * Stand-in for Android's external-storage documents provider (authority
 * com.android.externalstorage.documents), which belongs to the OS, not to the app. It serves the
 * folder Environment.getExternalStorageDirectory() as the root "primary": document ids are
 * "primary:" followed by the path below that folder, as on a device. It answers the documents
 * contract calls that the app's SAF code makes through DocumentFile and DocumentsContract: query a
 * document or a folder's children, open, create and delete documents. A plain ContentProvider:
 * Robolectric's resolver queries providers in the pre-Android-O form, which DocumentsProvider refuses.
 * Tests register it with Robolectric.buildContentProvider(LocalDocumentsProvider.class)
 * .create(LocalDocumentsProvider.info()).
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary";
    private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

    /** The provider's manifest entry, as the OS declares it. */
    public static ProviderInfo info() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        return info;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File base() {
        return Environment.getExternalStorageDirectory();
    }

    private static File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT + ":"))
            throw new FileNotFoundException("Unknown document " + documentId);
        String path = documentId.substring(ROOT.length() + 1);
        return path.isEmpty() ? base() : new File(base(), path);
    }

    private static String id(File file) {
        String path = base().toURI().relativize(file.toURI()).getPath();
        return ROOT + ":" + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
    }

    private static String mimeType(File file) {
        if (file.isDirectory())
            return Document.MIME_TYPE_DIR;
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    private static void addRow(MatrixCursor cursor, File file) {
        // Every file and folder gets delete and write, and every folder gets create, whatever its
        // permissions. Android's external-storage provider sets these flags from whether the file
        // can be written and also offers rename, which this stub never does.
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, mimeType(file)).add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    private Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.exists())
            throw new FileNotFoundException(documentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, file);
        return cursor;
    }

    private Cursor queryChildDocuments(String parentDocumentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children)
                addRow(cursor, child);
        }
        return cursor;
    }

    /** A document URI, or a tree's document URI when the parent came within a tree. */
    private static Uri documentUri(Uri parent, String documentId) {
        return DocumentsContract.isTreeUri(parent) ? DocumentsContract.buildDocumentUriUsingTree(parent, documentId)
                : DocumentsContract.buildDocumentUri(AUTHORITY, documentId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            String documentId = DocumentsContract.getDocumentId(uri);
            return "children".equals(uri.getLastPathSegment()) ? queryChildDocuments(documentId, projection)
                    : queryDocument(documentId, projection);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            return file.exists() ? mimeType(file) : null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** The calls DocumentsContract.createDocument and deleteDocument make; "uri" carries the document. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        try {
            if ("android:createDocument".equals(method)) {
                String id = createDocument(DocumentsContract.getDocumentId(uri),
                        extras.getString(Document.COLUMN_MIME_TYPE), extras.getString(Document.COLUMN_DISPLAY_NAME));
                Bundle out = new Bundle();
                out.putParcelable("uri", documentUri(uri, id));
                return out;
            }
            if ("android:deleteDocument".equals(method)) {
                deleteDocument(DocumentsContract.getDocumentId(uri));
                return new Bundle();
            }
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        throw new UnsupportedOperationException("Unsupported call: " + method);
    }

    private String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = file(parentDocumentId);
        File target = new File(parent, displayName);
        // A taken name gets its counter after the whole name, "a.txt (1)", where Android's
        // provider puts it before the extension, "a (1).txt".
        for (int n = 1; target.exists(); n++)
            target = new File(parent, displayName + " (" + n + ")");
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? target.mkdirs() : target.createNewFile();
            if (!made)
                throw new FileNotFoundException("Cannot create " + target);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(target);
    }

    private void deleteDocument(String documentId) throws FileNotFoundException {
        // File.delete fails on a folder that still has contents, so deleting such a folder throws
        // here, where Android's provider empties the folder first.
        if (!file(documentId).delete())
            throw new FileNotFoundException("Cannot delete " + documentId);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Documents are created with DocumentsContract.createDocument");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are not updated through the resolver");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are deleted with DocumentsContract.deleteDocument");
    }
}
