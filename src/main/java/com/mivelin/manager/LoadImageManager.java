/*
 * Decodes images from a URI into bitmaps whose longer side fits a given bound and rotates them
 * upright, then puts them into ImageViews. getImageFromUri does the decoding. The synchronous
 * loadImage uses it and also writes screen and thumbnail copies. loadImageAsync uses it on a new
 * thread and hands the bitmap back to the main thread. Before a new bitmap is shown, reset hides
 * the view and recycles the bitmap it was showing, so a bitmap given to a view must not be used
 * elsewhere afterwards.
 */
package com.mivelin.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.mivelin.app.App;
import com.mivelin.redsobase.app.BaseApp;
import com.mivelin.redsobase.util.ImageTools;
import com.mivelin.util.Common;
import com.mivelin.util.GraphicsUtil;

import java.io.File;
import java.io.InputStream;

public class LoadImageManager {

    /**
     * A null bitmap skips reset, so the view is made visible with its image cleared and the
     * earlier bitmap is not recycled.
     */
    public static void loadBitmap(Bitmap bitmap, ImageView img) {
        if (bitmap != null) {
            reset(img);
        }
        img.setVisibility(View.VISIBLE);
        img.setImageBitmap(bitmap);
    }
    /**
     * The URI is stored as the view's tag first, so a late result can tell whether the view has
     * since been bound to another URI. A null URI, or the literal string "null", returns after
     * setting the tag and leaves the view as it was.
     */
    public static void loadImageAsync(final Uri uri, final ImageView img, boolean isCircleImage) {
        Common.d("[LoadImageManager] bindData");
        Common.e("[Debug] loadImageAsync " + uri);
        img.setTag(uri);
        if (uri == null || uri.toString().equalsIgnoreCase("null")) {
            return;
        }
        try {
            reset(img);
            // The handler is built on the main looper, so handleMessage runs on the UI thread,
            // where the view may be touched.
            final Handler handler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    // The bitmap is shown only if the tag still equals this URI. A null result
                    // leaves the view hidden by the earlier reset.
                    if (img.getTag() != null) {
                        if (img.getTag().equals(uri)) {
                            Bitmap result = (Bitmap) msg.obj;
                            if (result != null) {
                                Common.e("[Debug] loadImageAsync handleMessage" + uri + " result size " + result.getByteCount() + " bitmap.getPixel(1, 1)" + result.getPixel(1, 1));
                            }
                            if (msg.obj != null) {
                                loadBitmap((Bitmap) msg.obj, img);
                            }
                        }
                    }
                }
            };

