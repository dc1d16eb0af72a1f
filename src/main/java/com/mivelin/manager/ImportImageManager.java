/*
 * Lets the user choose a camera shot, a gallery image or deletion through AlertDialogs, and
 * launches the matching intent from the attached Fragment, or from the Activity if no Fragment is
 * set. It then turns the returned image into a file under the app's private files folder. The
 * camera path first writes to a temp JPEG in the external pictures folder, which imageFile
 * remembers until the result arrives. The album path streams the picked content URI straight into
 * a new file. After a copy succeeds, oriUri holds the private file's URI and the callback gets
 * onImageLoaded; caught failures go to onImageError.
 */
package com.mivelin.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.mivelin.R;
import com.mivelin.app.App;
import com.mivelin.util.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the image source dialogs, starts the camera (request code 100) or the document picker
 * (101), copies the result into the private "mivelin_photo" folder and reports through
 * ImportImageCallback. The host has to forward its onActivityResult here, or nothing is ever
 * copied.
 */
public class ImportImageManager {

    /**
     * URI of the most recent private copy. It is null until a camera or album import succeeds, and
     * null again after release.
     */
    Uri oriUri;

    boolean showImageStrech = false;
    boolean updateImage = true;
    int imageHeight = 0;
    int imageWidth = 0;
    boolean isCircleImage = false;
    public Uri getOriUri() {
        return oriUri;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    Context context;
    /**
     * These are the hosts that launch the intents. When both are set the Fragment is used, so
     * results arrive in its onActivityResult. With neither set, importFromCam and importFromAlbum
     * start nothing and report nothing.
     */
    Fragment fragment;
    Activity act;
    /**
     * Custom title for showAddImageDialog; when it is null the default string resource is used.
     * showCamOnlyDialog ignores it.
     */
    String dialogTitle;
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setActivity(Activity act) {
        this.act = act;
    }
    public void setIsCirleImage(boolean isCircleImage) {
        this.isCircleImage = isCircleImage;
    }
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    /**
     * Leaves importImageCallback null. Assign the public field before starting an import, since
     * some result paths call it without a null check.
     */
    public ImportImageManager(Context context) {
        this.context = context;
    }
    public ImportImageManager(Context context, ImportImageCallback importImageCallback) {
        this.importImageCallback = importImageCallback;
        this.context = context;
    }
    /**
     * Drops every held reference. Afterwards context is null, so the dialog methods can no longer
     * build a dialog; create a new manager instead.
     */
    public void release() {
        act = null;
        fragment = null;
        oriUri = null;
        context = null;
        importImageCallback = null;
    }

    /**
     * The list has two items: index 0 starts the camera and index 1 opens the delete confirmation.
     * There is no album option here.
     */
    public void showCamOnlyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.TXT_IMPORT_Choice);
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(context.getString(R.string.TXT_IMPORT_Camera));
        arrayAdapter.add(context.getString(R.string.TXT_APP_Delete));

        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            if (which == 0) {
                dialog.dismiss();
                importFromCam();
            }
            if (which == 1) {
                showRemoveImageDialog();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.TXT_APP_Cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }
    /**
     * Item positions are 0 camera, 1 album and 2 delete confirmation; the last item exists only
     * when isEdit is true. For example, isEdit false gives two items, so only 0 and 1 can be
     * chosen.
     */
    public void showAddImageDialog(boolean isEdit) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (dialogTitle == null) {
            builder.setTitle(R.string.TXT_IMPORT_Choice);
        } else {
            builder.setTitle(dialogTitle);
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add(context.getString(R.string.TXT_IMPORT_Camera));
        arrayAdapter.add(context.getString(R.string.TXT_IMPORT_Album));

        if (isEdit) {
            arrayAdapter.add(context.getString(R.string.TXT_APP_Delete));
        }

        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            if (which == 0) {
                dialog.dismiss();
                importFromCam();
            }
            if (which == 1) {
                importFromAlbum();
            }
            if (which == 2) {
                showRemoveImageDialog();
                dialog.dismiss();
            }
            if (which == 3) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.TXT_APP_Cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * onImageLoaded receives a file URI of the private copy, not the URI that the camera or picker
     * returned.
     */
    public interface ImportImageCallback {
        void onImageDelete();
        void onImageLoaded(Uri uri);
        void onImageError();
    }
    public ImportImageCallback importImageCallback;

    /**
     * File.createTempFile adds a unique random part between the prefix and the .jpg suffix, so
     * captures within the same second still get distinct files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = App.me.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    File imageFile;
    /**
     * Builds the capture intent with EXTRA_OUTPUT set to a FileProvider content URI for a fresh
     * temp file, so the camera writes the full image there. imageFile is overwritten on every
     * call, so onActivityResult only sees the latest capture target.
     */
    public void importFromCam() {
        Intent intentCam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageFile = null;
        try {
            imageFile = createImageFile();
        } catch (IOException ex) {
            // When the temp file can't be created, no intent is started.
            if (this.importImageCallback != null) this.importImageCallback.onImageError();
            return;
        }
        // getUriForFile throws IllegalArgumentException if no provider is configured for this
        // authority, or if the file lies outside the provider's configured paths.
        Uri outputFileUri = FileProvider.getUriForFile(App.me, "com.computancy.countrypark.fileprovider", imageFile);
        intentCam.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        if (this.fragment != null) {
            this.fragment.startActivityForResult(intentCam, 100);
        } else if (this.act != null) {
            this.act.startActivityForResult(intentCam, 100);
        }
    }

    /**
     * ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choice to images that can be opened as
     * a stream, which copyFromContentUri needs.
     */
    public void importFromAlbum() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (this.fragment != null) {
            this.fragment.startActivityForResult(intent, 101);
        } else if (this.act != null) {
            this.act.startActivityForResult(intent, 101);
        }
    }

