/*
 * Pages a list of image paths into a ViewPager, with one full-screen TouchImageView per page. The
 * constructor sorts the given list in place, so page n shows the nth path in that order, and the
 * caller's list is reordered too. instantiateItem inflates a page, decodes its bitmap from one of
 * three sources chosen by the two flags, adds the page to the container and returns it;
 * destroyItem recycles that bitmap and removes the page. A tap on any page calls toogleInfo on
 * fiInstance, so that field must be assigned before the first tap.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.TouchImageView;
import fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FullScreenImageAdapter extends PagerAdapter {
	private static final String TAG = "ImageGallery";
	private Utils utils;
	private Activity _activity;
	private ArrayList<String> _imagePaths;
	private LayoutInflater inflater;
	/**
	 * When true, paths are asset names and _isFromObb is not consulted; when both flags are false,
	 * paths are filesystem paths.
	 */
	private boolean _isFromAsset;
	private boolean _isFromObb;
	/**
	 * The page click listener calls toogleInfo on this field.
	 */
	public FullImageActivity fiInstance ;

	public FullScreenImageAdapter(Activity activity, ArrayList<String> imagePaths, boolean isFromAsset, boolean isFromObb) {
		this._activity = activity;
		this._imagePaths = imagePaths;
		this._isFromAsset = isFromAsset;
		this._isFromObb = isFromObb;
		utils = new Utils(_activity);
		Log.v(TAG, "FullScreenImageAdapter constructeur");
		// String.compareTo is case-sensitive, so "B.jpg" sorts before "a.jpg" ('B' is 66, 'a' is
		// 97), and page positions follow this order.
		Collections.sort(_imagePaths, new Comparator<String>() {
			@Override
			public int compare(String image1, String image2) {
				return image1.compareTo(image2);
			}
		});
		
	}

	@Override
	public int getCount() {
		return this._imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object is whatever instantiateItem returned.
		return view == object;
	}

	// position of the last instantiated item
	int position;
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Each page creation overwrites this, and ViewPager also creates neighbouring pages ahead
		// of time, so the field holds the most recently built page, not necessarily the one on
		// screen.
		this.position = position;
		Log.v(TAG, "FullScreenImageAdapter instanciate item "+position);
		
		inflater = (LayoutInflater) _activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.androidnativeplugin_gallery_fullscreenimagelayout, container,
				false);
		final TouchImageView imgDisplay = viewLayout.findViewById(R.id.imgDisplay);
		Bitmap bitmap = null;
		Log.v(TAG, "FullScreenImageAdapter getting stream item");
		InputStream is = null;
		// Asset loading wins when both flags are true.
		if(_isFromAsset){
			Log.v(TAG, "FullScreenImageAdapter from asset");
			try {
				is = _activity.getAssets().open(_imagePaths.get(position));
				Log.v(TAG, "FullScreenImageAdapter decoding stream item");
				// An IOException is only printed and leaves bitmap null, so the page shows an
				// empty image.
				bitmap = Utils.decodeStream(is,1024, 1024);
				 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if (!_isFromObb ){
			Log.v(TAG, "FullScreenImageAdapter not from asset");
			String path = _imagePaths.get(position);
			Log.v(TAG, "FullScreenImageAdapter decoding file item");
			bitmap = Utils.decodeBitmapFile(path, 1024, 1024);
		}
		else {
			Log.v(TAG, "FullScreenImageAdapter from asset OBB");
			try {
				is = utils.GetObbStream(_imagePaths.get(position));
				Log.v(TAG, "FullScreenImageAdapter decoding stream item (obb)");
				// This call passes the single argument 1 rather than the 1024 by 1024 bounds used
				// by the other two sources, and it catches any Throwable.
				bitmap = Utils.decodeStream(is, 1);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
			
			
			// permet l'affichage/masquage des infos avec un clic
			imgDisplay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					 // The log shows the adapter's last instantiated position, not the tapped
					 // page's own position.
					 Log.v(TAG, "Toogle from adapter"+FullScreenImageAdapter.this.position);
					 fiInstance.toogleInfo();
				}
			});
		
		imgDisplay.setImageBitmap(bitmap);
		Log.v(TAG, "FullScreenImageAdapter add layout");
		container.addView(viewLayout);

		// Returning the layout itself lets isViewFromObject match the page by identity.
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.v(TAG, "FullScreenImageAdapter destroyItem "+position);
		// The destroyed page, as instantiateItem returned it.
		View viewLayout = (View) object;
		final TouchImageView imgDisplay = viewLayout.findViewById(R.id.imgDisplay);
		BitmapDrawable bitmapDrawable = (BitmapDrawable) imgDisplay.getDrawable();
		// The drawable is null when decoding failed. After recycle the bitmap's pixels are freed,
		// so the page must not be drawn again, which is why the view is removed next.
		if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null) {
		    Log.v(TAG, "FullScreenImageAdapter getBitmap().recycle() "+position);
		    bitmapDrawable.getBitmap().recycle();
		}
		container.removeView(viewLayout);

	}
}
