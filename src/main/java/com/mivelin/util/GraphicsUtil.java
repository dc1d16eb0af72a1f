/*
 * Bitmap shaping helpers: a centered square crop, a circle, two hexagon variants and a rounded
 * rectangle. The circle is clipped with a path. getHexagonBitmap and getRoundedCornerBitmap fill a
 * shape on a transparent canvas and then draw the source with SRC_IN, so source pixels appear only
 * where that shape has alpha. DegreesToRadians supplies the 30 degree angles used for the hexagon
 * corners.
 */
package com.mivelin.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Utility class handling graphics operations
 */
public class GraphicsUtil {

	/**
	 * Takes the largest centered square. For 400x300 the x start is 200 - 150 = 50, giving the
	 * 300x300 block from x 50 to 350; an odd size difference rounds the start down.
	 */
	public Bitmap cropBitmapToBlock(Bitmap srcBitmap) {
		int width = srcBitmap.getWidth();
		int height = srcBitmap.getHeight();

		Bitmap tempBitmap = null;

		if (width >= height) {
			tempBitmap =
					Bitmap.createBitmap(srcBitmap, width / 2 - height / 2, 0, height, height);
		}
		else {
			tempBitmap =
					Bitmap.createBitmap(srcBitmap, 0, height / 2 - width / 2, width, width);
		}
		return tempBitmap;
	}

	/**
	 * Scales the square crop into an outputSize square, clipped to a circle of radius outputSize /
	 * 2 centered at (outputSize - 1) / 2. For 100 that is center 49.5 and radius 50. The clip must
	 * be set before drawBitmap, or the whole square would be drawn.
	 */
	public Bitmap getCircleBitmap(Bitmap srcBitmap, int outputSize, int outputBorder) {
		Bitmap cropBitmap = cropBitmapToBlock(srcBitmap);

		Bitmap output = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// Mask
		final Path path = new Path();
		final float radius = (float) Math.min(outputSize, outputSize) / 2f;
		path.addCircle((float) (outputSize - 1) / 2, (float) (outputSize - 1) / 2, radius,
				Path.Direction.CCW);
		canvas.clipPath(path);
		// Draw
		final Rect rect = new Rect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight());
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		final Rect finalRect = new Rect(0, 0, outputSize, outputSize);

		canvas.drawBitmap(cropBitmap, rect, finalRect, paint);

