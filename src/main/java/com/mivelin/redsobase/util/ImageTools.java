package com.mivelin.redsobase.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.mivelin.manager.LoadImageManager;
import com.mivelin.redsobase.app.BaseApp;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Static bitmap helpers for file and content uris.
 */
public class ImageTools {

    /**
     * The same decoding as LoadImageManager.getImageFromUri: the longest side is at most maxSize,
     * the EXIF rotation is applied, and any failure gives null.
     */
    public static Bitmap getImageFromUri(Uri uri, int maxSize) {
        return LoadImageManager.getImageFromUri(uri, maxSize);
    }

    /**
     * Rotation in degrees that the media store records for a content uri, such as a gallery pick.
     * Other uris, file uris included, give 0; LoadImageManager.getImageFromUri reads their EXIF
     * data itself.
     */
    public static int getOrientation(Uri uri) {
        try (Cursor cursor = BaseApp.me.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes the bitmap as dir/fileNameWithoutExt.jpg, creating dir if needed and replacing an
     * earlier file of that name. quality is the JPEG quality, 0 to 100. A null bitmap writes nothing.
     */
    public static void saveToFile(Bitmap bmp, File dir, String fileNameWithoutExt, int quality) {
        if (bmp == null) {
            return;
        }
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileNameWithoutExt + ".jpg"))) {
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception e) {
            Common.e(e);
        }
    }
}
