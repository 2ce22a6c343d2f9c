/*
 * Builds MainActivity through its full lifecycle and takes the AndroidBackend bridge from its
 * WebView. It checks that the page loads with JavaScript on and that a server start intent for
 * port 8080 follows. Each picker flow is driven from the bridge, then the picker result is fed
 * back through pickerResult. These flows cover export and import of the database, a persisted
 * folder handed to the page, and a QR image saved to the chosen document.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private MainActivity activity;
    private WebView webView;
    private WebAppInterface bridge;

    @Before
    public void startActivity() {
        app = RuntimeEnvironment.getApplication();
        // The test WorkManager is initialized before the activity is built, because onCreate
        // schedules the maintenance work.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        // This is the same bridge instance the activity registered, so the tests drive the
        // activity's pickers through it.
        bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("AndroidBackend");
    }

    @Test
    public void startLoadsThePageWithTheBridgeAndAsksForTheServer() throws Exception {
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The service start is awaited, not read at once, so the start is not assumed to be
        // synchronous.
        Api.await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ServerService.ACTION_START, service.getAction());
        assertEquals(8080, service.getIntExtra("port", 0));
    }

    /**
     * Takes the next startActivityForResult request and checks its action. It answers with
     * RESULT_OK and the given URI, which runs onActivityResult, and returns the request for checks
     * on its extras.
     */
    private Intent pickerResult(Intent expectedAction, Uri uri) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(expectedAction.getAction(), request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return request.intent;
    }

    @Test
    public void exportAndImportCopyTheDatabase() throws Exception {
        Api api = new Api(bridge);
        api.call("GET", "/api/license");
        String token = api.admin();
        api.employee(token, "Ana", "1");
        File copy = new File(app.getCacheDir(), "export.sqlite");

        bridge.triggerExport();
        pickerResult(new Intent(Intent.ACTION_CREATE_DOCUMENT), Uri.fromFile(copy));
        assertArrayEquals(Files.readAllBytes(bridge.getDatabaseFile().toPath()), Files.readAllBytes(copy.toPath()));

        // The second employee is added after the export. Importing the earlier copy must therefore
        // leave only the first employee, which proves the database file was replaced.
        api.employee(token, "Bea", "2");
        bridge.triggerImport();
        pickerResult(new Intent(Intent.ACTION_OPEN_DOCUMENT), Uri.fromFile(copy));
        JSONArray employees = api.call("GET", "/api/employees", "sessionToken", token).getJSONArray("body");
        assertEquals(1, employees.length());
        assertEquals("Ana", employees.getJSONObject(0).getString("name"));
    }

    @Test
    public void pickedFolderIsKeptAndHandedToThePage() {
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AInformes");
        bridge.pickValidationFolder();
        pickerResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), tree);
        // The persisted permission comes from onActivityResult, and the page receives the tree URI
        // as a quoted JavaScript string.
        assertEquals(1, bridge.getPersistedPermissionCount());
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("onValidationFolderPicked(" + org.json.JSONObject.quote(tree.toString()) + ")"));
    }

    @Test
    public void qrImageIsSavedToTheChosenDocument() throws Exception {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        File target = new File(app.getCacheDir(), "qr-copy.png");
        assertFalse(target.exists());

        // The image is decoded and cached before the picker opens. The result then copies exactly
        // those bytes to the chosen file, under the suggested title and PNG type.
        bridge.triggerImageSave(Base64.encodeToString(png, Base64.NO_WRAP), "empleado.png");
        Intent request = pickerResult(new Intent(Intent.ACTION_CREATE_DOCUMENT), Uri.fromFile(target));
        assertEquals("empleado.png", request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/png", request.getType());
        assertArrayEquals(png, Files.readAllBytes(target.toPath()));
    }
}