    /**
     * onImageDelete is called only after Confirm, and Cancel changes nothing. No file is deleted
     * here; the callback decides what deleting means.
     */
    public void showRemoveImageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(App.appContext.getString(R.string.TXT_APP_Delete_Picture));
        builder.setPositiveButton(R.string.TXT_APP_Confirm, (dialog, which) -> {
            dialog.dismiss();
            importImageCallback.onImageDelete();
        });
        builder.setNegativeButton(R.string.TXT_APP_Cancel, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Must receive the host's results for codes 100 and 101. Other codes and any non-OK result,
     * such as a cancelled camera, are ignored and produce no callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Common.e("[ImportImageManager] onActivityResult" + requestCode);
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 100) {
                    // imageFile is null if this manager was recreated between launching the camera
                    // and getting the result; in that case the capture is dropped.
                    if (imageFile != null) {
                        setImageAndSaveForCamera(Uri.fromFile(imageFile), imageFile);
                    }
                } else if (requestCode == 101) {
                    if (data != null && data.getData() != null) {
                        setImageAndSaveForAlbum(data.getData());
                    }
                }
            } catch (final Exception e) {
                this.importImageCallback.onImageError();
                e.printStackTrace();
            }
        }
    }


    /**
     * Copies the picked content into mivelin_photo/<timestamp>.jpg whatever the source format. The
     * name has one-second resolution, so two imports within the same second write the same file
     * and the later one replaces the earlier.
     */
    public void setImageAndSaveForAlbum(Uri uri) {
        Common.d("[ImportImageManager] setImageAndSaveForAlbum uri: " + uri);
        try {
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File photoDir = new File(App.me.getFilesDir(), "mivelin_photo");
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            File file = new File(photoDir, timestamp + ".jpg");
            this.copyFromContentUri(uri, file);
            oriUri = Uri.fromFile(file);
            Common.d("[ImportImageManager] oriUri" + oriUri);
            if (this.importImageCallback != null) this.importImageCallback.onImageLoaded(oriUri);

        } catch (Exception ex) {
            if (this.importImageCallback != null) this.importImageCallback.onImageError();
            Common.e(ex);
            ex.printStackTrace();
        }
    }

    /**
     * The temp capture is copied to the private folder, which oriUri points at. When external
     * storage is mounted, a second copy goes into the public DCIM/Camera folder. The temp file is
     * deleted once both copies have been attempted.
     */
    public void setImageAndSaveForCamera(Uri uri, File file) {
        Common.d("[ImportImageManager] setImageAndSaveForCamera uri: " + uri);
        try {
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File photoDir = new File(App.me.getFilesDir(), "mivelin_photo");
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            File photoFile = new File(photoDir, timestamp + ".jpg");
            this.copy(file, photoFile);
            oriUri = Uri.fromFile(photoFile);
            Common.d("[ImportImageManager] oriUri" + oriUri);
            // Save a backup photo
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                File cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(), "Camera");
                if (!cameraDir.exists()) {
                    cameraDir.mkdirs();
                }
                photoFile = new File(cameraDir, timestamp + ".jpg");
                Uri originalPhotoUri = Uri.fromFile(photoFile);
                try {
                    // Copy temp to photofile
                    copy(file, photoFile);
                    // Asks the media scanner to index the new public file so gallery apps can list
                    // it.
                    Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                    mediaScanIntent.setData(originalPhotoUri);
                    App.me.sendBroadcast(mediaScanIntent);
                } catch (IOException backupEx) {
                    // A failed public copy is only logged. The private copy stays and the temp
                    // file is still deleted. onImageLoaded is still called.
                    Common.e(backupEx);
                }
            }
            file.delete();
            this.importImageCallback.onImageLoaded(oriUri);
        } catch (Exception ex) {
            if (this.importImageCallback != null) {
                this.importImageCallback.onImageError();
            }
            Common.e(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Creates or truncates dst and copies src into it with one channel transfer. Both streams, and
     * with them their channels, close when the try block ends, even on error.
     */
    public void copy(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Streams the content in 1 KB chunks and stops when read returns -1 or 0. dst is created or
     * truncated before the first read.
     */
    public void copyFromContentUri(Uri src, File dst) throws IOException {
        try (InputStream inStream = App.me.getContentResolver().openInputStream(src);
             OutputStream outStream = new FileOutputStream(dst)) {

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        }
    }
}
