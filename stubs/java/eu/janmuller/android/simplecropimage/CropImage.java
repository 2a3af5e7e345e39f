/*
 * Stand-in for simple-crop-image (eu.janmuller.android.simplecropimage.CropImage): the crop
 * screen the app starts for a result. A stand-in written from the app's callers, not the
 * original code. It shows no UI: onCreate crops at once.
 *
 * Extras: "image-path" is the output file, and also the input when "src_image_path" (a picture
 * chosen in the album) is absent; "aspectX" and "aspectY" give the ratio of the crop. The
 * largest centred region of that ratio is cut from the input and written to image-path as a
 * JPEG, and the result is RESULT_OK. Without a ratio the whole picture is kept. "scale" is
 * accepted, but as no output size is asked for, the crop keeps the input's resolution. An input
 * that cannot be decoded, or an output that cannot be written, gives RESULT_CANCELED.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String SRC_IMAGE_PATH = "src_image_path";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	private static final int JPEG_QUALITY = 90;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String outputPath = getIntent().getStringExtra(IMAGE_PATH);
		String inputPath = getIntent().getStringExtra(SRC_IMAGE_PATH);
		if (inputPath == null) {
			inputPath = outputPath;
		}
		int aspectX = getIntent().getIntExtra(ASPECT_X, 0);
		int aspectY = getIntent().getIntExtra(ASPECT_Y, 0);

		Bitmap source = BitmapFactory.decodeFile(inputPath);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// The region is always centred here; the library lets the user move and resize it before
		// saving.
		Bitmap cropped = cropCentre(source, aspectX, aspectY);
		try (FileOutputStream out = new FileOutputStream(outputPath)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			setResult(RESULT_OK);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/** The largest region of ratio aspectX:aspectY centred in the source. */
	private static Bitmap cropCentre(Bitmap source, int aspectX, int aspectY) {
		int width = source.getWidth();
		int height = source.getHeight();
		if (aspectX <= 0 || aspectY <= 0) {
			return source;
		}
		int cropWidth = width;
		int cropHeight = (int) ((long) width * aspectY / aspectX);
		if (cropHeight > height) {
			cropHeight = height;
			cropWidth = (int) ((long) height * aspectX / aspectY);
		}
		return Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
				cropWidth, cropHeight);
	}
}
