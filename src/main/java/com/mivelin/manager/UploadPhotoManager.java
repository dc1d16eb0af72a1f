package com.mivelin.manager;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.mivelin.app.App;
import com.mivelin.app.ServerLink;
import com.mivelin.model.DBPhoto;
import com.mivelin.model.server.ServerResponse;
import com.mivelin.redsobase.util.network.InlineHttpRequestManager;
import com.mivelin.util.Common;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Uploads the photos queued as DBPhoto rows with t=photoUpload, one after another on a dedicated
 * HandlerThread, as UploadManager does for records. The server stores each photo under its file
 * name, which is the name the records already point at. A photo leaves the queue once the server
 * accepts it; a failed one waits 20 s, 40 s, 80 s and so on, and is dropped at the sixth failure.
 */
public class UploadPhotoManager implements Runnable {

    static Handler handler;
    static HandlerThread handlerThread;
    static UploadPhotoManager uploadPhotoManager = new UploadPhotoManager();

    static final int MAX_RETRY = 6;

    /**
     * Queues one pass over the pending photos. A pass already waiting is replaced, so bursts of
     * calls run a single pass.
     */
    public static synchronized void fire() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("UploadPhotoManager");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        handler.removeCallbacks(uploadPhotoManager);
        handler.post(uploadPhotoManager);
    }

    /**
     * True while any photo is queued, including ones waiting for their next retry. Any exception
     * gives false.
     */
    public static boolean hasPendingTask() {
        try {
            return App.me.databaseManager.getDBPhotoRunTimeDao().countOf() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Queues the named files of the private "mivelin_photo" folder again, as marker photos that the
     * server reported missing.
     */
    public static void reUploadPhotos(ArrayList<String> photoPaths) {
        File photoDir = new File(App.me.getFilesDir(), "mivelin_photo");
        for (String photoPath : photoPaths) {
            DBPhoto dbPhoto = new DBPhoto();
            dbPhoto.type = "Track";
            dbPhoto.localImageUri = Uri.fromFile(new File(photoDir, photoPath)).toString();
            App.me.saveDBPhoto(dbPhoto);
        }
    }

    /**
     * Does nothing while the connection may not be used for photos (see
     * App.isNetworkAvailableForUploadPhoto).
     */
    @Override
    public void run() {
        if (!App.isNetworkAvailableForUploadPhoto()) {
            Common.d("[UploadPhotoManager] no network return");
            return;
        }
        List<DBPhoto> photos;
        try {
            synchronized (App.me.databaseManager) {
                photos = App.me.databaseManager.getDBPhotoRunTimeDao().queryForAll();
            }
        } catch (RuntimeException e) {
            // As in UploadManager, a failed pass must not end the thread that runs the later ones.
            Common.e(e);
            return;
        }
        for (DBPhoto photo : photos) {
            try {
                photo.processFromDatabase();
                if (System.currentTimeMillis() > photo.nextRetryTimeStamp) {
                    upload(photo);
                }
            } catch (Exception e) {
                Common.e(e);
            }
        }
    }

    void upload(DBPhoto photo) {
        Uri uri = Uri.parse(photo.localImageUri);
        HashMap<String, String> params = ServerLink.prepareParams(new HashMap<String, String>());
        params.put("t", "photoUpload");
        params.put("action", "w");
        params.put("mode", "o");
        params.put("file_param", "photo");
        params.put("file_name", uri.getLastPathSegment());

        Bundle bundle = new InlineHttpRequestManager().performUploadRequest(ServerLink.SERVER_PREFIX, params, uri);
        ServerResponse response = null;
        try {
            response = new Gson().fromJson(bundle.getString("RESPONSE"), ServerResponse.class);
        } catch (Exception e) {
            Common.e(e);
        }

        synchronized (App.me.databaseManager) {
            if ("200".equals(bundle.getString("CODE")) && response != null && ServerResponse.SUCCESS.equalsIgnoreCase(response.status)) {
                Common.d("[UploadPhotoManager] uploaded " + uri);
                App.me.deleteDBPhotoInline(photo);
                App.me.sendBroadcast(App.BROADCAST_PHOTO_UPLOADED, App.BROADCAST_PHOTO_UPLOADED);
            } else if (photo.retry + 1 >= MAX_RETRY) {
                Common.d("[UploadPhotoManager] dropped " + uri);
                App.me.deleteDBPhotoInline(photo);
            } else {
                photo.retry++;
                photo.nextRetryTimeStamp = System.currentTimeMillis() + (long) (Math.pow(2, photo.retry - 1) * 20 * 1000);
                App.me.saveDBPhotoInline(photo);
            }
        }
    }
}
