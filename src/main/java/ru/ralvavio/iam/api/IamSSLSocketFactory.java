package ru.ralvavio.iam.api;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;

public class IamSSLSocketFactory {

    static volatile SSLSocketFactory instance;

    /**
     * Builds the factory once, under the class lock. If building fails it returns null, and every
     * later call tries again.
     */
    public synchronized static SSLSocketFactory getInstance() {
        if (instance == null) {
            instance = newSslSocketFactory();
        }
        return instance;
    }

    /**
     * Trusts only the certificates in the bundled BKS keystore resource and requires strict host
     * name matching.
     */
    private static SSLSocketFactory newSslSocketFactory() {
        SSLSocketFactory sf = null;
        try {
            // Get an instance of the Bouncy Castle KeyStore format
            KeyStore trusted = KeyStore.getInstance("BKS");
            // Get the raw resource, which contains the keystore with
            // the trusted certificates (root and any intermediate certs)
            InputStream in = App.getContext().getResources().openRawResource(R.raw.mykeystore);
            try {
                // Initialize the keystore with the provided trusted certificates
                // Provide the password of the keystore
                trusted.load(in, "<KEYSTORE_PASSWORD>".toCharArray());
            } finally {
                // Closing in finally releases the resource stream even when loading throws.
                in.close();
            }
            sf = new SSLSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        } catch (Exception e) {
        }
        // Null if any step above threw.
        return sf;
    }
}
