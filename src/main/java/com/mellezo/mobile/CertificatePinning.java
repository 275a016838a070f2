/*
 * Pins an HTTPS connection to one exact server certificate, named by the SHA-256 hex fingerprint
 * of its encoded form, instead of relying on the system's certificate authorities. apply
 * normalizes the fingerprint and returns without changes when it is empty. It rejects plain HTTP
 * or a malformed fingerprint, then installs a socket factory whose trust manager hashes the leaf
 * certificate and compares it with the pin. Factories are cached per normalized fingerprint in a
 * concurrent map shared by all threads, so repeated calls with the same pin reuse one SSLContext.
 */
package com.mellezo.mobile;

import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class CertificatePinning
{
    /**
     * Keyed by the normalized 64-character lowercase hex pin, so "AB:CD…" and "abcd…" share one
     * entry. Two threads racing on a new key may each build a factory and the later put wins; both
     * check the same pin.
     */
    private static final ConcurrentHashMap<String, SSLSocketFactory> FACTORY_CACHE =
            new ConcurrentHashMap<>();

    private CertificatePinning()
    {
    }

    static void apply(HttpURLConnection connection, String fingerprint) throws Exception
    {
        // An empty or null pin turns pinning off: the connection keeps default trust and hostname
        // checks, whether it is HTTP or HTTPS.
        String expected = normalize(fingerprint);
        if (expected.isEmpty())
        {
            return;
        }
        if (!(connection instanceof HttpsURLConnection))
        {
            throw new SecurityException("L’épinglage TLS exige une connexion HTTPS.");
        }
        // After normalization a valid pin is exactly 64 lowercase hex characters, the hex length
        // of a 32-byte SHA-256 digest. For example, 32 pairs written as "AA:BB:…" become "aabb…".
        if (!expected.matches("[0-9a-f]{64}"))
        {
            throw new SecurityException("Empreinte du certificat serveur invalide.");
        }

        SSLSocketFactory factory = FACTORY_CACHE.get(expected);
        if (factory == null)
        {
            X509TrustManager trustManager = new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                {
                    throw new UnsupportedOperationException("Validation client non utilisée");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException
                {
                    if (chain == null || chain.length == 0)
                    {
                        throw new CertificateException("Le serveur n’a pas présenté de certificat.");
                    }
                    // Only chain[0], the leaf, is examined: first its validity dates, then its
                    // hash. Intermediate and root certificates play no part, so a self-signed
                    // server certificate passes as long as it matches the pin.
                    chain[0].checkValidity();
                    try
                    {
                        byte[] hash = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                        StringBuilder actual = new StringBuilder(64);
                        for (byte value : hash)
                        {
                            // The & 0xff maps the signed byte to 0–255 so that %02x always yields
                            // exactly two digits. For example, byte -1 becomes "ff", not a
                            // sign-extended value.
                            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                        }
                        // MessageDigest.isEqual compares the whole arrays rather than stopping at
                        // the first differing byte.
                        if (!MessageDigest.isEqual(expected.getBytes(),
                                actual.toString().getBytes()))
                        {
                            throw new CertificateException("Le certificat HTTPS du serveur a changé. "
                                    + "Scanne un nouveau QR code d’association.");
                        }
                    }
                    catch (CertificateException exception)
                    {
                        // Rethrown unchanged so that the pin-mismatch message is not replaced by
                        // the generic wrapper below.
                        throw exception;
                    }
                    catch (Exception exception)
                    {
                        throw new CertificateException("Impossible de vérifier le certificat HTTPS.", exception);
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom select the defaults, so no client
            // certificate is offered.
            context.init(null, new TrustManager[] {trustManager}, null);
            factory = context.getSocketFactory();
            FACTORY_CACHE.put(expected, factory);
        }

        HttpsURLConnection https = (HttpsURLConnection) connection;
        https.setSSLSocketFactory(factory);
        // The hostname is not checked; the exact server certificate fingerprint above is the
        // trust anchor.
        https.setHostnameVerifier((host, session) -> true);
    }

    private static String normalize(String fingerprint)
    {
        return fingerprint == null
                ? ""
                : fingerprint.replace(":", "").replace(" ", "").trim().toLowerCase(Locale.ROOT);
    }
}
