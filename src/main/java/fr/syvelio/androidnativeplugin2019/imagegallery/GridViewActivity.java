/*
 * Grid of the images of a folder. The game opens it through OpenGallery, and onCreate reads the
 * two folder extras back. onCreate sizes square columns that fill the screen width exactly,
 * together with the padding and spacing. It then hands the adapter both path lists along with the
 * folder's kind.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.GridView;

import com.unity3d.player.UnityPlayer;

import fr.syvelio.androidnativeplugin2019.imagegallery.adapter.GridViewImageAdapter;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.AppConstant;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.util.ArrayList;

/**
 * The gallery's start: a grid of the images of a folder (APK asset, OBB asset or file path) and,
 * when its thumbnails folder of the same kind holds as many, of their thumbnails.
 */
public class GridViewActivity extends Activity {

	/**
	 * Needs UnityPlayer.currentActivity to be set; thumbnailsDirPath may be null and imagesDirPath
	 * may not, because onCreate passes it to the path checks.
	 */
	public static void OpenGallery(String imagesDirPath, String thumbnailsDirPath) {
		Activity unityActivity = UnityPlayer.currentActivity;
		Intent intent = new Intent(unityActivity, GridViewActivity.class);
		intent.putExtra("imagesDirPath", imagesDirPath);
		intent.putExtra("thumbnailsDirPath", thumbnailsDirPath);
		unityActivity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String dirPath = getIntent().getStringExtra("imagesDirPath");
		String thumbnailsDirPath = getIntent().getStringExtra("thumbnailsDirPath");
		Utils utils = new Utils(this);
		// A null thumbnails folder gives an empty list and not a listing.
		ArrayList<String> thumbnails = thumbnailsDirPath == null ? new ArrayList<String>()
				: utils.getFilePaths(thumbnailsDirPath);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// GRID_PADDING is in dp; it is converted to pixels for this screen.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppConstant.GRID_PADDING, metrics);
		// The width holds NUM_OF_COLUMNS + 1 paddings: both edges plus the gaps between columns.
		// For example, 3 columns, 10 px padding and 1080 px width give (1080 - 40) / 3 = 346 px.
		int columnWidth = (metrics.widthPixels - (AppConstant.NUM_OF_COLUMNS + 1) * padding) / AppConstant.NUM_OF_COLUMNS;

		GridView gridView = new GridView(this);
		gridView.setNumColumns(AppConstant.NUM_OF_COLUMNS);
		gridView.setColumnWidth(columnWidth);
		// NO_STRETCH keeps the computed width, so the columns, padding and spacing add up as
		// computed above.
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setPadding(padding, padding, padding, padding);
		gridView.setHorizontalSpacing(padding);
		gridView.setVerticalSpacing(padding);
		// Cells are columnWidth by columnWidth, i.e. square.
		gridView.setAdapter(new GridViewImageAdapter(this, utils.getFilePaths(dirPath), thumbnails,
				columnWidth, columnWidth, dirPath, utils.isAssetPath(dirPath), utils.isObbPath(dirPath)));
		setContentView(gridView);
	}
}
