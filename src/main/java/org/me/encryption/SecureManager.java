/*
 * Pins TLS server trust to one public key taken from an X.509 certificate in a raw resource. The
 * constructor builds a TLS SSLContext whose only trust manager is this object and keeps its socket
 * factory for callers. setPublicKey must succeed before any handshake, because checkServerTrusted
 * rejects every chain while no key is set. Host names are checked by the platform's default
 * HostnameVerifier.
 */
package org.me.encryption;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.me.core.Implements;

public class SecureManager implements X509TrustManager, HostnameVerifier {
    /**
     * Stays null when the TLS context cannot be created or initialised.
     */
    private SSLSocketFactory mSSLSocketFactory = null;
    private PublicKey mPublicKey = null;

    public SecureManager() {
        try {
            SSLContext sslContext = SSLContext.getInstance( "TLS" );
            // Passing null key managers means no client certificate is offered.
            sslContext.init( null, new TrustManager[] { this }, new SecureRandom() );

            mSSLSocketFactory = sslContext.getSocketFactory();
        }
        catch ( NoSuchAlgorithmException e ) {
            Log.w( "warn", "No Such Algorithm", e );
        }
        catch ( KeyManagementException e ) {
            Log.w( "warn", "Key Management", e );
        }
    }

    public SSLSocketFactory getSSLSocketFactory() {
        return mSSLSocketFactory;
    }

    /**
     * resource is the id of a raw certificate file; if parsing fails the previous key is kept, and
     * the stream is closed in finally either way.
     */
    public void setPublicKey( Context context, int resource ) {
        InputStream inStream = null;
        try {
            inStream = context.getResources().openRawResource( resource );
            CertificateFactory cf = CertificateFactory.getInstance( "X.509" );
            Certificate ca;
            ca = cf.generateCertificate( inStream );
            mPublicKey = ca.getPublicKey();
        }
        catch ( CertificateException certificateException ) {
            Log.w( "warn", "Invalid certificate", certificateException );
        }
        finally {
            Implements.closeStream( inStream );
        }
    }

    public PublicKey getPublicKey() {
        return mPublicKey;
    }

    @Override
    public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {}

    @Override
    public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {

        // Every chain is refused until a key has been loaded.
        if ( mPublicKey == null ) {
            throw new CertificateException( "Invalid public key." );
        }

        boolean isVerified = false;
        // Searches for the first certificate signed by the pinned key, then checks that each
        // certificate below it is signed by the next one up. For chain [leaf, intermediate, root]
        // where the pinned key signed the intermediate (i = 1), the leaf must verify against the
        // intermediate's key; if the pinned key signed the leaf (i = 0), there is no inner check.
        for ( int i = 0; i < chain.length; i++ ) {
            try {
                chain[i].verify( mPublicKey );
                for ( int j = 0; j < i; j++ ) {
                    chain[j].verify( chain[j + 1].getPublicKey() );
                }
                isVerified = true;
                break;
            } catch ( Exception e ) {
                // A failed signature at position i is logged, and the search continues at i + 1.
                Log.d( "debug", "Signature verify exception", e );
            }
        }
        // An empty chain, or one with no position that passes, ends here.
        if ( !isVerified ) {
            throw new CertificateException( "Invalis server certificate." );
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    @Override
    public boolean verify( String hostname, SSLSession session ) {
        // Host names are checked by the platform's default HostnameVerifier.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify( hostname, session );
    }

}
