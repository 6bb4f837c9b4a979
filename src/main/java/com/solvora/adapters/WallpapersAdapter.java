package com.solvora.adapters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvora.R;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.PreferenceUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpapersAdapter extends BaseAdapter {
	private static class WalpaperHolder
	{
		ImageView image;
		ImageView frame;
		ImageView selectedMark;
	}
	
	Context context;

	String[] wallpaperPaths;
	/**
	 * Index into wallpaperPaths. It stays 0, the default image, unless the stored preference
	 * matches a listed file.
	 */
	int selectedIndex = 0;
	public ExecutorService executorService = null;
	int thumbSize = 0;
	
	ImageView currentThumb = null;
	
	public static final String WALLPAPERS_FOLDER = "wallpapers";
	
	public WallpapersAdapter(Context context, ImageView currThumb) {
		super();
		this.context = context;
		executorService = Executors.newFixedThreadPool(5);
		
		currentThumb = currThumb;
		
		String prefSelectedImage = PreferenceUtils.getFromPrefs("pref_selected_wallpaper", "");
		
		//init wallpapers list
		try {
			String[] paths = context.getAssets().list(WALLPAPERS_FOLDER);
			wallpaperPaths = new String[paths.length];
			// Slot 0 always holds the default_en.png entry, whatever the listing puts first. The
			// match loop below starts at 1, so the first listed name never sets selectedIndex.
			wallpaperPaths[0] = WALLPAPERS_FOLDER + "/" + "default_en.png";
			for (int i = 1; i < paths.length; i++) {
				String currWallpaper = paths[i];
				wallpaperPaths[i] = WALLPAPERS_FOLDER + "/" + paths[i];
				
				// The preference value is compared, ignoring case, with the bare listed name, not
				// with the prefixed path.
				if(prefSelectedImage.equalsIgnoreCase(currWallpaper))
					selectedIndex = i;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Calculate optimum thumb width
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int grideMargins = (int) Methods.dipToPixels(90.0F);
		int width = metrics.widthPixels - grideMargins;
		// For example, if the screen is 1080 pixels wide and the margin converts to 270, then
		// (1080 - 270) / 3 gives 270-pixel thumbnails.
		thumbSize = width/3;
		
		setCurrentWallpaperThumb(currentThumb, wallpaperPaths[selectedIndex]);
	}

	@Override
	public int getCount() {
		return wallpaperPaths.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WalpaperHolder holder = null;
		if(convertView==null){
			holder = new WalpaperHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.view_wallpaper, null);
			holder.selectedMark = (ImageView) convertView.findViewById(R.id.idivWallpaperSelected);
			holder.image = (ImageView) convertView.findViewById(R.id.idivWallpaper);
			holder.frame = (ImageView) convertView.findViewById(R.id.idivWallpaperFrame);
			convertView.setTag(holder);
		} else {
			holder = (WalpaperHolder) convertView.getTag();	
		}
		
		//Visibility of selected mark
		if(selectedIndex == position)
			holder.selectedMark.setVisibility(View.VISIBLE);
		else
			holder.selectedMark.setVisibility(View.GONE);
		
		// Image and frame get the same square size so the frame lines up with the thumbnail.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbSize, thumbSize);
		holder.image.setLayoutParams(params);
		holder.frame.setLayoutParams(params);
		
		//Set the wallpaper
		setWallpaperThumb(holder.image, wallpaperPaths[position]);
		
		return convertView;
	}
	
	private void setWallpaperThumb(ImageView imgView, String path)
	{
		String uri = "assets://" + path;
		Logger.i("Set Wallpaper Thumb:: "+uri);
		
		ImageLoader.getInstance().displayImage(uri, imgView);
	}

	private void setCurrentWallpaperThumb(ImageView imgView, String path)
	{
		String uri = "assets://" + path;
		
		Logger.i("Set Current Wallpaper:: "+uri);
		
		ImageLoader.getInstance().displayImage(uri, imgView);
	}
	
	public void setSelected(int index)
	{
		selectedIndex = index;
		// Only the separate current thumbnail is updated here. Grid rows set their mark in
		// getView, so the mark moves only once those rows are redrawn.
		setWallpaperThumb(currentThumb, wallpaperPaths[selectedIndex]);
	}
	
	public String getSelectedName() 
	{
		String selected = "";
		if(selectedIndex<wallpaperPaths.length)
			selected = wallpaperPaths[selectedIndex];
		
		// Drops everything up to the first slash, so "wallpapers/default_en.png" becomes
		// "default_en.png". An out-of-range index leaves selected as "", and "" is returned.
		return selected.substring(selected.indexOf("/")+1);
	}
}
