/*
 * Stand-in for the CircularBitmapDisplayer of universal-image-loader, which the served 1.8.5 jar
 * lacks. A stand-in written from the app's callers (ImageLoader display options for round
 * avatars), not the original code.
 */
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

/**
 * Crops the loaded bitmap to the largest centred circle, shows it on the view and returns it.
 * The corners outside the circle are transparent.
 */
public class CircularBitmapDisplayer implements BitmapDisplayer {

	public CircularBitmapDisplayer() {
	}

	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		// The shader is shifted so that the centre of the source lands on the centre of the
		// square output.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		Canvas canvas = new Canvas(circle);
		float radius = size / 2f;
		canvas.drawCircle(radius, radius, radius, paint);

		imageView.setImageBitmap(circle);
		return circle;
	}
}