		return output;
	}

	/**
	 * Fills the canvas opaque black, fills a pointy-top hexagon inside the centered square, then
	 * draws the source through SRC_IN over output_rect, which extends 10 px above and 12 px below
	 * the hexagon. Because the canvas is already opaque, SRC_IN lets the source through across all
	 * of output_rect.
	 */
	public Bitmap getHexagonBitmapWithBorder(Bitmap srcBitmap, int borderSize) {
		Bitmap output =
				Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		Rect output_rect;

		int matrixSizeW = srcBitmap.getWidth();
		int matrixSizeH = srcBitmap.getHeight();

		int xOffset = 0;
		int yOffset = 0;

		if (matrixSizeH > matrixSizeW) {
			xOffset = 0;
			yOffset = (matrixSizeH - matrixSizeW) / 2;
		}
		else if (matrixSizeW > matrixSizeH) {
			xOffset = (matrixSizeW - matrixSizeH) / 2;
			yOffset = 0;
			// Right edge of the centred square
			matrixSizeW = xOffset + matrixSizeH;
		}
		else {
			xOffset = 0;
			yOffset = 0;
		}
		int topOffset = 10;
		int bottomOffset = 12;

		Path polyPath1 = new Path();

		// For a 300x400 source: yOffset 50, radius 150, y_offset 75 and x_offset 129, so the
		// corners sit at y 50, 125, 275 and 350 around centerX 150.
		int hexagon_radius1 = (int) (0.5 * (matrixSizeW - xOffset));
		int hexagon_center = yOffset + hexagon_radius1;

		int y_offset = (int) (Math.sin(DegreesToRadians(30)) * hexagon_radius1);
		int x_offset = (int) (Math.cos(DegreesToRadians(30)) * hexagon_radius1);

		int lowerCornerY = hexagon_center + y_offset;
		int videoFrameBottom = lowerCornerY + y_offset;

		output_rect =
				new Rect(xOffset, yOffset - topOffset, matrixSizeW, videoFrameBottom + bottomOffset);

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		canvas.drawARGB(255, 0, 0, 0);
		paint.setColor(Color.RED);

		int centerX = (xOffset + matrixSizeW) / 2;

		polyPath1.moveTo(centerX, yOffset);
		polyPath1.lineTo(centerX + x_offset, yOffset + y_offset); // top right corner
		polyPath1.lineTo(centerX + x_offset, lowerCornerY); // bottom right corner
		polyPath1.lineTo(centerX, videoFrameBottom);
		polyPath1.lineTo(centerX - x_offset, lowerCornerY); // bottom left corner
		polyPath1.lineTo(centerX - x_offset, yOffset + y_offset); // top left corner
		polyPath1.close();

		canvas.drawPath(polyPath1, paint);

		paint.setColor(Color.BLUE);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(1);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(srcBitmap, output_rect, new Rect(output_rect), paint);

		return output;
	}

	/**
	 * Masks the centered square of the source to a pointy-top hexagon on a transparent canvas: the
	 * red fill sets alpha only inside the hexagon, and SRC_IN keeps source pixels only there.
	 * original_rect and output_rect are the same object, so the square is copied in place without
	 * scaling.
	 */
	public Bitmap getHexagonBitmap(Bitmap srcBitmap, int borderSize) {
		Bitmap output =
				Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		Rect output_rect;
		Rect original_rect;

		int matrixSizeW = srcBitmap.getWidth();
		int matrixSizeH = srcBitmap.getHeight();

		int xOffset = 0;
		int yOffset = 0;

		if (matrixSizeH > matrixSizeW) {
			xOffset = 0;
			yOffset = (matrixSizeH - matrixSizeW) / 2;

			original_rect =
					new Rect(xOffset, yOffset, matrixSizeW, yOffset + matrixSizeW);
		}
		else if (matrixSizeW > matrixSizeH) {
			xOffset = (matrixSizeW - matrixSizeH) / 2;
			yOffset = 0;
			// Right edge of the centred square
			matrixSizeW = xOffset + matrixSizeH;

			original_rect =
					new Rect(xOffset, yOffset, matrixSizeW, matrixSizeH);
		}
		else {
			xOffset = 0;
			yOffset = 0;

			original_rect = new Rect(xOffset, yOffset, matrixSizeW, matrixSizeH);
		}

		output_rect = original_rect;

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.RED);

		Path polyPath1 = new Path();

		// For a 400x300 source the square spans x 50 to 350. That gives radius 150 and centerX
		// 200, with corners at y 0, 75, 225 and 300, exactly filling the height.
		int hexagon_radius1 = (int) (0.5 * (matrixSizeW - xOffset));

		int y_offset = (int) (Math.sin(DegreesToRadians(30)) * hexagon_radius1);
		int x_offset = (int) (Math.cos(DegreesToRadians(30)) * hexagon_radius1);

		int centerX = (xOffset + matrixSizeW) / 2;

		polyPath1.moveTo(centerX, yOffset);
		polyPath1.lineTo(centerX + x_offset, yOffset + y_offset); // top right corner
		polyPath1.lineTo(centerX + x_offset,
				yOffset + hexagon_radius1 + y_offset); // bottom right corner
		polyPath1.lineTo(centerX,
				yOffset + hexagon_radius1 + y_offset + y_offset);
		polyPath1.lineTo(centerX - x_offset,
				yOffset + hexagon_radius1 + y_offset); // bottom left corner
		polyPath1.lineTo(centerX - x_offset, yOffset + y_offset); // top left corner
		polyPath1.close();

		canvas.drawPath(polyPath1, paint);

		paint.setColor(Color.BLUE);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(4);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(srcBitmap, original_rect, output_rect, paint);

		return output;
	}

	/**
	 * Stretches the whole source to outputWidth by outputHeight, which distorts it if the aspect
	 * ratios differ, and keeps only what falls inside the rounded rectangle. The rectangle must be
	 * drawn first, because SRC_IN uses its alpha as the mask.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap srcBitmap, int roundPixelSize, int outputWidth,
			int outputHeight) {
		Bitmap output =
				Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();

		final Rect original_rect =
				new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
		final Rect output_rect = new Rect(0, 0, outputWidth, outputHeight);
		RectF rectf = new RectF(output_rect);
		final float roundPx = roundPixelSize;
		paint.setAntiAlias(true);
		paint.setDither(true);

		canvas.drawRoundRect(rectf, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(srcBitmap, original_rect, output_rect, paint);

		return output;

	}

	/**
	 * Converts degrees to radians; 30 gives about 0.5236.
	 */
	public static double DegreesToRadians(double degrees) {
		return degrees * Math.PI / 180;

	}
}
