/*
 * Holds one OkHttpClient, with 60-second connect and read timeouts and a Stetho network
 * interceptor, shared by all requests.
 */
package com.mivelin.network;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class WebServiceManager {

    private static OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addNetworkInterceptor(new StethoInterceptor())
            .build();

    public static OkHttpClient get() {
        return okHttpClient;
    }
}
