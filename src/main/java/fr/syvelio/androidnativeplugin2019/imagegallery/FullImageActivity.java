/*
 * Full-screen pager over the image folder that the grid passes in the "assetDirPath" extra, opened
 * at the "position" extra. The same sorted path list feeds the adapter and the name line, which
 * toogleInfo fills from the current page and hides on the next call.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import fr.syvelio.androidnativeplugin2019.imagegallery.adapter.FullScreenImageAdapter;
import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the images of the folder that the grid sends, full screen, from the tapped one on; a tap
 * on the image shows or hides a line naming it.
 */
public class FullImageActivity extends Activity {
	private ArrayList<String> imagePaths;
	private ViewPager viewPager;
	private TextView info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String assetDirPath = intent.getStringExtra("assetDirPath");
		Utils utils = new Utils(this);
		// Gives the image paths in folder order; the adapter sorts this same list, so the indices
		// match the grid's.
		imagePaths = utils.getFilePaths(assetDirPath);
		// The adapter sorts imagePaths in place, so page i is imagePaths.get(i).
		FullScreenImageAdapter adapter = new FullScreenImageAdapter(this, imagePaths,
				utils.isAssetPath(assetDirPath), utils.isObbPath(assetDirPath));
		adapter.fiInstance = this;

		viewPager = new ViewPager(this);
		viewPager.setAdapter(adapter);
		// Must follow setAdapter, because ViewPager ignores setCurrentItem while it has no
		// adapter; a missing extra opens page 0.
		viewPager.setCurrentItem(intent.getIntExtra("position", 0));
		info = new TextView(this);
		info.setTextColor(Color.WHITE);
		info.setBackgroundColor(0xAA000000);
		// Hidden until the first toogleInfo call.
		info.setVisibility(View.GONE);

		FrameLayout root = new FrameLayout(this);
		root.addView(viewPager);
		// Full width, only as tall as its text, and laid over the bottom of the pager.
		root.addView(info, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);
	}

	/**
	 * Reads the current page only when showing the line, so a swipe while it is visible leaves the
	 * old name in place.
	 */
	public void toogleInfo() {
		if (info.getVisibility() == View.VISIBLE) {
			info.setVisibility(View.GONE);
			return;
		}
		info.setText(new File(imagePaths.get(viewPager.getCurrentItem())).getName());
		info.setVisibility(View.VISIBLE);
	}
}
