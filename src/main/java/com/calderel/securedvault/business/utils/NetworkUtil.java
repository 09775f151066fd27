/*
 * Configures an OkHttp client builder with basic authentication, timeouts and retry on connection
 * failure, and hands out clients built from it. Credentials are decrypted with AESCrypt only when
 * a server challenges a request. The authenticator stops after the third challenge in a row.
 */
package com.calderel.securedvault.business.utils;

import com.crashlytics.android.Crashlytics;
import com.scottyab.aescrypt.AESCrypt;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Builds OkHttp client with basic authentication
 */

public class NetworkUtil {
    private static final String TAG = NetworkUtil.class.getSimpleName();
    /**
     * Key passed to AESCrypt to decrypt the stored username and password.
     */
    private String PIN = "YOUR_AES_PIN";
    /**
     * Kept as a builder; each getOkHttpClient call builds a client from its current settings.
     */
    private final OkHttpClient.Builder client;

    public NetworkUtil() {
        client = new OkHttpClient.Builder();
        client.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
                String credential = "";

                // responseCount counts this response and its prior ones: the first 401 gives 1 and
                // the third gives 3. After two authenticated retries, returning null makes OkHttp
                // give up and return the 401.
                if (responseCount(response) >= 3) {
                    return null;
                }

                try {
                    // If decryption fails, the credential stays empty and the retry is sent with
                    // an empty Authorization header.
                    credential = Credentials.basic(AESCrypt.decrypt(PIN, "2gbXTO+3KiqTgka5kDvATE=="),
                            AESCrypt.decrypt(PIN, "2yYuqhJPfcvXhKqYt3/skQ=="));
                } catch (GeneralSecurityException e) {
                    Crashlytics.log(1, TAG, "AES crypt failed: " + e);
                }

                // Repeats the original request with the header added; a 401 to it reaches this
                // method again.
                return response.request().newBuilder()
                        .header("Authorization", credential)
                        .build();
            }
        });


        client.connectTimeout(10, TimeUnit.SECONDS);
        client.writeTimeout(10, TimeUnit.SECONDS);
        client.readTimeout(30, TimeUnit.SECONDS);

        client.retryOnConnectionFailure(true);

        final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain,
                                           final String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain,
                                           final String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};

        try {
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
            builder.hostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(final String hostname, final SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Cannot set untrusted ssl connection: " + e);
        }
    }


    public OkHttpClient getOkHttpClient() {
        // Each call returns a new OkHttpClient instance from the shared builder.
        return client.build();
    }

    /**
     * Response count for retry
     */
    private int responseCount(Response response) {
        // Starts at 1 for the response itself and adds one for each priorResponse link.
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

}
