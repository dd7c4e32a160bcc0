/*
 * Static HTTP helpers built on OkHttp. Every call builds its own client with a 5 s connect timeout
 * and a 15 s read timeout, and sends a User-Agent built from the device's build fields. The
 * "ToAny" and fallback methods take a relative path and an array of base URLs. They join the two
 * for each base in order and stop at the first attempt that counts as a success. Each method has
 * its own idea of success, and failures are logged rather than thrown. The class also holds
 * connectivity checks, a once-a-day gate kept in shared preferences, a browser launcher, and RSA
 * signature checking against a public key stored in the app's assets.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import android.util.Base64;
import app.common.AppLog;

import pl.bramevex.euromit2023.R;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkUtils {

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream; charset=utf-8");
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Reads the whole asset into memory in 1024-byte chunks. The raw bytes, with no unpacking, are
     * then parsed as an X.509-encoded RSA public key. A read failure or a malformed key is thrown
     * to the caller.
     */
    private static PublicKey loadPublicKey(Context context)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {

        InputStream inputStream = context.getAssets().open("pu_key.der.zip");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int size = 1024;
        byte[] buffer = new byte[size];

        int count;
        while ((count = inputStream.read(buffer)) != -1) {
            if (count > 0) {
                outputStream.write(buffer, 0, count);
                buffer = new byte[size];
            }
        }
        byte[] encodedKey = outputStream.toByteArray();
        inputStream.close();
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
    }

    private static String buildUserAgent() {
        StringBuilder sb = new StringBuilder();
        String sdkVersion = Build.VERSION.RELEASE;
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String str = "Android";

        if (device.equals(model)) {
            model = null;
        }
        if (device.equals(product)) {
            product = null;
        }

        sb.append("c4me_and/");
        sb.append("3.0.1.2");
        sb.append(" (");
        sb.append(str);
        sb.append(" ");
        sb.append(sdkVersion);
        sb.append(";");
        sb.append(" ");
        sb.append(device);

        if (model != null) {
            sb.append(" ");
            sb.append(model);
        }
        if (product != null) {
            sb.append(" ");
            sb.append(product);
        }
        sb.append(")");
        return sb.toString();
    }

    public static boolean isNetworkAvailable(Context context) {

        // getActiveNetworkInfo returns null when there is no active network, which gives false. A
        // network that is still connecting already counts as available.
        NetworkInfo networkInfo = ((ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Same result as isNetworkAvailable.
     */
    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Same result as isNetworkAvailable.
     */
    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * True at most once a day, and only with a network: the app-version lookup on the master
     * servers runs when this says so. The time of the last yes is kept in prefs "app_updates".
     */
    public static boolean shouldCheckForUpdates(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The first call ever reads 0, so it passes. The time is stored only when true is
        // returned, so an offline call does not use up the day. For example, a yes at 10:00
        // followed by a call at 09:59 the next day gives 23 h 59 min, which is under a day, so the
        // answer is false.
        if (!isNetworkAvailable(context) || now - prefs.getLong("last_check", 0L) < TimeUnit.DAYS.toMillis(1)) {
            return false;
        }
        // apply() writes in the background. The new value is still visible to the next getLong in
        // this process straight away.
        prefs.edit().putLong("last_check", now).apply();
        return true;
    }

    public static void openUrl(Context context, String url) {

        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            // NEW_TASK lets the activity start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no app able to handle the URI or a null url, ends up here as a
            // short toast.
            Toast.makeText(context, context.getString(R.string.unsupported_url_fromat), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives download progress as a whole percentage from 0 to 100.
     */
    public interface ProgressListener {

        void onProgress(int progress);
    }

    /**
     * Sends the map entries as form fields in the request body, not as HTTP headers. With a null
     * or empty map no body is set, so each request goes out as a GET. Bases are tried in order,
     * and the first 2xx response returns its body as a string. A non-2xx response or an exception
     * moves on to the next base. The result is null when every base fails or the array is empty.
     */
    public static String postToAny(String relativePath, String[] endpoints, Map<String, String> headers) {

        int index = 0;
        boolean retry = true;
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5000, TimeUnit.MILLISECONDS).
                readTimeout(15000, TimeUnit.MILLISECONDS).build();

        Request.Builder builder = new Request.Builder();
        builder.addHeader("User-Agent", buildUserAgent());

        if (headers != null && headers.size() > 0) {
            FormBody.Builder hBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                hBuilder.add(entry.getKey(), entry.getValue());
            }
            builder.post(hBuilder.build());
        }

        String value = null;
        int length = endpoints.length - 1;
        while (index <= length && retry) {
            int next = index + 1;
            String url = endpoints[index] + relativePath;
            try {
                // The same builder is reused. Only the URL changes between attempts, so the body
                // and User-Agent stay the same for every base.
                builder.url(url);
                Response response = client.newCall(builder.build()).execute();
                if (response.isSuccessful()) {
                    value = response.body().string();
                    retry = false;
                }
            } catch (IllegalArgumentException e) {
                AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something goes wrong with sendPost");

            } catch (Exception e) {
                AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something goes wrong with sendPost method");
            }
            index = next;
        }
        return value;
    }

    /**
     * Returns the raw Response whatever its status, so the caller must read or close its body. The
     * result is null only when the call throws an IOException or the URL is rejected.
     */
    public static Response postBytes(String url, Headers headers, byte[] content) {

        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5000, TimeUnit.MILLISECONDS).
                readTimeout(15000, TimeUnit.MILLISECONDS).build();

        Request.Builder builder = new Request.Builder();
        if (headers != null && headers.size() > 0) {
            // headers() replaces every header on the builder. That is why it runs before
            // User-Agent and Transfer-Encoding are added; the other order would drop those two.
            builder.headers(headers);
        }
        builder.addHeader("User-Agent", buildUserAgent());
        builder.addHeader("Transfer-Encoding", "chunked");
        builder.post(RequestBody.create(OCTET_STREAM, content));
        try {
            builder.url(url);
            return client.newCall(builder.build()).execute();
        } catch (IOException e) {
            AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something wrong happend in sendPost method");
        } catch (IllegalArgumentException ex) {
            AppLog.debug("HttpConnector", ex.getMessage() != null ? ex.getMessage() : "Wrong URL passed to sendPost method: " + url);
        }
        return null;
    }

    /**
     * Posts the JSON to each base in turn and stops at the first 2xx. A non-2xx answer from the
     * last base is returned as it is. When an attempt throws, response keeps whatever the previous
     * attempt produced. For example, with bases A and B, A answers 500 and B throws an
     * IOException, so A's 500 response is returned. The result is null only if no attempt produced
     * any response.
     */
    public static Response postJsonToAny(String relativePath, String[] endpoints, Headers headers, String jsonContent) {

        int index = 0;
        boolean retry = true;
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5000, TimeUnit.MILLISECONDS).
                readTimeout(15000, TimeUnit.MILLISECONDS).build();

        Request.Builder builder = new Request.Builder();
        if (headers != null && headers.size() > 0) {
            // Caller headers go in first because headers() would wipe the User-Agent added after
            // it.
            builder.headers(headers);
        }
        builder.addHeader("User-Agent", buildUserAgent());
        builder.post(RequestBody.create(JSON_TYPE, jsonContent));
        Response response = null;
        while (retry && index < endpoints.length) {
            int next = index + 1;
            String url = endpoints[index] + relativePath;
            try {
                builder.url(url);
                response = client.newCall(builder.build()).execute();
                if (response.isSuccessful()) {
                    retry = false;
                } else if (next == endpoints.length) {
                    retry = false;
                }
            } catch (IOException e) {
                AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something wrong happend in sendPost method");
            } catch (IllegalArgumentException ex) {
                AppLog.debug("HttpConnector", ex.getMessage() != null ? ex.getMessage() : "Wrong URL passed to sendPost method: " + url);
            }
            index = next;
        }
        return response;
    }

    /**
     * Downloads from each base in turn into one buffer. Only an HTTP 200 ends the loop. Other
     * status codes are still read into the buffer, but the loop goes on to the next base. The
     * stream returned is never null. It is empty when no base answered 200, and holds the body of
     * the answer that succeeded otherwise.
     */
    public static ByteArrayOutputStream downloadToStream(String url, String[] endpoints, ProgressListener listener) {

        String exceptionMessage = "Something goes wrong with tryToGetContentAsByteStream";
        int index = 0;
        boolean retry = true;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5000, TimeUnit.MILLISECONDS).
                readTimeout(15000, TimeUnit.MILLISECONDS).build();

        InputStream responseStream = null;
        while (retry && endpoints.length > index) {
            int next = index + 1;
            String endPoint = endpoints[index] + url;
            Request request = new Request.Builder().
                    addHeader("User-Agent", buildUserAgent()).url(endPoint).build();
            try {
                try {
                    // Clearing the buffer before each attempt stops a partial or non-200 body from
                    // an earlier base from mixing with this one.
                    outputStream.reset();
                    Response response = client.newCall(request).execute();
                    responseStream = response.body().byteStream();
                    int size = 1024;
                    byte[] buffer = new byte[size];
                    // contentLength is -1 when the server gives no length, and then no progress is
                    // reported at all.
                    long contentLength = response.body().contentLength();
                    long timeStamp = new Date().getTime();
                    int prevValue = 0;

                    int count;
                    while ((count = responseStream.read(buffer)) != -1) {
                        if (count > 0) {
                            outputStream.write(buffer, 0, count);
                            buffer = new byte[size];
                            if (listener != null && contentLength != -1) {
                                // Progress is sent at most once per second and only when the whole
                                // percentage changes. A download that ends within its first second
                                // therefore reports nothing, and 100 is not guaranteed.
                                if (new Date().getTime() - timeStamp > 1000) {
                                    timeStamp = new Date().getTime();
                                    // Percentage of bytes received so far. For example, 300 of
                                    // 1200 bytes gives 25.
                                    int progress = (int) (((float) outputStream.size() / ((float) contentLength)) * 100.0f);
                                    if (prevValue != progress) {
                                        listener.onProgress(progress);
                                        prevValue = progress;

                                    }
                                }
                            }
                        }
                    }
                    if (response.code() == 200) {
                        retry = false;
                    }

                } catch (IOException e) {
                    AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : exceptionMessage);
                }

            } finally {
                // Closes the body stream of this attempt whether it succeeded or failed, before
                // the next base is tried.
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : exceptionMessage);
                    }
                }
            }
            index = next;
        }
        // retry is still true only when no base answered 200, so whatever the last attempt read is
        // thrown away.
        if (retry) {
            outputStream.reset();
        }
        return outputStream;
    }

    /**
     * A single GET whose body is returned whatever the status code, so an error page comes back as
     * text. The result is null on an I/O failure or a rejected URL.
     */
    public static String getString(String url, ProgressListener progressListener) {

        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5000, TimeUnit.MILLISECONDS).
                readTimeout(15000, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().addHeader("User-Agent", buildUserAgent()).url(url).build();
        try {
            return client.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
        } catch (IllegalArgumentException ex) {
            AppLog.debug("HttpConnector", ex.getMessage() != null ? ex.getMessage() : "Wrong url passed to method tryToGetContentAsString" + url);
        }
        return null;
    }

    /**
     * Like getString, but the caller's headers are set first and the User-Agent is added after
     * them.
     */
    public static String getStringWithParams(String url, Headers headers, ProgressListener progressListener) {

        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5000, TimeUnit.MILLISECONDS).
                readTimeout(15000, TimeUnit.MILLISECONDS).build();
        Request request = new Request.Builder().headers(headers).
                addHeader("User-Agent", buildUserAgent()).url(url).build();
        try {
            return client.newCall(request).execute().body().string();
        } catch (IOException e) {
            AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
        } catch (IllegalArgumentException ex) {
            AppLog.debug("HttpConnector", ex.getMessage() != null ? ex.getMessage() : "Wrong url passed to method tryToGetContentAsString" + url);
        }
        return null;

    }

    /**
     * Success here means a 200 with a non-empty body. A non-200 answer stores null and an empty
     * 200 stores "". Both move on, and the value stored by the last base is returned. If the last
     * base throws, result keeps the previous attempt's value. For example, A answers 200 with ""
     * and B throws, so "" is returned.
     */
    public static String getStringWithFallback(String url, String[] endpoints, ProgressListener progressListener) {

        int index = 0;
        boolean retry = true;
        String result = null;
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(5000, TimeUnit.MILLISECONDS).
                readTimeout(15000, TimeUnit.MILLISECONDS).build();

        while (retry && endpoints.length > index) {
            int next = index + 1;
            String endPoint = endpoints[index] + url;
            try {
                Response response = client.newCall(new Request.Builder().
                        addHeader("User-Agent", buildUserAgent()).url(endPoint).build()).execute();
                result = response.code() == 200 ? response.body().string() : null;
                if (response.code() == 200 && result != null && !result.isEmpty()) {
                    retry = false;
                } else if (endpoints.length == next) {
                    retry = false;
                }

            } catch (IOException e) {
                AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
            } catch (IllegalArgumentException e) {
                AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Wrong url passed to method tryToGetContentAsString" + endPoint);
            }
            index = next;

        }
        return result;

    }


    /**
     * Returns true only when the text before the first ';' is a valid Base64 SHA1withRSA signature
     * over the UTF-8 bytes of everything after it, checked against the asset key. Because the
     * split is at the first ';', the content may itself contain ';'. Null, empty or unsplittable
     * input gives false. So does any exception, such as bad Base64, a missing asset or a wrong
     * key.
     */
    public static boolean verifySignature(Context context, String signedContent) {

        boolean verified = false;
        if (signedContent != null) {
            try {
                if (signedContent.length() > 0) {

                    // format: "<base64 signature>;<content>"
                    int index = signedContent.indexOf(59);
                    if (index != -1) {
                        String signature = signedContent.substring(0, index);
                        String content = signedContent.substring(index + 1);
                        // The key is read from the assets again on every call. Nothing is cached.
                        RSAPublicKey publicKey = (RSAPublicKey) loadPublicKey(context);
                        Signature sig = Signature.getInstance("SHA1withRSA");
                        sig.initVerify(publicKey);

                        sig.update(content.getBytes("UTF-8"));
                        verified = sig.verify(Base64.decode(signature, 0));
                        if (verified) {
                            AppLog.info(NetworkUtils.class.getName(), "Server Verified [String]");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return verified;
    }

}
