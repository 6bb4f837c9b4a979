package github.ankushsachdeva.emojicon.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class ImageUtils
{
	private static Bitmap getScaledBitmap(Bitmap bitmap, float percentOfActualSize) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Percent becomes a ratio, and the casts truncate: 50 on a 200x101 bitmap gives 100x50.
		final float factor = percentOfActualSize / 100.0f;
		return Bitmap.createScaledBitmap(bitmap, (int) (width * factor), (int) (height * factor), true);
	}


	/**
	 * Decodes and scales the image, doubling the sample size after each
	 * OutOfMemoryError until a sample size of 16 has been tried.
	 */
	public static Bitmap getImageBitmapHandlingOOME(InputStream fileInputStream, float percentOfActualSize) {
		boolean ranOutOfMem = true;
		BitmapFactory.Options options = new BitmapFactory.Options();

		int factor = 1;
		Bitmap result = null;
		while (ranOutOfMem) {
			try {
				options.inSampleSize = factor;
				// The first attempt marks the start of the stream, and a retry goes back to it,
				// since the failed decode has read part of the stream.
				if (factor == 1)
					fileInputStream.mark(Integer.MAX_VALUE);
				else
					fileInputStream.reset();
				result = ImageUtils.getScaledBitmap(BitmapFactory.decodeStream(fileInputStream, null, options), percentOfActualSize);
				ranOutOfMem = false;
			}
			catch (Exception e) {
				ranOutOfMem = false;
			}
			catch (OutOfMemoryError e) {
				System.gc();
				// Sample sizes 1, 2, 4, 8 and 16 are tried; an OutOfMemoryError at 16 returns
				// null.
				if (factor >= 16) {
					ranOutOfMem = false;
				}
				factor <<= 1;
			}
		}
		return result;
	}


	public static Bitmap getImageBitmapHandlingOOME(String filePath, float percentOfActualSize) {
		boolean ranOutOfMem = true;
		BitmapFactory.Options options = new BitmapFactory.Options();

		int factor = 1;
		Bitmap result = null;
		while (ranOutOfMem) {
			try {
				options.inSampleSize = factor;
				result = ImageUtils.getScaledBitmap(BitmapFactory.decodeFile(filePath, options), percentOfActualSize);
				ranOutOfMem = false;
			}
			catch (Exception e) {
				// Any exception ends the loop with result still null, including the one thrown
				// when decoding yields null and getWidth is called on it.
				ranOutOfMem = false;
			}
			catch (OutOfMemoryError e) {
				System.gc();
				if (factor >= 16) {
					ranOutOfMem = false;
				}
				factor <<= 1;
			}
		}
		return result;
	}
}
