/*
 * Picasso transformation that center-crops an image to a square, scales it to a 40 dp circle and
 * rings it with a solid border of the given color and width.
 */
package com.mivelin.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;
import com.mivelin.app.App;

public class CropBorderCircleTransformation implements Transformation {

  private int   color;
  private int   borderWidth;

  public CropBorderCircleTransformation(int color, int borderWidth) {
    this.color = color;
    this.borderWidth = borderWidth;
  }

  @Override public Bitmap transform(Bitmap source) {

    Bitmap transformBitmap = null;
    // Center crop: a 400x300 source gives x = 200 - 150 = 50 and a 300x300 square; a portrait
    // source is cropped vertically the same way.
    if (source.getWidth() >= source.getHeight()) {
      transformBitmap = Bitmap.createBitmap(source, source.getWidth()/2 - source.getHeight()/2, 0, source.getHeight(), source.getHeight());
    } else {
      transformBitmap = Bitmap.createBitmap(source, 0, source.getHeight()/2 - source.getWidth()/2, source.getWidth(), source.getWidth());
    }
    int size = Math.min(transformBitmap.getWidth(), transformBitmap.getHeight());

    int x = (transformBitmap.getWidth() - size) / 2;
    int y = (transformBitmap.getHeight() - size) / 2;

    int diamsize = App.dpToPx(40);
    // The false flag turns off bilinear filtering while scaling to the fixed diameter.
    Bitmap scaledTransformedBitmap = Bitmap.createScaledBitmap(transformBitmap, diamsize, diamsize, false);

    Bitmap bitmap = Bitmap.createBitmap(diamsize, diamsize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint avatarPaint = new Paint();
    BitmapShader shader = new BitmapShader(scaledTransformedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    avatarPaint.setShader(shader);
    avatarPaint.setAntiAlias(true);

    // border circle first, then the image circle inset by the border width
    float r = diamsize / 2f;
    Paint borderPaint = new Paint();
    borderPaint.setColor(color);
    borderPaint.setAntiAlias(true);
    // The image circle's radius is r minus borderWidth, so only an outer ring of that width shows
    // the border color; the shader is clamped at the bitmap edges.
    canvas.drawCircle(r, r, r, borderPaint);
    canvas.drawCircle(r, r, r - borderWidth, avatarPaint);


    // Picasso expects the source to be recycled when a new bitmap is returned.
    source.recycle();


    return bitmap;
  }

  @Override public String key() {
    return "CropBorderCircleTransformation(color=" + color + ", borderWidth=" + borderWidth + ")";
  }
}
