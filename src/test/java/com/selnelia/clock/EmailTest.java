/*
 * Tests the email endpoints of the bridge against a GreenMail SMTP server bound to loopback on a
 * free port. The first test points the SMTP settings at that server and checks three things by
 * subject: each message's recipient, that the PDF and image attachments arrive unchanged, and that
 * a settings test mail goes to the SMTP user. The second test points the settings at a port with
 * nothing listening. It checks which failures return 500, which fall back to an Android share
 * chooser, and that the open-email endpoint builds a mailto chooser. Each test starts with a new
 * bridge and administrator token.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J22 email: SMTP from the settings (a GreenMail server on loopback), else the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    /** A PDF header with its binary marker line, as real PDFs start. */
    private static final byte[] PDF = { '%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', '%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n' };

    private Application app;
    private GreenMail smtp;
    private int port;
    private Api api;
    private String admin;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        port = Api.freePort();
        // The server listens only on loopback, with the same user and password that configureSmtp
        // saves. A login with those credentials therefore succeeds.
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.setUser("rrhh@empresa.example", "clave");
        smtp.start();
        api = Api.start();
        admin = api.admin();
    }

    @After
    public void tearDown() {
        smtp.stop();
    }

    /**
     * Saves the SMTP settings with the admin token, with encryption "none", so the plain GreenMail
     * server can accept the login. It also saves a default recipient for messages sent without
     * "to".
     */
    private void configureSmtp(int smtpPort) throws Exception {
        api.call("POST", "/api/settings", "sessionToken", admin, "smtpHost", "127.0.0.1", "smtpPort", smtpPort,
                "smtpUser", "rrhh@empresa.example", "smtpPass", "clave", "smtpEncryption", "none",
                "smtpDefaultTo", "gerencia@empresa.example");
    }

    /**
     * Part 0 of the multipart message is taken to be the text body and part 1 the attachment. The
     * attachment's decoded bytes are returned for an exact comparison.
     */
    private static byte[] attachment(MimeMessage message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((Multipart) message.getContent()).getBodyPart(1).getDataHandler().writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void pdfsAndImagesAreSentThroughTheConfiguredServer() throws Exception {
        // Mode "internal" means the message went through SMTP and not the share sheet. The image
        // request sets no "to", so its recipient must be the default recipient from the settings.
        configureSmtp(port);
        assertEquals("internal", api.call("POST", "/api/email-pdf", "pdfBase64", Base64.encodeToString(PDF, Base64.NO_WRAP),
                "filename", "ana.pdf", "to", "ana@empresa.example", "subject", "Registro de noviembre", "body", "Adjunto.")
                .getJSONObject("body").getString("mode"));
        assertEquals("internal", api.call("POST", "/api/email-image", "imgBase64", Base64.encodeToString(new byte[] { 7, 7 }, Base64.NO_WRAP),
                "filename", "qr.png", "subject", "Código QR").getJSONObject("body").getString("mode"));
        // The test-email request carries its own server settings and no recipient. The assertion
        // further down shows that it sends to the SMTP user address.
        assertEquals(200, api.status("POST", "/api/test-email", "smtpHost", "127.0.0.1", "smtpPort", port,
                "smtpUser", "rrhh@empresa.example", "smtpPass", "clave", "smtpEncryption", "none"));

        Map<String, MimeMessage> received = new HashMap<>();
        for (MimeMessage message : smtp.getReceivedMessages())
            received.put(message.getSubject(), message);
        // Messages are keyed by subject because arrival order is not asserted. Three distinct
        // subjects mean each request sent exactly one message.
        assertEquals(3, received.size());
        MimeMessage report = received.get("Registro de noviembre");
        assertEquals("ana@empresa.example", report.getAllRecipients()[0].toString());
        assertArrayEquals(PDF, attachment(report));
        MimeMessage qr = received.get("Código QR");
        assertEquals("gerencia@empresa.example", qr.getAllRecipients()[0].toString());
        assertArrayEquals(new byte[] { 7, 7 }, attachment(qr));
        assertEquals("rrhh@empresa.example", received.get("Test Email - Selnelia Clock").getAllRecipients()[0].toString());
    }

    @Test
    public void failedSmtpFallsBackToTheShareSheetExceptInAutomation() throws Exception {
        // A fresh free port has no listener, so every SMTP attempt in this test fails to connect.
        configureSmtp(Api.freePort());
        String pdf = Base64.encodeToString(PDF, Base64.NO_WRAP);
        // With the AUTO_ session token, the failed send returns 500 and starts no activity, so no
        // share sheet appears for that call.
        assertEquals(500, api.status("POST", "/api/email-pdf", "pdfBase64", pdf, "filename", "ana.pdf",
                "sessionToken", "AUTO_1234abcd"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Without that token, the same failure answers mode "intent". The started activity is a
        // chooser whose EXTRA_INTENT holds the send intent, with the PDF shared through the app's
        // FileProvider authority.
        assertEquals("intent", api.call("POST", "/api/email-pdf", "pdfBase64", pdf, "filename", "ana.pdf",
                "to", "ana@empresa.example", "subject", "Registro").getJSONObject("body").getString("mode"));
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ana@empresa.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("com.selnelia.clock.fileprovider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertEquals(500, api.status("POST", "/api/test-email", "smtpHost", "127.0.0.1", "smtpPort", Api.freePort(),
                "smtpUser", "rrhh@empresa.example", "smtpEncryption", "none"));
        // A request without port or user is rejected as incomplete, with 400, before any
        // connection is attempted.
        assertEquals(400, api.status("POST", "/api/test-email", "smtpHost", "127.0.0.1"));
        // "tls" with a server that offers no STARTTLS fails instead of sending the login in clear.
        assertEquals(500, api.status("POST", "/api/test-email", "smtpHost", "127.0.0.1", "smtpPort", port,
                "smtpUser", "rrhh@empresa.example", "smtpPass", "clave", "smtpEncryption", "tls"));
        // None of the failed or refused attempts reached the GreenMail server, including the tls
        // one, which targeted its real port.
        assertEquals(0, smtp.getReceivedMessages().length);

        // The comma-separated "to" value becomes two EXTRA_EMAIL entries in a SENDTO intent with a
        // mailto URI. That intent is wrapped in a chooser.
        assertEquals(200, api.status("POST", "/api/open-email", "to", "a@empresa.example,b@empresa.example",
                "bcc", "c@empresa.example", "subject", "Aviso", "body", "Texto"));
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(2, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertEquals("c@empresa.example", mail.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }
}
