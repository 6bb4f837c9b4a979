/*
 * Loads, downsamples, resizes, encodes and downloads images while keeping memory use bounded. The
 * bitmap decoders first read only the image bounds to choose an integer sample size from the
 * longer side. They then decode at that sample, and on OutOfMemoryError they double it and retry
 * up to a fixed ceiling. getSample feeds getImageBytesOOME, calculateInSampleSize feeds the path,
 * resource and asset loaders, and fetch feeds downloadMyImageAsync.
 */
package com.solvora.util;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.solvora.R;
import com.solvora.SolvoraApplication;
import com.solvora.fragments.SelectPictureFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	public static final int IMAGE_TYPE_POST = 3921;
	public static final int IMAGE_TYPE_DP = 3922;
	
	/**
	 * Options for avatar-style images: RGB_565 uses two bytes per pixel instead of four, results
	 * are cached in memory and on disk, and EXIF orientation is applied. The avatar drawable
	 * stands in while loading, on failure and for an empty URI.
	 */
	public static DisplayImageOptions getDefaultDisplayOptions(){
		return new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.showImageForEmptyUri(R.drawable.avatar)
		.showImageOnLoading(R.drawable.avatar)
		.showImageOnFail(R.drawable.avatar)
		.build();
	}
	
	/**
	 * Same decoding and caching as the default options but with no placeholder drawables, so
	 * nothing is shown until the image arrives.
	 */
	public static DisplayImageOptions getStickerDisplayOptions(){
		return new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.build();
	}
	
	/**
	 * Decodes the file at the sample chosen by getSample and compresses it to JPEG at quality 100.
	 * After an OutOfMemoryError the sample doubles, and the decode repeats only while the failed
	 * sample was below 32, so a start of 1 tries 1, 2, 4, 8, 16, 32 and then stops. Any other
	 * failure, such as a null bitmap, ends the loop, and whatever the stream holds, possibly
	 * nothing, is returned.
	 */
	public static byte[] getImageBytesOOME(String path, boolean isAvatar, int maxSize){
		boolean retry = true;
		int sampleSize;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BitmapFactory.Options options = new BitmapFactory.Options();
		sampleSize = getSample(path, isAvatar, maxSize);
		Logger.i("using sample="+sampleSize);
		while(retry){
			Bitmap bitmap = null;
			try{
				options.inSampleSize=sampleSize;
				bitmap = BitmapFactory.decodeFile(path, options);
				Logger.i("final image width/height:"+bitmap.getWidth()+"/"+bitmap.getHeight());
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				bitmap.recycle();
				retry=false;
			}catch(OutOfMemoryError e){
				// Drops the partial JPEG so the retry does not append to it.
				baos.reset();
				if(bitmap!=null)
					bitmap.recycle();
				System.gc();
				if(sampleSize<32)
					retry=true;
				else
					retry=false;
				sampleSize*=2;
			}catch(Exception e){
				retry=false;
			}
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Picks an integer sample from the longer side over a target: 768 for non-avatars, or maxSize
	 * for avatars, with 200 when maxSize is 0 or -1. A 3000x2000 photo gives 3000/768 = 3, while a
	 * side at or below the target keeps 1. Integer division floors, so the decoded side can stay
	 * above the target (3000/3 = 1000). Any exception leaves 1.
	 */
	private static int getSample(String path, boolean isAvatar, int maxSize){
		int sampleSize = 1;
		try{
			int newMax = maxSize;
			if(isAvatar){
				// fall back to a default size when none is given
				if(newMax==0 || newMax==-1)
					newMax = 200;	
			}
			else{
				newMax = 768;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Fills only outWidth and outHeight; no pixels are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int photoWidth = options.outWidth;
			int photoHeight = options.outHeight;
			Logger.i("Image Width/Height="+photoWidth+"/"+photoHeight);
			
			if (photoWidth >= photoHeight) {
				if (photoWidth > newMax) {
					sampleSize = photoWidth / newMax;
				}
			} 
			else if (photoHeight >= photoWidth) {
				if (photoHeight > newMax) {
					sampleSize = photoHeight / newMax;
				}
			}	
		}catch(Exception e){
			
		}
		return sampleSize;		
	}
	
	public static String getMyImagePath(){
		return FileUtils.getFilesPath()+File.separator+"dp.jpg";
	}
	
	/**
	 * Streams the URL into path on a new thread in 1 KB chunks, creating the file if it is absent.
	 * The listener receives path on that background thread once the copy ends, even when fetch or
	 * the copy threw, because exceptions are only printed.
	 */
	public static void downloadMyImageAsync(final SelectPictureFragment.PictureDialogListner listener, final String url, final String path){
		new Thread(){
			public void run() {
				super.run();
				File saveFile = new File(path);
				try{
					if(!saveFile.exists()){
						saveFile.createNewFile();
					}
					
					InputStream imageStream = fetch(url);       
			        FileOutputStream output = new FileOutputStream(path);
					
				    byte[] buffer = new byte[1024];
				    int numberOfBytesRead = 0;
				    try{
				        while ((numberOfBytesRead = imageStream.read(buffer)) != -1){
			                output.write(buffer, 0, numberOfBytesRead);
			                output.flush();
			            }
				    }finally{
			            output.close();
			            imageStream.close();
				    }
				}catch(Exception e){
					e.printStackTrace();
				}
				if(listener!=null)
					listener.onImageSelected(path);
			};
		}.start();
	}

	/**
	 * Decodes the bytes and scales each axis independently, so the aspect ratio is not kept:
	 * 400x200 to 100x100 scales x by 0.25 and y by 0.5.
	 */
	public static Bitmap getResizedBitmap(byte[] compressedImage, int newWidth, int newHeight){
		Bitmap src = BitmapFactory.decodeByteArray(compressedImage, 0, compressedImage.length);
		int originalWidth = src.getWidth();
		int originalHeight = src.getHeight();
	    Matrix matrix = new Matrix();
	    matrix.postScale(((float) newWidth) / originalWidth, ((float) newHeight) / originalHeight);
	    return Bitmap.createBitmap(src, 0, 0, originalWidth, originalHeight, matrix, false);
	}
	
	/**
	 * Same per-axis scaling as the byte-array overload, applied to an already decoded bitmap.
	 */
	public static Bitmap getResizedBitmap(Bitmap src, int newWidth, int newHeight){
		int originalWidth = src.getWidth();
		int originalHeight = src.getHeight();
	    Matrix matrix = new Matrix();
	    matrix.postScale(((float) newWidth) / originalWidth, ((float) newHeight) / originalHeight);
	    return Bitmap.createBitmap(src, 0, 0, originalWidth, originalHeight, matrix, false);
	}
	
	public static String encodeToBase64(byte[] bytes){
		return Base64.encodeToString(bytes, Base64.DEFAULT); 
	}
	
	public static byte[] decodeFromBase64(String base64){
		return Base64.decode(base64, Base64.DEFAULT);
	}
	
	/**
	 * Runs a blocking request on the calling thread with a new OkHttpClient and returns the body
	 * stream, which the caller must close.
	 */
	private static InputStream fetch(String urlString) throws IOException 
	{
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
	      .url(urlString)
	      .build();
		
		Response response = client.newCall(request).execute();
		return response.body().byteStream();
	}
	
	/**
	 * Builds a MICRO_KIND thumbnail from the video file at path.
	 */
	public static Bitmap getVideoThumbnail(String path){
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = 1;
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
	}
	
	public static Bitmap geImageBitmapHandlingOOME(String path, int reqWidth, int reqHeight, float scale){
		boolean retry=true;
		Bitmap bitmap = null;
		int sample = 1;
		if(path!=null && path.length()!=0){
			if(path.startsWith("file://")){
				path = path.substring("file://".length());
				Logger.i("OOME PATH:: "+path);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(scale<=0){
				//get image width and height
				options.inJustDecodeBounds = true;
				options.inSampleSize=1;
				// With inJustDecodeBounds set, this returns null and only fills the size fields.
				bitmap = BitmapFactory.decodeFile(path, options);
				// Cleared so the loop decodes pixels, reusing the same options with the bounds
				// already filled.
				options.inJustDecodeBounds = false;
				sample = calculateInSampleSize(options, reqWidth, reqHeight);
			}
			else{
				sample = Math.round(scale);
			}

			while(retry){
				try{
					Logger.i("using sample:"+sample);
					options.inSampleSize=sample;
					bitmap = BitmapFactory.decodeFile(path, options);
					retry=false;
				}catch(OutOfMemoryError e){
					System.gc();
					if(sample<16)
						retry=true;
					else
						retry=false;
					sample*=2;
				}catch(Exception e){
						
				}
			}
		}
			
		return bitmap;		
	}
	
	public static Bitmap getImageBitmapHandlingOOME(String path, int resId, int reqWidth, int reqHeight){
		boolean retry=true;
		Bitmap bitmap = null;
		int sample = 1;
		boolean fromSdCard=true;
		
		if((path==null || path.length()==0) && resId<=0)
			return null;
		else
			fromSdCard = path!=null;
			
	
		BitmapFactory.Options options = new BitmapFactory.Options();

		//get image width and height
		options.inJustDecodeBounds = true;
		if(fromSdCard)
			BitmapFactory.decodeFile(path, options);
		else
			BitmapFactory.decodeResource(SolvoraApplication.context.getResources(), resId, options);
		
		options.inJustDecodeBounds = false;
		sample = calculateInSampleSize(options, reqWidth, reqHeight);
		

		while(retry){
			try{
				Logger.i("using sample:"+sample);
				options.inSampleSize=sample;
				if(fromSdCard)
					bitmap = BitmapFactory.decodeFile(path, options);
				else
					bitmap = BitmapFactory.decodeResource(SolvoraApplication.context.getResources(), resId, options);
				retry=false;
			}catch(OutOfMemoryError e){
				System.gc();
				if(sample<16)
					retry=true;
				else
					retry=false;
				sample*=2;
			}catch(Exception e){
					
			}
		}
		return bitmap;		
	}
	
	/**
	 * Divides the longer raw side by the matching requested side, flooring: a 1000x3000 image with
	 * reqHeight 800 gives 3000/800 = 3. Square images use height and reqHeight. A side within its
	 * request, or -1 for either request, keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    if(reqWidth==-1 || reqHeight==-1)
	    	return inSampleSize;
	    
	    if (height > width) {
	        if (height > reqHeight) {
	            inSampleSize = height / reqHeight;
	        }
	    } 
	    else if (width > height) {
	        if (width > reqWidth) {
	            inSampleSize = width / reqWidth;
	        }
	    }
	    else {
	    	 if ((height > reqHeight) && (height > reqHeight)) {
	    		 inSampleSize = height / reqHeight;
	         }
	    }
	    return inSampleSize;
	}
	
	/**
	 * Same flow as geImageBitmapHandlingOOME but reads the named asset. Each decode opens a fresh
	 * asset stream because the bounds pass consumes the first one.
	 */
	public static Bitmap getAssetImageBitmapHandlingOOME(String fileName, int reqWidth, int reqHeight, float scale) {
		boolean retry=true;
		Bitmap bitmap = null;
		int sample = 1;
		if(fileName!=null && fileName.length()!=0){
			BitmapFactory.Options options = new BitmapFactory.Options();
			if(scale<=0){
				//get image width and height
				InputStream is = getStreamFromAssets(fileName);
				options.inJustDecodeBounds = true;
				options.inSampleSize=1;
				bitmap = BitmapFactory.decodeStream(is, null, options);
				options.inJustDecodeBounds = false;
				try{
					is.close();
				}catch(Exception e){e.printStackTrace();}
				sample = calculateInSampleSize(options, reqWidth, reqHeight);
			}
			else{
				sample = Math.round(scale);
			}

			while(retry){
				try{
					Logger.i("using sample:"+sample);
					options.inSampleSize=sample;
					InputStream is = getStreamFromAssets(fileName);
					bitmap = BitmapFactory.decodeStream(is, null, options);
					try{
						is.close();
					}catch(Exception e){}
					retry=false;
				}catch(OutOfMemoryError e){
					System.gc();
					if(sample<16)
						retry=true;
					else
						retry=false;
					sample*=2;
				}catch(Exception e){
						
				}
			}
		}
			
		return bitmap;		
	}
	
	/**
	 * Returns null when the asset cannot be opened, after printing the exception.
	 */
	private static InputStream getStreamFromAssets(String fileName){
		InputStream is = null;
		AssetManager assets = SolvoraApplication.context.getAssets();
		try {
			is = assets.open(fileName);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}
}
