/*
 * Shows up to six thumbnails in rows of three, plus a link to see all photos. The constructor
 * inflates the strip, builds the rows via drawImage and appends it to the container. setView then
 * loads each slot from images, and taps are reported to the callback by slot index. The ImageView
 * slots are created only once, so updateImages changes what setView loads but not how many rows
 * exist.
 */
package com.mivelin.widget.tracking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivelin.R;
import com.mivelin.app.App;

import java.util.ArrayList;

public class MarkerPhotoView {

    View textAll;
    LinearLayout layoutPhotoContent;
    TextView picTitleTextView;

    ImageView img1, img2, img3;
    ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

    ArrayList<String> images;
    MarkerPicViewCallback callback;

    private final boolean createByMe;

    public MarkerPhotoView(final Context ctx, LinearLayout viewGroup, ArrayList<String> images, boolean createByMe,
                           MarkerPicViewCallback callback) {
        this.createByMe = createByMe;
        this.callback = callback;
        this.images = images;
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(R.layout.part_marker_pic, null);

        layoutPhotoContent = view.findViewById(R.id.layoutPhotoContent);
        drawImage(ctx, layoutPhotoContent);

        textAll = view.findViewById(R.id.textAll);
        picTitleTextView = view.findViewById(R.id.picTitleTextView);

        // The listener calls the constructor's callback directly, with no null check, unlike the
        // image slots.
        textAll.setOnClickListener((v) -> callback.onAllClicked());

        viewGroup.addView(view);
    }

    public void setTitle(String title) {
        picTitleTextView.setText(title);
    }

    public void drawImage(Context ctx, LinearLayout layout) {
        // Number of rows is ceil(size / 3), capped below at two. Example: 7 images give 3 rows,
        // limited to 2, so 6 slots. 4 images give 2 rows, 6 slots, with the last two left empty. 3
        // images give one row.
        int size = images.size() % 3 == 0 ? images.size() / 3 : images.size() / 3 + 1;

        for (int i = 0; i < Math.min(size, 2); i++) {
            try {
                LayoutInflater inflater = LayoutInflater.from(ctx);
                // Generate layout
                View image = inflater.inflate(R.layout.list_marker_pic, null);

                img1 = image.findViewById(R.id.img1);
                img2 = image.findViewById(R.id.img2);
                img3 = image.findViewById(R.id.img3);

                imageViews.add(img1);
                imageViews.add(img2);
                imageViews.add(img3);

                // Each row is one third of the screen width minus 24dp, so cells come out roughly
                // square. Example: a 1080px-wide screen at 3x density gives (1080 - 72) / 3 =
                // 336px.
                int w = (App.screenWidth() - App.dpToPx(24)) / 3;
                image.findViewById(R.id.layoutContent).getLayoutParams().height = w;

                layout.addView(image);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void setView() {
        // The link appears only when there are more images than the six slots can show.
        if(images.size() > 6) {
            textAll.setVisibility(View.VISIBLE);
        } else {
            textAll.setVisibility(View.GONE);
        }

        // Slots past the end of images get null, which clears them. An empty string instead means
        // a placeholder.
        for (int i = 0; i < imageViews.size(); i++)
            loadImage(imageViews.get(i), images.size() > i ? images.get(i) : null, i);
    }

    /**
     * null clears both the image and the click listener. An empty url shows the uploading
     * thumbnail to the owner and the failed thumbnail to anyone else, and stays clickable. pos is
     * the slot index, which equals the index in images.
     */
    void loadImage(ImageView imageView, String url, int pos) {
        if (url == null) {
            imageView.setImageDrawable(null);
            imageView.setOnClickListener(null);
            return;
        }
        if (url.length() > 0) {
            App.loadImageFromLocalOrUrl(imageView, url);
        } else {
            imageView.setImageDrawable(null);
            if (createByMe) {
                imageView.setImageResource(R.drawable.as_uploading_thumbnail);
            } else {
                imageView.setImageResource(R.drawable.as_failed_thumbnail);
            }
        }
        imageView.setOnClickListener((v) -> {
            if (callback != null) {
                callback.onImageClicked(pos);
            }
        });
    }

    /**
     * Takes effect on the next setView. The number of rows stays as drawImage built it.
     */
    public void updateImages(ArrayList<String> images) {
        this.images = images;
    }

    public interface MarkerPicViewCallback {
        void onImageClicked(int pos);
        void onAllClicked();
    }
}
