/*
 * Checks PDF signing and certificate reading end to end, using a key, a PKCS#12 and a one-page PDF
 * that are all generated in memory. pkcs12 builds a key and certificate, stores the certificate in
 * a static field, and returns the store bytes. The first test signs through the HTTP route, then
 * checks the embedded CMS signature against that certificate, so pkcs12 must run before
 * verification. The other tests read the certificate's holder and issuer through the bridge, and
 * send HTML to the print route.
 */
package com.selnelia.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21 signing: sign-pdf and the bridge's signPdf and validateCertificate, on a PKCS#12 and PDF made here. */
@RunWith(RobolectricTestRunner.class)
public class SignPdfTest {

    /**
     * One provider instance is passed to each JCA factory call below, so none of them depends on a
     * globally registered provider.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /**
     * Set as a side effect of pkcs12, and replaced on every call. Verification in the first test
     * therefore checks against the certificate from the most recent pkcs12 call.
     */
    private static X509Certificate certificate;

    /** A PKCS#12 with one key and its certificate issued by a test authority. */
    private static byte[] pkcs12(String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Date now = new Date();
        // The certificate is valid from now for 86,400,000 ms, which is one day, and has serial
        // number 10. The subject CN joins a name and an ID with " - ", which
        // certificateOwnerAndIssuerAreRead expects to come back as separate name and dni fields.
        // The issuer name differs from the subject, yet the certificate is signed with the
        // subject's own private key.
        certificate = new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Autoridad de Pruebas, O=Selnelia"), BigInteger.TEN, now,
                new Date(now.getTime() + 86_400_000L), new X500Name("CN=ANA RUIZ - 12345678Z, C=ES"), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12", BC);
        // Loading with null stream and password initialises an empty keystore, which KeyStore
        // requires before any entry can be set.
        store.load(null, null);
        // The key is protected by the same password as the store, so the single password sent with
        // a request opens both. Its chain holds only this one certificate.
        store.setKeyEntry("firma", keys.getPrivate(), password.toCharArray(), new Certificate[] { certificate });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }

    private static byte[] pdf() throws Exception {
        // try-with-resources closes the document once its bytes have been saved to the buffer.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /**
     * NO_WRAP yields one line with no inserted newlines, which suits a JSON string field.
     */
    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Signs a PDF through /api/sign-pdf and confirms it carries exactly one signature made with
     * the PKCS#12's key. Also checks the error statuses for a wrong password and for a missing
     * certificate.
     */
    @Test
    public void signedPdfCarriesAVerifiableSignatureOfTheCertificate() throws Exception {
        Api api = Api.start();
        String pfx = b64(pkcs12("1234"));
        JSONObject signed = api.call("POST", "/api/sign-pdf", "pdfBase64", b64(pdf()), "certBase64", pfx, "password", "1234");
        assertEquals(200, signed.getInt("status"));
        // DEFAULT decoding also accepts base64 that contains line breaks.
        byte[] signedPdf = Base64.decode(signed.getJSONObject("body").getString("signedPdf"), Base64.DEFAULT);

        try (PDDocument document = PDDocument.load(signedPdf)) {
            assertEquals(1, document.getSignatureDictionaries().size());
            PDSignature signature = document.getSignatureDictionaries().get(0);
            // getSignedContent returns the PDF bytes covered by the signature's byte range, and
            // getContents returns the CMS blob. Pairing them as detached content makes verify hash
            // the actual PDF bytes.
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signedPdf)),
                    signature.getContents(signedPdf));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            // Verifying with the certificate from pkcs12 shows that the signature came from that
            // store's private key.
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(certificate)));
        }

        // With a wrong store password, the bridge's signPdf reports status 500 inside the JSON it
        // returns.
        assertEquals(500, new JSONObject(api.bridge.signPdf(b64(pdf()), pfx, "mala")).getInt("status"));
        // Leaving out certBase64 is rejected as a bad request before any signing.
        assertEquals(400, api.status("POST", "/api/sign-pdf", "pdfBase64", b64(pdf()), "password", "1234"));
    }

    @Test
    public void certificateOwnerAndIssuerAreRead() throws Exception {
        WebAppInterface bridge = Api.start().bridge;
        String pfx = b64(pkcs12("clave"));
        // validateCertificate returns a JSON string whose body carries the fields read from the
        // certificate.
        JSONObject owner = new JSONObject(bridge.validateCertificate(pfx, "clave")).getJSONObject("body");
        assertEquals("ANA RUIZ", owner.getString("name"));
        assertEquals("12345678Z", owner.getString("dni"));
        assertEquals("Autoridad de Pruebas", owner.getString("issuer"));
        // A wrong password gives 400 here, whereas signPdf answers the same mistake with 500.
        assertEquals(400, new JSONObject(bridge.validateCertificate(pfx, "otra")).getInt("status"));
    }

    @Test
    public void htmlIsHandedToThePrintService() throws Exception {
        JSONObject print = Api.start().call("POST", "/api/print-html", "html", "<h1>Registro</h1>");
        assertEquals(200, print.getInt("status"));
        // Runs the tasks queued on the main looper, so that work posted by the print request
        // executes, and can fail, inside this test.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
