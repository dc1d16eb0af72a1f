package com.mivelin.redsobase.util.network;

import android.net.Uri;
import android.os.Bundle;

import com.mivelin.redsobase.app.BaseApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

/**
 * Runs one HTTP request on the calling thread, which must not be the main thread. The result is a
 * Bundle with the body as "RESPONSE" and the HTTP status as "CODE", e.g. "200". When no answer
 * arrives, RESPONSE is "timeout" or "connectionError" and CODE is "200"; ServerTaskListener turns
 * those into errors. Parameters with a null value are left out.
 */
public class InlineHttpRequestManager {
    static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * When true, a POST sends params as an application/x-www-form-urlencoded body. Otherwise, and
     * for every other method, params go in the query string.
     */
    public boolean shouldSetParamsInBodyUsingWww = false;

    /**
     * Extra request headers.
     */
    public HashMap<String, String> headers = new HashMap<>();

    public Bundle performRequest(String url, HashMap<String, String> params, String method) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        RequestBody body = null;
        if (method.equalsIgnoreCase("POST") && shouldSetParamsInBodyUsingWww) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    form.add(param.getKey(), param.getValue());
                }
            }
            body = form.build();
        } else {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    urlBuilder.addQueryParameter(param.getKey(), param.getValue());
                }
            }
            if (method.equalsIgnoreCase("POST") || method.equalsIgnoreCase("PUT")
                    || method.equalsIgnoreCase("PATCH") || method.equalsIgnoreCase("PROPPATCH")
                    || method.equalsIgnoreCase("REPORT")) {
                body = RequestBody.create(null, new byte[0]);
            }
        }
        return execute(new Request.Builder().url(urlBuilder.build()).method(method.toUpperCase(), body));
    }

    /**
     * POSTs params and the photo as multipart/form-data. The photo is a JPEG part named "photo"
     * whose file name is the uri's last path segment; the server stores it under that name.
     */
    public Bundle performUploadRequest(String url, HashMap<String, String> params, Uri photo) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                body.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        try (InputStream in = BaseApp.me.getContentResolver().openInputStream(photo)) {
            byte[] bytes = Okio.buffer(Okio.source(in)).readByteArray();
            body.addFormDataPart("photo", photo.getLastPathSegment(), RequestBody.create(MediaType.get("image/jpeg"), bytes));
        } catch (Exception e) {
            return result("connectionError", "200");
        }
        return execute(new Request.Builder().url(url).post(body.build()));
    }

    private Bundle execute(Request.Builder request) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return result(response.body().string(), String.valueOf(response.code()));
        } catch (SocketTimeoutException e) {
            return result("timeout", "200");
        } catch (IOException e) {
            return result("connectionError", "200");
        }
    }

    private static Bundle result(String response, String code) {
        Bundle bundle = new Bundle();
        bundle.putString("RESPONSE", response);
        bundle.putString("CODE", code);
        return bundle;
    }
}
