package com.ralnoro.mkt.mobile.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageHandler {

	private static final String logTag = ImageHandler.class.getSimpleName();
  
	/**
	 * Returns the largest power of two that keeps both sampled dimensions at or above the request.
	 * Example: a 4000x3000 image with a 1000x750 request goes 1 -> 2 -> 4, which decodes to
	 * 1000x750. Needs outWidth and outHeight from a bounds-only decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
	
		if (height > reqHeight || width > reqWidth) {
	
			// Calculate largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((height / 2) / inSampleSize >= reqHeight && (width / 2) / inSampleSize >= reqWidth) {
				inSampleSize *= 2;
			}
		}
	
		return inSampleSize;
	}
	

	
	/**
	 * Loads an image file, downsampled to roughly the requested size.
	 * If loading fails, null is returned. The caller should deal gracefully with that possibility.
	 * 
	 * @param filename Path of the image file.
	 * @param reqWidth Requested width in density independent pixels.
	 * @param reqHeight Requested height in density independent pixels.
	 * @return The decoded bitmap, or null.
	 */
	public static Bitmap loadAndScaleImage(Context context, String filename,
			int reqWidth, int reqHeight) {
		Bitmap result = null;
		
		if (filename == null) {
			SLog.e(logTag, "Null filename." );
			return null;
		}
		try {
			// Converts the dp request to pixels and truncates: 100dp at density 1.5 gives 150px.
			float density = context.getResources().getDisplayMetrics().density;
			int targetWidth = (int) (reqWidth * density);
			int targetHeight = (int) (reqHeight * density);

			SLog.d(logTag,
					"Device density is %f, target size %d x %d", density,
					targetWidth, targetHeight);

			// Get the dimensions of the bitmap
			File f = new File(filename);

			// Calculate inSampleSize
			// First decode with inJustDecodeBounds=true to check dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This pass only fills outWidth and outHeight. It allocates no pixels and returns
			// null.
			options.inJustDecodeBounds = true;			
			// Each pass reads the file afresh; decodeFile opens and closes its own stream.
			BitmapFactory.decodeFile(f.getPath(), options);
			SLog.d(logTag, "Image is %d x %d", options.outWidth, options.outHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;			
			// inJustDecodeBounds must be false here, or the second decode would again return no
			// bitmap.
			options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
			SLog.d(logTag, "Sampling at %d", options.inSampleSize);
			
			Bitmap bitmap = BitmapFactory.decodeFile(f.getPath(), options);
			if (bitmap != null) {
				result = bitmap;
			}
			else {
				SLog.e(logTag, "Unable to decode graphic file: "+filename);
			}
			
		} catch (Exception e) {
			// A missing file or any decode failure ends in a null result, never an exception.
			SLog.e(e, logTag, "Error reading image file: "+e.getMessage());
		}
		return result;
	}

	/**
	 * This method scales a count of density independent pixels by the display density.
	 * 
	 * @param context The context whose display metrics are used for the conversion.
	 * @param pixels The incoming count of unconverted pixels.
	 * @return The pixel count after conversion.
	 */
	public static int pixelsToDip(Context context, int pixels)
    {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);        
    }	
	
	
	
}
