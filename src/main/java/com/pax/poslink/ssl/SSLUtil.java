/*
 * Builds trust managers from a PEM certificate, and an SSLContext that accepts a server chain when
 * either those managers or the platform's default trust store accept it.
 * getSpecificTrustManagersFromPem reads the PEM text, and parseCertificate turns it into an
 * X509Certificate. The resulting managers are then passed to
 * createSSLContextSpecificCertAndDefaultCert.
 */
package com.pax.poslink.ssl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtil {
    /**
     * 读取不需要密码的pem带证书文件
     */
    public static TrustManager[] getSpecificTrustManagersFromPem(InputStream pemIS)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Lines are joined without separators, so the Base64 body reaches parseCertificate as one
        // unbroken string; ISO-8859-1 maps each byte to one char.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pemIS, "ISO-8859-1"));
        StringBuffer strBuf = new StringBuffer();
        String thisLine;
        while ((thisLine = bufferedReader.readLine()) != null) {
            strBuf.append(thisLine);
        }
        // An empty in-memory store of the default type holds only this certificate, under alias
        // "ca", so the managers built from it trust only this certificate.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", parseCertificate(strBuf.toString()));
        TrustManagerFactory trustManagerFactory = TrustManagerFactory
                .getInstance(javax.net.ssl.TrustManagerFactory
                        .getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        return trustManagerFactory.getTrustManagers();
    }

    public static X509Certificate parseCertificate(String pemcert) throws CertificateException {
        // Everything before the first BEGIN marker is dropped and all marker text removed; a
        // missing marker makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        byte [] derCert = Base64.decode(
                pemcert.substring(pemcert.indexOf("-----BEGIN CERTIFICATE-----"))
                .replaceAll("-----BEGIN CERTIFICATE-----", "")
                .replaceAll("-----END CERTIFICATE-----", ""),
                0);
        return (X509Certificate)CertificateFactory
                .getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(derCert));
    }

    public static SSLContext createSSLContextSpecificCertAndDefaultCert(final TrustManager[] keyStore) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
        // Only the X509TrustManager entries of keyStore are kept; other entries are ignored.
        final List<X509TrustManager> trustedManagers = new ArrayList<>(8);
        for(TrustManager tm : keyStore){
            if(tm instanceof X509TrustManager){
                trustedManagers.add((X509TrustManager) tm);
            }
        }
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust store; if several
        // X509 managers come back, the last one is kept.
        tmf.init((KeyStore)null);
        X509TrustManager x509TrustManager = null;
        for(TrustManager tm : tmf.getTrustManagers()){
            if(tm instanceof X509TrustManager){
                x509TrustManager = (X509TrustManager)tm;
            }
        }
        final X509TrustManager finalTrustManager = x509TrustManager;
        // No key managers are passed, so no client certificate is offered, and a null SecureRandom
        // selects the default source.
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Client chains are checked only against the default store; the specific
                // certificates play no part here.
                if(finalTrustManager != null) finalTrustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // the specific certificates are tried first, the system default store last
                for(X509TrustManager trustManager : trustedManagers){
                    // A CertificateException from one manager just moves on to the next; the first
                    // manager to accept ends the check.
                    try{
                        trustManager.checkServerTrusted(chain, authType);
                        return;
                    }
                    catch (CertificateException e){
                        continue;
                    }
                }
                // With no default manager and no specific one accepting, the chain is rejected
                // with a bare CertificateException.
                if(finalTrustManager != null) finalTrustManager.checkServerTrusted(chain, authType);
                else throw new CertificateException();
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Default issuers are listed before the specific ones.
                List<X509Certificate> acceptedIssuers = new ArrayList<>();
                if(finalTrustManager != null) Collections.addAll(acceptedIssuers, finalTrustManager.getAcceptedIssuers());
                for(X509TrustManager trustManager : trustedManagers){
                    Collections.addAll(acceptedIssuers, trustManager.getAcceptedIssuers());
                }
                return acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);
            }
        }}, null);

        return sslContext;
    }
}
