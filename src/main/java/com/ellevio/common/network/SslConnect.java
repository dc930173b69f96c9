package com.ellevio.common.network;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Opens the SDK's connections. For https the hosts in MZHOSTNAME (init_info's "hostname" list
 * replaces it) are accepted by name; every other host goes to the default verifier.
 */
public class SslConnect {
    public static String[] MZHOSTNAME = new String[0];

    private static final HostnameVerifier VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            for (String name : MZHOSTNAME) {
                if (name != null && name.equalsIgnoreCase(hostname)) {
                    return true;
                }
            }
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    public static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(VERIFIER);
        }
        return connection;
    }
}
