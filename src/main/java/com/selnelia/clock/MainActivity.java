/*
 * Turns the app's screen into a WebView that loads the bundled page, exposes a WebAppInterface to
 * it as the JavaScript object AndroidBackend, starts the server through that bridge and schedules
 * maintenance. The bridge calls back into the public picker methods. Each picker launches a system
 * document picker under its own request code, and onActivityResult dispatches on that code to copy
 * the database or the cached QR image to or from the chosen document, or to keep a chosen folder.
 * Failures in that work are written to the bridge's log file and are not rethrown.
 */
package com.selnelia.clock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Hosts the web interface in a WebView with the AndroidBackend bridge, starts the server service
 * and the nightly maintenance, and runs the document pickers that the bridge asks for.
 */
public class MainActivity extends Activity {

    /**
     * Each picker has its own request code, and onActivityResult uses only that code to decide
     * what a returned URI is for, so these values must stay distinct.
     */
    private static final int REQUEST_EXPORT = 1;
    private static final int REQUEST_IMPORT = 2;
    private static final int REQUEST_FOLDER = 3;
    private static final int REQUEST_SAVE_IMAGE = 4;

    private WebView webView;
    private WebAppInterface webAppInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        // The interface is added and given the WebView before loadUrl because a JavaScript
        // interface is injected on the next page load. Adding it afterwards would leave
        // AndroidBackend undefined on the first page.
        webAppInterface = new WebAppInterface(this);
        webView.addJavascriptInterface(webAppInterface, "AndroidBackend");
        webAppInterface.setWebView(webView);
        webView.loadUrl("file:///android_asset/www/index.html");

        // Runs after the page load has been requested, so the server and the maintenance schedule
        // start on every creation of the activity.
        webAppInterface.startOnLaunch();
        MaintenanceWorker.schedule(this);
    }

    public void launchExportPicker() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // Suggests the database file's own name as the name of the exported document.
        intent.putExtra(Intent.EXTRA_TITLE, DatabaseHelper.DATABASE_NAME);
        startActivityForResult(intent, REQUEST_EXPORT);
    }

    public void launchImportPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_IMPORT);
    }

    public void launchDirectoryPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable grant is requested here because onActivityResult can only persist the
        // read and write flags that the picker granted.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_FOLDER);
    }

    public void launchSaveImagePicker(String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, REQUEST_SAVE_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early on a cancelled picker, a missing result intent or a result without a URI,
        // so the branches below can assume a non-null uri.
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        try {
            if (requestCode == REQUEST_EXPORT) {
                // Export copies the live database file byte for byte into the chosen document, and
                // copy closes both streams.
                copy(new FileInputStream(webAppInterface.getDatabaseFile()), getContentResolver().openOutputStream(uri));
                webAppInterface.logToFile("EXPORT: Database copied to " + uri);
            } else if (requestCode == REQUEST_IMPORT) {
                // Release the database before its file is replaced, as handleDeleteDatabase does.
                webAppInterface.getDbHelper().close();
                File db = getDatabasePath(DatabaseHelper.DATABASE_NAME);
                copy(getContentResolver().openInputStream(uri), new FileOutputStream(db));
                // Stale write-ahead log and shared-memory files from the replaced database are
                // removed. Otherwise SQLite could apply the old journal to the imported file when
                // it next opens it.
                new File(db.getPath() + "-wal").delete();
                new File(db.getPath() + "-shm").delete();
                webAppInterface.logToFile("IMPORT: Database replaced from " + uri);
                // Reloading makes the page fetch its data again, so it reads from the imported
                // database.
                webView.reload();
            } else if (requestCode == REQUEST_FOLDER) {
                // Persisting the permission keeps access to the chosen folder after restarts. The
                // page then receives the tree URI as a JSON-quoted string, which makes it a valid
                // JavaScript string literal.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                webAppInterface.logToFile("FOLDER: Validation folder picked " + uri);
                webView.evaluateJavascript("if(window.onValidationFolderPicked) window.onValidationFolderPicked("
                        + JSONObject.quote(uri.toString()) + ");", null);
            } else if (requestCode == REQUEST_SAVE_IMAGE) {
                // Expects the image to have been written to this cache file before the save picker
                // was launched. This branch only copies the file to the chosen document.
                File image = new File(new File(getCacheDir(), "images"), "temp_qr.png");
                copy(new FileInputStream(image), getContentResolver().openOutputStream(uri));
                webAppInterface.logToFile("IMAGE: QR saved to " + uri);
            }
        } catch (Exception e) {
            // A failure here, such as an unopenable URI or a missing source file, is logged with
            // its request code and is not shown to the user.
            webAppInterface.logToFile("PICKER ERROR (" + requestCode + "): " + e.getMessage());
        }
    }

    /**
     * Both streams are closed by try-with-resources, even when reading or writing fails. The copy
     * uses 8 KiB chunks until read returns -1 at end of stream.
     */
    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }
}
