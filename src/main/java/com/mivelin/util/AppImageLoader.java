/*
 * Shows images in ImageViews, first from files already saved under the app's files directory and
 * otherwise through the shared ImageLoader on another thread. Each public load method tries
 * loadImageFromLocal and returns early on a hit. On a miss it hands the path to ImageLoader
 * together with a new Handler bound to the main looper. That handler receives a BitmapDrawable in
 * msg.obj and draws it plain, with rounded corners, as a circle, or with an uploading placeholder,
 * then fades the view in over 200 ms. Each handler keeps its ImageView only until its first
 * message.
 */
package com.mivelin.util;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.redsobase.util.ImageLoader;
import com.mivelin.redsobase.util.ImageTools;

import java.io.File;

public class AppImageLoader {

    /**
     * Differs from loadImg only in its handler, which shows a placeholder when the delivered
     * drawable holds no bitmap.
     */
    public static void loadImgWithUploading(String strPath, ImageView imageView) {
        Common.d("[IMG]" + strPath);

        if (loadImageFromLocal(strPath, imageView)) {
            return;
        }

        NormalViewWithUploadingHandler imgLoadUIHandler = new NormalViewWithUploadingHandler(imageView);
        ImageLoader imgLoader = ImageLoader.getLoader();

        // Requests the original size; the result comes back as a message to the handler on the
        // main thread.
        imgLoader.loadImgOtherThread(strPath, imageView, ImageLoader.ImgSizeType.ORG, imgLoadUIHandler);


    }

    public static void loadImg(String strPath, ImageView imageView) {
        Common.d("[IMG]" + strPath);

        if (loadImageFromLocal(strPath, imageView)) {
            return;
        }

        NormalViewHandler imgLoadUIHandler = new NormalViewHandler(imageView);
        ImageLoader imgLoader = ImageLoader.getLoader();

        imgLoader.loadImgOtherThread(strPath, imageView, ImageLoader.ImgSizeType.ORG, imgLoadUIHandler);
    }

    /**
     * Unlike loadImg, this path logs nothing before loading.
     */
    public static void loadImgCircle(String strPath, ImageView imageView) {

        if (loadImageFromLocal(strPath, imageView)) {
            return;
        }

        CircleViewHandler imgLoadUIHandler = new CircleViewHandler(imageView);
        ImageLoader imgLoader = ImageLoader.getLoader();

        imgLoader.loadImgOtherThread(strPath, imageView, ImageLoader.ImgSizeType.ORG, imgLoadUIHandler);
    }

    public static void loadImgRoundCorner(String strPath, ImageView imageView) {

        if (loadImageFromLocal(strPath, imageView)) {
            return;
        }

        RoundedCornerViewHandler imgLoadUIHandler = new RoundedCornerViewHandler(imageView);
        ImageLoader imgLoader = ImageLoader.getLoader();
        // The rounded corners are applied only to network results; a local hit is shown without
        // them.
        imgLoader.loadImgOtherThread(strPath, imageView, ImageLoader.ImgSizeType.ORG, imgLoadUIHandler);

    }

    /**
     * Returns true whenever the local file exists, even if decoding yields null, so callers skip
     * the network load and the view keeps its current image.
     */
    public static boolean loadImageFromLocal(String strPath, ImageView imageView) {
        // The local file name is the last "/" segment, e.g. ".../thumb/abc.jpg" maps to
        // mivelin_photo_thumb/abc.jpg.
        String[] sp = strPath.split("/");
        String saveFileName = "";
        if (sp.length > 1) {
            saveFileName = sp[sp.length - 1];
        }

        File storage;
        // Any path containing "thumb" anywhere, not only in its folder part, is looked up in the
        // thumbnail folder.
        if (strPath.contains("thumb")) {
            storage = new File(App.me.getFilesDir(), "mivelin_photo_thumb");
        } else {
            storage = new File(App.me.getFilesDir(), "mivelin_photo_screen");
        }

        File photoFile = new File(storage, saveFileName);
        if (photoFile.exists()) {
            Bitmap bm;
            if (strPath.contains("thumb")) {
                // Thumbnails are decoded with 200 and screen images with 1000 passed to
                // ImageTools.getImageFromUri.
                bm = ImageTools.getImageFromUri(Uri.fromFile(photoFile),200);
            } else {
                bm = ImageTools.getImageFromUri(Uri.fromFile(photoFile),1000);
            }
            if (bm != null) {
                // Clears the current drawable before the decoded bitmap is set.
                imageView.setImageDrawable(null);
                imageView.setImageBitmap(bm);
            }
            return true;
        }
        return false;
    }

    /**
     * One instance serves one request; it is created per call with the view that should show the
     * result.
     */
    private static class RoundedCornerViewHandler extends Handler {
        private ImageView imgView;

