/*
 * Fills a grid with image cells, decoding each cell's bitmap on a background AsyncTask and opening
 * FullImageActivity when a cell is tapped. The constructor sorts both the full-image and thumbnail
 * lists in place into the same string order. getView reuses cells through a ViewHolder stored in
 * the view tag, shows a placeholder and an indeterminate progress bar, and starts a
 * DownloadAsyncTask on the holder. The task picks a thumbnail or the full image, opens it through
 * getStream (asset, OBB or file), and onPostExecute shows the result or the placeholder. The
 * listener sends the holder's current position and the asset directory path to the full-screen
 * activity.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GridViewImageAdapter extends ArrayAdapter<String> {
	private static final String TAG = "ImageGallery";
	private Activity _activity;
	private ArrayList<String> _filePaths = new ArrayList<String>();
	private ArrayList<String> _thumbFilePaths = new ArrayList<String>();
	/**
	 * This value is used as both decode bounds for full images that do not come from an OBB.
	 */
	private int imageWidth;
	private int columnWidth;
	private String _assetDirectoryPath;
	private Utils utils;
	private boolean _isFromAsset;
	private boolean _isFromObb;
	private int defaultImageResource;

	public GridViewImageAdapter(Activity activity, ArrayList<String> filePaths, ArrayList<String> thumbFilePaths,
			int imageWidth, int columnWidth, String assetDirectoryPath, boolean isFromAsset, boolean isFromObb) {
		// ArrayAdapter gets resource id 0 because getView inflates the cell layout itself.
		super(activity, 0, filePaths);
		this._activity = activity;
		this._filePaths = filePaths;
		this._thumbFilePaths = thumbFilePaths;
		this.imageWidth = imageWidth;
		this.columnWidth = columnWidth;
		this._assetDirectoryPath = assetDirectoryPath;
		this._isFromAsset = isFromAsset;
		this._isFromObb = isFromObb;
		utils = new Utils(_activity);
		Collections.sort(_filePaths, new Comparator<String>() {
			@Override
			public int compare(String image1, String image2) {
				return image1.compareTo(image2);
			}
		});

		// Thumbnails are looked up by the same index as their full image, so this sort must put
		// both lists in corresponding order.
		Collections.sort(_thumbFilePaths, new Comparator<String>() {
			@Override
			public int compare(String image1, String image2) {
				return image1.compareTo(image2);
			}
		});

		defaultImageResource = R.drawable.androidnativeplugin_tailoralogo_256;
	}

	@Override
	public int getCount() {
		return this._filePaths.size();
	}

	@Override
	public String getItem(int position) {
		return this._filePaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the position in the sorted list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.v(TAG, "getView : " + position);

		ViewHolder viewHolder;
		if (convertView == null) {
			Log.v(TAG, "newView : " + position);
			//inflating the grid view item layout
			viewHolder = new ViewHolder();
			convertView = _activity.getLayoutInflater().inflate(R.layout.androidnativeplugin_gallery_griditemlayout,
					null);
			viewHolder.imageView = convertView.findViewById(R.id.imageView);
			viewHolder.progressBar = convertView.findViewById(R.id.progressBar);
			// on passe en paramètre le chemin du répertoire d'assets
			viewHolder.imageView.setOnClickListener( new OnImageClickListener(viewHolder, _assetDirectoryPath) );
			// This is decided once per new cell. With 12 images and 12 thumbnails every cell uses
			// thumbnails; with 12 and 11, each cell decodes the full image.
			viewHolder.hasThumbnail = _thumbFilePaths.size() == _filePaths.size();
			// store the holder with the view.
			convertView.setTag(viewHolder);
		} else {
			Log.v(TAG, "convertView : " + position);
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.position = position;
		// Resetting to the placeholder keeps a recycled cell from showing its previous image while
		// the new one loads.
		viewHolder.imageView.setImageResource(defaultImageResource);
		
		viewHolder.progressBar.setVisibility(View.VISIBLE);
		viewHolder.progressBar.setIndeterminate(true);
		// By default, AsyncTask.execute runs tasks one after another on a single background
		// thread.
		new DownloadAsyncTask().execute(viewHolder);
		return convertView;
	}

	class OnImageClickListener implements View.OnClickListener {
		//Same as view Holder 
		ViewHolder _vHolder;
		// chemin du répertoire d'assets
		String _assetDirPath; 
		// constructor
		public OnImageClickListener(ViewHolder vHolder, String assetDirPath) {
			this._vHolder = vHolder;
			this._assetDirPath = assetDirPath;
		}

		@Override
		public void onClick(View v) {
			// on transmet la position de l'image
			Intent i = new Intent(_activity, FullImageActivity.class);
			i.putExtra("position", _vHolder.position);
			i.putExtra("assetDirPath", _assetDirPath);
			Log.v(TAG, "OnClick on position : " + _vHolder.position);
			_activity.startActivity(i);
		}
	}

	/**
	 * Uses the same source order as the full-screen adapter: asset first, then OBB, then
	 * filesystem path. Any failure is printed and returns null.
	 */
	public InputStream getStream(String filePath) {
		InputStream is = null;
		if (_isFromAsset) {
			try {
				is = _activity.getAssets().open(filePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (_isFromObb) {
			try {
				is = utils.GetObbStream(filePath);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		} else {
			try {
				is = new FileInputStream(filePath);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return is;
	}


	
	/**
	 * A holder is shared between the UI thread and its task: the task writes bitmap in the
	 * background, and onPostExecute reads it on the UI thread.
	 */
	private static class ViewHolder {
		boolean hasThumbnail;
		ProgressBar progressBar;
		ImageView imageView;
		Bitmap bitmap;
		int position;
	}

private class DownloadAsyncTask extends AsyncTask<ViewHolder, Void, ViewHolder> {
	
		@Override
		protected ViewHolder doInBackground(ViewHolder... viewHolders) {
			// Only the first holder is processed, because getView passes exactly one.
			ViewHolder viewHolder = viewHolders[0];
			// decode image and scale it to reduce memory consumption
			//lecture de l'image dans le stream
			if(viewHolder.hasThumbnail)
			{
				// Thumbnails decode with the argument 1 and OBB full images with 4, while other
				// full images use imageWidth for both bounds.
				viewHolder.bitmap = Utils.decodeStream(getStream(_thumbFilePaths.get(viewHolder.position)), 1);
			}
			else
			{
				InputStream is = getStream(_filePaths.get(viewHolder.position));
				// si OBB
				if(_isFromObb){
					viewHolder.bitmap = Utils.decodeStream(is, 4);
				}
				else
					viewHolder.bitmap = Utils.decodeStream(is,imageWidth, imageWidth);
			}
			return viewHolder;
		}

		@Override
		protected void onPostExecute(ViewHolder viewHolder) {
			if (viewHolder.bitmap != null) {
				viewHolder.imageView.setImageBitmap(viewHolder.bitmap);
			} else {
				// A null bitmap falls back to the same placeholder getView set.
				viewHolder.imageView.setImageResource(defaultImageResource);
			}
			// INVISIBLE hides the bar but keeps its layout space, so the cell does not reflow.
			viewHolder.progressBar.setVisibility(View.INVISIBLE);
		}
	}

}
