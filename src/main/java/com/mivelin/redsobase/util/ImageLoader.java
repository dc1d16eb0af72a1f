package com.mivelin.redsobase.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.mivelin.redsobase.app.BaseApp;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images on a small pool of background threads and hands each result to a main-thread
 * handler, which draws it.
 */
public class ImageLoader {

    public enum ImgSizeType {
        /**
         * The image as stored, with no scaling.
         */
        ORG
    }

    private static ImageLoader loader;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized ImageLoader getLoader() {
        if (loader == null) {
            loader = new ImageLoader();
        }
        return loader;
    }

    /**
     * Tags the view with url, so a handler can tell whether a newer request replaced this one. The
     * handler's message carries a BitmapDrawable in obj, whose bitmap is null when the image could
     * not be loaded, and the Strings "url" and "viewOwner" (the view that asked) in its data. An
     * http(s) url is downloaded; anything else is read as a content or file uri.
     */
    public void loadImgOtherThread(final String url, ImageView view, ImgSizeType size, final Handler uiHandler) {
        view.setTag(url);
        final String viewOwner = String.valueOf(view);
        executor.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = load(url);
            } catch (Exception e) {
                Common.e("[ImageLoader] " + url + " " + e);
            }
            Message msg = uiHandler.obtainMessage();
            msg.obj = new BitmapDrawable(BaseApp.me.getResources(), bitmap);
            Bundle data = new Bundle();
            data.putString("url", url);
            data.putString("viewOwner", viewOwner);
            msg.setData(data);
            uiHandler.sendMessage(msg);
        });
    }

    private Bitmap load(String url) throws Exception {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
            }
        }
        try (InputStream in = BaseApp.me.getContentResolver().openInputStream(Uri.parse(url))) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