        public RoundedCornerViewHandler(ImageView imgView) {
            super(Looper.getMainLooper());
            this.imgView = imgView;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // A message whose obj is not a BitmapDrawable throws here, and the empty catch
                // leaves the view unchanged.
                BitmapDrawable imgB = (BitmapDrawable) msg.obj;
                Bitmap b = imgB.getBitmap();
                // Uses a 4 dp corner radius and the view's measured size at the moment the message
                // arrives, not the bitmap's size.
                Bitmap roundBm = new GraphicsUtil().getRoundedCornerBitmap(b, App.dpToPx(4), imgView.getMeasuredWidth(), imgView.getMeasuredHeight());
                imgView.setImageBitmap(roundBm);
                ObjectAnimator oa = ObjectAnimator.ofFloat(imgView, "alpha", 0f, 1f);
                oa.setDuration(200);
                oa.start();
                msg.obj = null;
                // Drops the view reference after one delivery, so a second message fails inside
                // the try and changes nothing.
                imgView = null;
            } catch (Exception e) {

            }
        }
    }

    private static class CircleViewHandler extends Handler {
        private ImageView imgView;

        public CircleViewHandler(ImageView imgView) {
            super(Looper.getMainLooper());
            this.imgView = imgView;
        }

        public void handleMessage(Message msg) {
            try {
                BitmapDrawable imgB = (BitmapDrawable) msg.obj;
                Bitmap b = imgB.getBitmap();

                // The target size is 100 dp converted to pixels.
                Bitmap roundBm = new GraphicsUtil().getCircleBitmap(b, App.dpToPx(100), 16);
                // Switches the view to a software layer before the circular bitmap is shown.
                this.imgView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                imgView.setImageBitmap(roundBm);
                ObjectAnimator oa = ObjectAnimator.ofFloat(imgView, "alpha", 0f, 1f);
                oa.setDuration(200);
                oa.start();

                msg.obj = null;
                imgView = null;
            } catch (Exception e) {
                // Unlike the other handlers, failures here are printed rather than ignored.
                e.printStackTrace();
            }
        }
    }

    private static class NormalViewHandler extends Handler {
        private ImageView imgView;

        public NormalViewHandler(ImageView imgView) {
            super(Looper.getMainLooper());
            this.imgView = imgView;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                BitmapDrawable imgB = (BitmapDrawable) msg.obj;
                Bundle bundle = msg.getData();
                String downUrl = bundle.getString("url");
                String cacheFileName = bundle.getString("viewOwner");
                String tag = (String) this.imgView.getTag();
                // The view's tag and the delivered url are compared only for logging; the bitmap
                // is set either way.
                if (!tag.equals(downUrl)) {
                    Common.d("[IMG] Mismatch url " + tag + ":" + downUrl + ":" + cacheFileName);
                } else {
                    Common.d("[IMG] Match url " + tag + ":" + downUrl + ":" + cacheFileName);
                }
                Bitmap b = imgB.getBitmap();
                imgView.setImageBitmap(b);
                ObjectAnimator oa = ObjectAnimator.ofFloat(imgView, "alpha", 0f, 1f);
                oa.setDuration(200);
                oa.start();
                // Fires any long-click listener on the view once the new image is in place.
                imgView.performLongClick();
                imgView = null;
                msg.obj = null;
            } catch (Exception e) {

            }
        }
    }

    private static class NormalViewWithUploadingHandler extends Handler {
        private ImageView imgView;

        public NormalViewWithUploadingHandler(ImageView imgView) {
            super(Looper.getMainLooper());
            this.imgView = imgView;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                BitmapDrawable imgB = (BitmapDrawable) msg.obj;
                Bundle bundle = msg.getData();
                String downUrl = bundle.getString("url");
                String cacheFileName = bundle.getString("viewOwner");
                String tag = (String) this.imgView.getTag();
                if (!tag.equals(downUrl)) {
                    Common.d("[IMG] Mismatch url " + tag + ":" + downUrl + ":" + cacheFileName);
                } else {
                    Common.d("[IMG] Match url " + tag + ":" + downUrl + ":" + cacheFileName);
                }
                Bitmap b = imgB.getBitmap();
                // A BitmapDrawable without a bitmap shows the uploading placeholder fitted to the
                // view instead of a cropped photo.
                if (b != null) {
                    this.imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imgView.setImageBitmap(b);
                } else {
                    this.imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imgView.setImageResource(R.drawable.as_uploading_slide);
                }
                ObjectAnimator oa = ObjectAnimator.ofFloat(imgView, "alpha", 0f, 1f);
                oa.setDuration(200);
                oa.start();
                imgView.performLongClick();
                imgView = null;
                msg.obj = null;
            } catch (Exception e) {

            }
        }
    }
}
