package app.network;

import android.content.Context;
import android.content.Intent;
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

import app.congress2.ChecksumUtils;
import logging.AppLog;

import pl.bramevex.euromit2023.R;

import sa.a0_2;
import sa.c0_2;
import sa.d0_2;
import sa.e0_2;
import sa.u_2;
import sa.w_2;
import sa.z_2;

public class NetworkUtils {

    private static final z_2 OCTET_STREAM = z_2.f("application/octet-stream; charset=utf-8");
    private static final z_2 JSON_TYPE = z_2.f("application/json; charset=utf-8");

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

        NetworkInfo networkInfo = ((ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static void openUrl(Context context, String url) {

        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.unsupported_url_fromat), Toast.LENGTH_SHORT).show();
        }
    }

    public interface ProgressListener {

        void onProgress(int progress);
    }

    public static String postToAny(String relativePath, String[] endpoints, Map<String, String> headers) {

        int index = 0;
        boolean retry = true;
        a0_2 client = new a0_2.a_2().c(5000, TimeUnit.MILLISECONDS).
                J(15000, TimeUnit.MILLISECONDS).a();

        c0_2.a_2 builder = new c0_2.a_2();
        builder.a("User-Agent", buildUserAgent());

        if (headers != null && headers.size() > 0) {
            u_2.a_2 hBuilder = new u_2.a_2();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                hBuilder.a(entry.getKey(), entry.getValue());
            }
            builder.l(hBuilder.b());
        }

        String value = null;
        int length = endpoints.length - 1;
        while (index <= length && retry) {
            int i2 = index + 1;
            String url = endpoints[index] + relativePath;
            try {
                builder.q(url);
                e0_2 response = client.a(builder.b()).d();
                if (response.E()) {
                    value = response.p().N();
                    retry = false;
                }
            } catch (IllegalArgumentException e) {
                AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something goes wrong with sendPost");

            } catch (Exception e2) {
                AppLog.debug("HttpConnector", e2.getMessage() != null ? e2.getMessage() : "Something goes wrong with sendPost method");
            }
            index = i2;
        }
        return value;
    }

    public static e0_2 postBytes(String url, w_2 headers, byte[] content) {

        a0_2 client = new a0_2.a_2().c(5000, TimeUnit.MILLISECONDS).
                J(15000, TimeUnit.MILLISECONDS).a();

        c0_2.a_2 builder = new c0_2.a_2();
        if (headers != null && headers.size() > 0) {
            builder.j(headers);
        }
        builder.a("User-Agent", buildUserAgent());
        builder.a("Transfer-Encoding", "chunked");
        builder.l(d0_2.d(OCTET_STREAM, content));
        try {
            builder.q(url);
            return client.a(builder.b()).d();
        } catch (IOException e) {
            AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something wrong happend in sendPost method");
        } catch (IllegalArgumentException ex) {
            AppLog.debug("HttpConnector", ex.getMessage() != null ? ex.getMessage() : "Wrong URL passed to sendPost method: " + url);
        }
        return null;
    }

    public static e0_2 postJsonToAny(String relativePath, String[] endpoints, w_2 headers, String jsonContent) {

        int index = 0;
        boolean retry = true;
        a0_2 client = new a0_2.a_2().c(5000, TimeUnit.MILLISECONDS).
                J(15000, TimeUnit.MILLISECONDS).a();

        c0_2.a_2 builder = new c0_2.a_2();
        if (headers != null && headers.size() > 0) {
            builder.j(headers);
        }
        builder.a("User-Agent", buildUserAgent());
        builder.l(d0_2.c(JSON_TYPE, jsonContent));
        e0_2 response = null;
        while (retry && index < endpoints.length) {
            int i2 = index + 1;
            String url = endpoints[index] + relativePath;
            try {
                builder.q(url);
                response = client.a(builder.b()).d();
                if (response.E()) {
                    retry = false;
                } else if (i2 == endpoints.length) {
                    retry = false;
                }
            } catch (IOException e) {
                AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something wrong happend in sendPost method");
            } catch (IllegalArgumentException ex) {
                AppLog.debug("HttpConnector", ex.getMessage() != null ? ex.getMessage() : "Wrong URL passed to sendPost method: " + url);
            }
            index = i2;
        }
        return response;
    }

    public static ByteArrayOutputStream downloadToStream(String url, String[] endpoints, ProgressListener listener) {

        String exceptionMessage = "Something goes wrong with tryToGetContentAsByteStream";
        int index = 0;
        boolean retry = true;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        a0_2 client = new a0_2.a_2().c(5000, TimeUnit.MILLISECONDS).
                J(15000, TimeUnit.MILLISECONDS).a();

        InputStream responseStream = null;
        while (retry && endpoints.length > index) {
            int i2 = index + 1;
            String endPoint = endpoints[index] + url;
            c0_2 request = new c0_2.a_2().
                    a("User-Agent", buildUserAgent()).q(endPoint).b();
            try {
                try {
                    e0_2 response = client.a(request).d();
                    responseStream = response.p().d();
                    int size = 1024;
                    byte[] buffer = new byte[size];
                    long contentLength = response.p().q();
                    long timeStamp = new Date().getTime();
                    int prevValue = 0;

                    int count;
                    while ((count = responseStream.read(buffer)) != -1) {
                        if (count > 0) {
                            outputStream.write(buffer, 0, count);
                            buffer = new byte[size];
                            if (listener != null && contentLength != -1) {
                                if (new Date().getTime() - timeStamp > 1000) {
                                    timeStamp = new Date().getTime();
                                    int progress = (int) (((float) outputStream.size() / ((float) contentLength)) * 100.0f);
                                    if (prevValue != progress) {
                                        listener.onProgress(progress);
                                        prevValue = progress;

                                    }
                                }
                            }
                        }
                    }
                    if (response.N() == 200 || endpoints.length == i2) {
                        retry = false;
                    }

                } catch (IOException e) {
                    AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : exceptionMessage);
                }

            } finally {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e2) {
                        AppLog.debug("HttpConnector", e2.getMessage() != null ? e2.getMessage() : exceptionMessage);
                    }
                }
            }
            index = i2;
        }
        return outputStream;
    }

    public static String getString(String url, ProgressListener progressListener) {

        a0_2 client = new a0_2.a_2().c(5000, TimeUnit.MILLISECONDS).
                J(15000, TimeUnit.MILLISECONDS).a();
        c0_2 request = new c0_2.a_2().a("User-Agent", buildUserAgent()).q(url).b();
        try {
            return client.a(request).d().p().N();
        } catch (IOException e) {
            AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
        } catch (IllegalArgumentException ex) {
            AppLog.debug("HttpConnector", ex.getMessage() != null ? ex.getMessage() : "Wrong url passed to method tryToGetContentAsString" + url);
        }
        return null;
    }

    public static String getStringWithParams(String url, w_2 headers, ProgressListener progressListener) {

        a0_2 client = new a0_2.a_2().c(5000, TimeUnit.MILLISECONDS).
                J(15000, TimeUnit.MILLISECONDS).a();
        c0_2 request = new c0_2.a_2().j(headers).
                a("User-Agent", buildUserAgent()).q(url).b();
        try {
            return client.a(request).d().p().N();
        } catch (IOException e) {
            AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
        } catch (IllegalArgumentException ex) {
            AppLog.debug("HttpConnector", ex.getMessage() != null ? ex.getMessage() : "Wrong url passed to method tryToGetContentAsString" + url);
        }
        return null;

    }

    public static String getStringWithFallback(String url, String[] endpoints, ProgressListener progressListener) {

        int index = 0;
        boolean retry = true;
        String result = null;
        a0_2 client = new a0_2.a_2().c(5000, TimeUnit.MILLISECONDS).
                J(15000, TimeUnit.MILLISECONDS).a();

        while (retry && endpoints.length > index) {
            int i2 = index + 1;
            String endPoint = endpoints[index] + url;
            try {
                e0_2 response = client.a(new c0_2.a_2().
                        a("User-Agent", buildUserAgent()).q(endPoint).b()).d();
                result = response.p().N();
                if (response.N() == 200 && result != null && !result.isEmpty()) {
                    retry = false;
                } else if (endpoints.length == i2) {
                    retry = false;
                }

            } catch (IOException e) {
                AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Something goes wrong with tryToGetContentAsString");
            } catch (IllegalArgumentException e) {
                AppLog.debug("HttpConnector", e.getMessage() != null ? e.getMessage() : "Wrong url passed to method tryToGetContentAsString" + endPoint);
            }
            index = i2;

        }
        return result;

    }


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
                        RSAPublicKey publicKey = (RSAPublicKey) loadPublicKey(context);
                        Signature sig = Signature.getInstance("SHA1withRSA");
                        sig.initVerify(publicKey);

                        sig.update(content.getBytes("UTF-8"));
                        verified = sig.verify(ChecksumUtils.decode(signature, 0));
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