            // Decodes at a 400 px bound off the main thread. Every call starts its own thread.
            new Thread () {
                public void run() {
                    Common.e("[Debug] loadImageAsync run" + uri);
                    Common.e("[LoadImageManager] bindData uri" + uri);
                    Bitmap bmp = getImageFromUri(uri, 400);
                    Message msg = handler.obtainMessage();
                    msg.obj = bmp;
                    handler.sendMessage(msg);
                }
            }.start();
        } catch (Exception ex) {
            Common.e(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread. It decodes at 1000 px and saves to "mivelin_photo_screen",
     * then decodes at 400 px and saves to "mivelin_photo_thumb". The view ends up showing the
     * 400 px version. Files are named from the last path segment without ".jpg" or ".png"
     * ("abc.jpg" becomes "abc").
     */
    public static void loadImage(final Uri uri, final ImageView img, boolean isCircleImage) {
        Common.d("[LoadImageManager] bindData");
        if (uri == null || uri.toString().equalsIgnoreCase("null")) {
            return;
        }
        try {
            Common.e("[LoadImageManager] bindData uri" + uri);
            Bitmap bmp = getImageFromUri(uri, 1000);
            if (bmp != null) {
                reset(img);
                img.setVisibility(View.VISIBLE);
                if (isCircleImage) {
                    GraphicsUtil graphicsUtil = new GraphicsUtil();
                    // getCircleBitmap replaces bmp, so when isCircleImage is true the screen file
                    // saved below holds the circular version.
                    bmp = graphicsUtil.getCircleBitmap(bmp, App.dpToPx(100), 16);
                    img.setImageBitmap(bmp);
                } else {
                    img.setImageBitmap(bmp);
                }
            }
            // save to file
            File photoDir = new File(App.me.getFilesDir(), "mivelin_photo_screen");
            // Both saves use the same name, so for one source the screen and thumb folders hold
            // files with matching names.
            ImageTools.saveToFile(bmp, photoDir, uri.getLastPathSegment().replace(".jpg", "").replace(".png", ""), 100);
            bmp = LoadImageManager.getImageFromUri(uri,400);
            if (bmp != null) {
                // This recycles the 1000 px bitmap shown above. It runs only after the screen copy
                // has been written, so that save still had a live bitmap.
                reset(img);
                img.setVisibility(View.VISIBLE);
                if (isCircleImage) {
                    GraphicsUtil graphicsUtil = new GraphicsUtil();
                    bmp = graphicsUtil.getCircleBitmap(bmp, App.dpToPx(100), 16);
                    img.setImageBitmap(bmp);
                } else {
                    img.setImageBitmap(bmp);
                }
            }
            photoDir = new File(App.me.getFilesDir(), "mivelin_photo_thumb");
            ImageTools.saveToFile(bmp, photoDir, uri.getLastPathSegment().replace(".jpg", "").replace(".png", ""), 100);
        } catch (Exception ex) {
            Common.e(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Hides the view, recycles the bitmap of its current drawable and clears the drawable. A null
     * drawable, or one that is not a BitmapDrawable, throws inside the try; the error is only
     * logged and the drawable is still cleared.
     */
    public static void reset(ImageView img) {
        if (img != null) {
            img.setVisibility(View.GONE);
            try {
                Bitmap tempBmp = ((BitmapDrawable) img.getDrawable()).getBitmap();
                tempBmp.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            img.setImageDrawable(null);
        }
    }

    /**
     * Returns a bitmap whose longer side is at most imageBounding, rotated upright, or null if any
     * step throws. The content is opened three times: for bounds, for pixels and for EXIF.
     */
    public static Bitmap getImageFromUri(Uri selectedImage, int imageBounding) {
        Bitmap scaledBitmap = null;
        try {
            Common.d("uri path: " + selectedImage.getPath());
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inJustDecodeBounds = true;
            InputStream inputStream = BaseApp.me.getContentResolver().openInputStream(selectedImage);
            BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
            inputStream.close();

            // Each side is divided by the bound and rounded up. Example with bound 400 and a
            // 3000x2000 image: width gives 8 and height gives 5, so sampleSize is 8 and the
            // decoder returns 375x250. The decoder rounds non-power-of-two sample sizes down, so a
            // ratio of 6 samples by 4.
            int heightRatio = (int)Math.ceil(bmpFactoryOptions.outHeight/(float)imageBounding);
            int widthRatio = (int)Math.ceil(bmpFactoryOptions.outWidth/(float)imageBounding);

            int sampleSize = 1;

            // Subsampling applies only when both sides exceed the bound. For example, with bound
            // 1000 and a 1200x900 image, height gives 1, so sampleSize stays 1 and the full image
            // is decoded.
            if (heightRatio > 1 && widthRatio > 1) {
                sampleSize = Math.max(heightRatio, widthRatio);
            }

            Common.d("Before resize: " + bmpFactoryOptions.outWidth + ":" + bmpFactoryOptions.outHeight);
            Common.d("Scale: " +sampleSize);

            bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inSampleSize = sampleSize;
            bmpFactoryOptions.inDither = false; // Disable Dithering mode

            inputStream = BaseApp.me.getContentResolver().openInputStream(selectedImage);
            Bitmap resizeBitmap = BitmapFactory.decodeStream(inputStream, null, bmpFactoryOptions);
            inputStream.close();

            // Scales exactly to the bound. Continuing the 1200x900 case: maxSize is 1200 and ratio
            // is 1.2, which gives 1000x750. The 375x250 case is already within 400, so it is only
            // copied.
            int maxSize = Math.max(resizeBitmap.getWidth(), resizeBitmap.getHeight());
            float ratio = (float)maxSize / (float)imageBounding;

            if (maxSize > imageBounding) {
                scaledBitmap = Bitmap.createScaledBitmap(resizeBitmap, (int) (resizeBitmap.getWidth() / ratio), (int) (resizeBitmap.getHeight() / ratio), true);
            } else {
                scaledBitmap = Bitmap.createBitmap(resizeBitmap);
            }

            // The EXIF orientation is read from the uri's content stream. A nonzero value from
            // ImageTools.getOrientation overrides it.
            String localPath = selectedImage.getPath();
            int rotate = 0;
            // The EXIF read is skipped when the URI has no path. Orientation values other than the
            // three rotations, such as flips, leave rotate at 0.
            if (localPath != null) {
                ExifInterface ei;
                InputStream exifStream = BaseApp.me.getContentResolver().openInputStream(selectedImage);
                ei = new ExifInterface(exifStream);
                exifStream.close();

                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Common.d("localPath orientation: " + orientation);
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270; break;
                }
            }
            int rotateOrientation = ImageTools.getOrientation(selectedImage);
            if (rotateOrientation != 0) {
                rotate = rotateOrientation;
            }
            Common.d("degree : " + rotate);

            bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inPurgeable=true;
            bmpFactoryOptions.inInputShareable=true;

            Matrix matrix = new Matrix();
            // A 90 or 270 degree rotation swaps width and height, so a 1000x750 bitmap becomes
            // 750x1000.
            matrix.postRotate(rotate);

            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            Common.d("After resize: " + scaledBitmap.getWidth() + ":" +scaledBitmap.getHeight());
        } catch (Exception e) {
            Common.e(e);
            Common.e("getImageFromUri return null");
            scaledBitmap = null;
        }

        return scaledBitmap;
    }
}
