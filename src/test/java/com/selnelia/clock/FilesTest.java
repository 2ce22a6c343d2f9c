/*
 * Tests how the bridge writes files and hands them on. PDFs are saved into a user-picked document
 * tree and served by the local web server. They are deleted with their validation record, written
 * to MediaStore downloads and images, shared through the FileProvider, opened with VIEW intents,
 * and the clipboard is read. setUp registers a documents provider over an "Informes" folder on
 * external storage and grants and persists access to its tree, as a folder picker would. Every
 * test then runs against a new bridge and administrator token.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LocalDocumentsProvider;

/** J21 PDFs and files through the SAF folder and MediaStore, J23 opening and sharing. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private static final byte[] PDF = "%PDF-1.4\n% informe\n%%EOF\n".getBytes();

    private Application app;
    private Api api;
    private String admin;
    private Uri tree;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registers the documents provider for its authority, so document-tree URIs built below
        // resolve to real files in the folder.
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(LocalDocumentsProvider.info());
        folder = new File(Environment.getExternalStorageDirectory(), "Informes");
        // mkdirs must create the folder here. If the folder already existed, setUp would fail
        // instead of running on leftovers.
        assertTrue(folder.mkdirs());
        // The folder the user picked: the system grants the app access to the tree.
        tree = DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, "primary:Informes");
        // Both the grant and the persisted permission are needed, because the persistable
        // permission can only be taken for a URI already granted.
        // clipboardTextIsReadByTheBridgeAndTheApi counts this persisted grant.
        app.grantUriPermission(app.getPackageName(), tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        api = Api.start();
        admin = api.admin();
    }

    private String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Test
    public void pdfsAreSavedToThePickedFolderServedAndDeletedWithTheirReport() throws Exception {
        // The answer's "uri" field names the saved document. It is later stored as the file path
        // of the history entry.
        JSONObject saved = api.call("POST", "/api/save-pdf", "pdfBase64", b64(PDF), "filename", "ana_2026-11.pdf",
                "treeUri", tree.toString()).getJSONObject("body");
        assertArrayEquals(PDF, Files.readAllBytes(new File(folder, "ana_2026-11.pdf").toPath()));
        // Without a treeUri there is no target folder, and the request is rejected with 400.
        assertEquals(400, api.status("POST", "/api/save-pdf", "pdfBase64", b64(PDF), "filename", "x.pdf"));

        // The history record ties the saved document to an id, and the server's download-pdf reads
        // the file back through that id.
        int id = api.call("POST", "/api/validation-history", "sessionToken", admin, "csv", "a;b\n", "hash", "f00d",
                "employeeName", "Ana", "fileName", "ana_2026-11.pdf", "filePath", saved.getString("uri"),
                "reportMonth", 11, "reportYear", 2026).getJSONObject("body").getInt("id");
        int port = Api.freePort();
        // The server shares the test's bridge, so it sees the same database and tree permission.
        AndroidWebServer server = new AndroidWebServer(port, app, api.bridge);
        server.start();
        try {
            String[] download = ServerTest.request("GET", "http://127.0.0.1:" + port + "/api/download-pdf?id=" + id, null);
            assertEquals("200", download[0]);
            assertEquals(new String(PDF), download[1]);
            assertEquals("404", ServerTest.request("GET", "http://127.0.0.1:" + port + "/api/download-pdf?id=999", null)[0]);
        } finally {
            server.stop();
        }

        // Deleting the record also deletes its PDF from the picked folder.
        assertEquals(200, api.status("DELETE", "/api/validation-history?id=" + id, "sessionToken", admin));
        assertFalse(new File(folder, "ana_2026-11.pdf").exists());
    }

    @Test
    public void bridgeSaveToFolderReportsToThePage() throws Exception {
        // A WebView is attached so the asynchronous save has a page to report to. bea.pdf already
        // exists, as an empty file, to exercise a name collision.
        WebView page = new WebView(app);
        api.bridge.setWebView(page);
        new File(folder, "bea.pdf").createNewFile();
        api.bridge.savePdfToLocalFolder(b64(PDF), "bea.pdf", tree.toString());
        // The result arrives as a javascript URL loaded into the WebView. Api.await keeps idling
        // the main looper until that URL mentions onPdfSaveResult.
        Api.await(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("onPdfSaveResult"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("window.onPdfSaveResult(true"));
        assertArrayEquals(PDF, Files.readAllBytes(new File(folder, "bea.pdf").toPath()));
        // Exactly one file means the existing document was overwritten with the PDF and no renamed
        // copy was created beside it.
        assertEquals(1, folder.list().length);
    }

    @Test
    public void downloadsAreStoredThroughMediaStore() throws Exception {
        // MediaStore is the system's: the resolver hands each new entry's stream to the test.
        Map<Uri, ByteArrayOutputStream> stored = new HashMap<>();
        // Each new MediaStore entry gets the next id across both tables, starting at 1.
        // Registering a stream for ids 1 to 3 in both tables catches each write whichever table it
        // goes to. The assertions below then find the PDF at Downloads/1, the CSV at Downloads/2
        // and the image at Images/3.
        for (int id = 1; id <= 3; id++) {
            for (Uri table : new Uri[] { MediaStore.Downloads.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI }) {
                Uri entry = Uri.withAppendedPath(table, String.valueOf(id));
                stored.put(entry, new ByteArrayOutputStream());
                shadowOf(app.getContentResolver()).registerOutputStream(entry, stored.get(entry));
            }
        }

        // The answer reports the path shown to the user, under "Descargas", and not the MediaStore
        // URI.
        assertEquals("Descargas/informe.pdf", api.call("POST", "/api/download-pdf", "pdfBase64", b64(PDF), "filename", "informe.pdf")
                .getJSONObject("body").getString("path"));
        api.call("POST", "/api/download-file", "base64", b64("a;b\n".getBytes()), "filename", "datos.csv", "mimeType", "text/csv");
        api.call("POST", "/api/download-image", "imgBase64", b64(new byte[] { 1, 2, 3 }), "filename", "qr.png");
        assertArrayEquals(PDF, stored.get(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1")).toByteArray());
        assertEquals("a;b\n", stored.get(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2")).toString());
        assertArrayEquals(new byte[] { 1, 2, 3 },
                stored.get(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3")).toByteArray());
        // Insert statement 1 is the second insert, the CSV, whose display name keeps the given
        // file name.
        assertEquals("datos.csv", shadowOf(app.getContentResolver()).getInsertStatements().get(1)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // A request without file content is rejected with 400.
        assertEquals(400, api.status("POST", "/api/download-file", "filename", "vacio.csv"));
    }

    @Test
    public void savedReportsAreSharedAndOpened() throws Exception {
        api.call("POST", "/api/save-pdf", "pdfBase64", b64(PDF), "filename", "carla.pdf", "treeUri", tree.toString());
        Uri document = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Informes/carla.pdf");

        // Sharing first copies the document into the cache's "reports" folder. The chooser's send
        // intent then carries a FileProvider URI for that copy, not the document URI.
        api.bridge.shareLocalFile(document.toString(), "carla.pdf");
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selnelia.clock.fileprovider", shared.getAuthority());
        assertArrayEquals(PDF, Files.readAllBytes(new File(new File(app.getCacheDir(), "reports"), "carla.pdf").toPath()));

        // Opening passes the document URI itself in a VIEW intent, wrapped in a chooser.
        api.bridge.openLocalFile(document.toString());
        Intent view = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(document, view.getData());

        // An external URL is started directly as a VIEW intent, with no chooser around it.
        api.bridge.openExternalUrl("https://www.vendor.example/validation/");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vendor.example/validation/", browser.getDataString());
    }

    @Test
    public void clipboardTextIsReadByTheBridgeAndTheApi() throws Exception {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("id", "ABC \"123\""));
        // The page calls the bridge from a background thread; the main looper serves the clipboard.
        FutureTask<String> fromPage = new FutureTask<>(api.bridge::getClipboardText);
        new Thread(fromPage).start();
        while (!fromPage.isDone())
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ABC \"123\"", fromPage.get());
        // The quotes in the clipboard text come back unchanged through both the bridge and the
        // JSON API.
        assertEquals("ABC \"123\"", api.call("POST", "/api/get-clipboard").getJSONObject("body").getString("text"));
        // The single persisted permission is the tree granted in setUp.
        assertEquals(1, api.bridge.getPersistedPermissionCount());
    }
}
