/*
 * Holds one process-wide Volley request queue whose HTTPS connections use a trust store loaded
 * from a raw resource and a custom host name check. init must run before getInstance returns
 * anything but null. After that, request encodes spaces in the URL, wraps the call in a
 * NetworkRequest and adds it to the queue. Each HTTPS connection the stack opens gets a newly
 * built socket factory, so the trust store is read from resources again for every connection.
 */
package com.alvenix.doctor.engine.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class NetworkManager {
    /**
     * Kept for the singleton's lifetime and used for the connectivity service and raw resources.
     */
    private final Context mContext;

    /**
     * Only the first call creates the instance, and later calls with another context are ignored.
     * synchronized stops two concurrent first calls from building two queues.
     */
    public static synchronized void init(Context context) {
        if (mInstance == null)
            mInstance = new NetworkManager(context);
    }

    /**
     * True when the system reports any active network. This says nothing about whether the server
     * can be reached.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (conMgr.getActiveNetworkInfo() != null);
    }

    /**
     * Returns null until init has run.
     */
    public static NetworkManager getInstance() {
        return mInstance;
    }

    static NetworkManager mInstance;

    private HurlStack hurlStack;
    private RequestQueue mRequestQueue;

    private NetworkManager(Context context) {
        mContext = context;

        // If building the stack or queue throws, the error is only logged and mRequestQueue stays
        // null.
        try {
            hurlStack = new HurlStack() {

                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection httpsUrlConnection = super.createConnection(url);
                    try {
                        if (httpsUrlConnection instanceof HttpsURLConnection) {
                            HttpsURLConnection connection = (HttpsURLConnection) httpsUrlConnection;
                            SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
                            HostnameVerifier hostnameVerifier = getHostnameVerifier();
                            connection.setSSLSocketFactory(sslSocketFactory);
                            connection.setHostnameVerifier(hostnameVerifier);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return httpsUrlConnection;
                }
            };
            mRequestQueue = Volley.newRequestQueue(context, hurlStack);
            LogUtils.d("Namaz", "Volley request queue created");
        } catch (Exception e) {
            LogUtils.e("Namaz", "Error opening cert file " + e);
            e.printStackTrace();
        }
    }


    /**
     * Spaces become %20 and no other characters are encoded. requestTag becomes the Volley tag
     * that cancelAll matches.
     */
    public void request(String url, int method, String queueTag, JSONObject jsonRequest, String requestTag, IResponseCallback responseCallback) {
        url = url.replaceAll(" ", "%20");
        NetworkRequest req = new NetworkRequest(mContext, method, url, jsonRequest, requestTag, responseCallback);
        addRequest(req);
    }

    private void addRequest(NetworkRequest request) {
        mRequestQueue.add(request.getRequest());
    }

    private void cancelAll(String tag) {
        mRequestQueue.cancelAll(tag);
    }

    /**
     * The verify call checks the session's certificate against one fixed name with the
     * browser-compatible wildcard rules, not against the hostname argument.
     */
    private HostnameVerifier getHostnameVerifier() {
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv =
                        org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                return hv.verify("alvenix", session);
            }
        };
        return hostnameVerifier;
    }

    /**
     * Picks one of two BKS trust stores by API level: 17 and above get the newer file. It loads
     * the store with a fixed password and builds a TLS context whose trust managers all come from
     * that store. No key managers are passed, so no client certificate is offered.
     */
    private SSLSocketFactory getSSLSocketFactory()
            throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        int certFile;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            certFile = R.raw.cacert;
            LogUtils.d("Tolvar", " bks file name new version");
        } else {
            certFile = R.raw.cacert_v1;
            LogUtils.d("Tolvar", " bks file name old  version");
        }

        InputStream caInput = mContext.getApplicationContext().getResources().openRawResource(certFile);
        KeyStore trustStore = KeyStore.getInstance("BKS");
        // A load failure is only logged. Whatever the trust-manager setup below then throws goes
        // up to createConnection, which catches it.
        try {
            trustStore.load(caInput, "certipa".toCharArray());
        } catch (Exception e) {
            LogUtils.e("Tolvar", "Error loading trustStore " + e);
            e.printStackTrace();
        } finally {
            // Close errors are ignored because the stream has already been read.
            try {
                caInput.close();
            } catch (Exception ex) {
            }
        }
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }
}
