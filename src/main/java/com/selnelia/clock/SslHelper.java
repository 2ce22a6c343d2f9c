/*
 * Builds a TLS server socket factory from a PKCS12 keystore kept in the app's files directory. On
 * the first call it creates a self-signed 2048-bit RSA certificate with Bouncy Castle and stores
 * it there; later calls only load the existing file. getSslServerSocketFactory is the entry point:
 * it generates the file when missing, loads it, and wraps its key in a KeyManagerFactory and a TLS
 * SSLContext.
 */
package com.selnelia.clock;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SslHelper {

    private static final String KEYSTORE_NAME = "selnelia_keystore.p12";
    /**
     * The same password protects both the store and the key entry, which kmf.init relies on to
     * unlock the key.
     */
    private static final char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();
    private static final String ALIAS = "selnelia-cert";

    public static SSLServerSocketFactory getSslServerSocketFactory(Context context) throws Exception {
        // The provider is registered globally only when "BC" is absent. This local instance is
        // passed explicitly to each factory call either way.
        BouncyCastleProvider bcProvider = new BouncyCastleProvider();
        if (Security.getProvider("BC") == null) {
            Security.addProvider(bcProvider);
        }

        File keystoreFile = new File(context.getFilesDir(), KEYSTORE_NAME);

        // An existing file is loaded as is. If it cannot be read with this password, ks.load
        // throws to the caller.
        if (!keystoreFile.exists()) {
            generateSelfSignedCertificate(keystoreFile, bcProvider);
        }

        KeyStore ks = KeyStore.getInstance("PKCS12", bcProvider);
        try (FileInputStream fis = new FileInputStream(keystoreFile)) {
            ks.load(fis, KEYSTORE_PASSWORD);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, new SecureRandom());

        return sslContext.getServerSocketFactory();
    }

    private static void generateSelfSignedCertificate(File file, BouncyCastleProvider provider) throws Exception {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", provider);
            kpg.initialize(2048, new SecureRandom());
            KeyPair kp = kpg.generateKeyPair();

            X500Name dnName = new X500Name("CN=SELNELIA Time Control, O=SELNELIA, L=Spain, C=ES");
            // The current time in milliseconds serves as the certificate's serial number.
            BigInteger certSerialNumber = BigInteger.valueOf(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            Date startDate = calendar.getTime();
            calendar.add(Calendar.YEAR, 10);
            Date endDate = calendar.getTime();

            // Subject and issuer are the same name, and the certificate is signed with its own
            // key, which makes it self-signed. It is valid for ten years from creation.
            X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(dnName, certSerialNumber, startDate,
                    endDate, dnName, kp.getPublic());

            ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider)
                    .build(kp.getPrivate());
            X509CertificateHolder certHolder = certBuilder.build(contentSigner);
            X509Certificate cert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);

            KeyStore ks = KeyStore.getInstance("PKCS12", provider);
            // Loading with null initialises an empty keystore before the single key entry is
            // added.
            ks.load(null, null);
            ks.setKeyEntry(ALIAS, kp.getPrivate(), KEYSTORE_PASSWORD, new Certificate[] { cert });

            try (FileOutputStream fos = new FileOutputStream(file)) {
                ks.store(fos, KEYSTORE_PASSWORD);
            }
        } catch (Exception e) {
            // The original exception is kept as the cause, and its message is added to the new
            // one.
            throw new Exception("SSL Cert Gen Failed: " + e.getMessage(), e);
        }
    }
}
