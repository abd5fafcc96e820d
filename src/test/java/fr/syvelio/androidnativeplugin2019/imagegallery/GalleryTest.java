/*
 * Robolectric tests of the image gallery. Each test opens it the way the game does, builds the
 * grid from the recorded intent and then reads the cells, the full-screen pager or a lone
 * TouchImageView. The folder gets two decodable PNGs, one undecodable .jpg and one file without an
 * image extension, so the tests cover sorting, extension filtering and the fallback logo. The
 * pinch test sends multi-touch events by hand and checks the image matrix's x scale.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.unity3d.player.UnityPlayerNativeActivity;

import fr.syvelio.androidnativeplugin2019.R;
import fr.syvelio.androidnativeplugin2019.TouchImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
	private UnityPlayerNativeActivity unity;
	private File folder;

	@Before
	public void setUp() throws Exception {
		// Makes every AsyncTask run at once, so that idling the main looper is enough for the
		// cells to be filled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		folder = new File(unity.getFilesDir(), "pictures");
		folder.mkdirs();
		// Listed in another order than sorted; widths tell the images apart.
		Files.write(new File(folder, "c.png").toPath(), UtilsTest.png(60, 30));
		Files.write(new File(folder, "a.png").toPath(), UtilsTest.png(40, 30));
		// Has an image extension but no image data.
		Files.write(new File(folder, "b.jpg").toPath(), "not an image".getBytes());
		// Left out of the listing by its extension.
		Files.write(new File(folder, "notes.txt").toPath(), "skipped".getBytes());
	}

	private static int bitmapWidth(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	private GridView openGrid(String thumbnailsDirPath) {
		GridViewActivity.OpenGallery(folder.getPath(), thumbnailsDirPath);
		Intent intent = shadowOf(unity).getNextStartedActivity();
		GridViewActivity grid = Robolectric.buildActivity(GridViewActivity.class, intent).setup().get();
		// Runs the work posted during setup, so each cell holds its final drawable.
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) ((ViewGroup) grid.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void gridShowsEachImageOfTheFolderOrTheLogoWhenItCannotBeDecoded() {
		GridView grid = openGrid(null);
		// a.png, b.jpg and c.png in sorted order; notes.txt is absent.
		assertEquals(3, grid.getChildCount());
		ImageView a = grid.getChildAt(0).findViewById(R.id.imageView);
		ImageView b = grid.getChildAt(1).findViewById(R.id.imageView);
		assertEquals(40, bitmapWidth(a));
		// b.jpg cannot be decoded, so its cell shows the logo resource.
		assertEquals(R.drawable.androidnativeplugin_tailoralogo_256, shadowOf(b.getDrawable()).getCreatedFromResId());
		assertEquals(60, bitmapWidth(grid.getChildAt(2).findViewById(R.id.imageView)));
		// The spinner is hidden once the cell is loaded.
		assertEquals(View.INVISIBLE, grid.getChildAt(0).findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void gridShowsThumbnailsWhenThereAreAsManyAsImages() throws Exception {
		File thumbnails = new File(unity.getFilesDir(), "thumbnails");
		thumbnails.mkdirs();
		// Three thumbnails for three images; the undecodable b.jpg counts among the images. Widths
		// 4, 5 and 6 make cell 1 show t1.png, 5 px wide.
		for (int i = 0; i < 3; i++) {
			Files.write(new File(thumbnails, "t" + i + ".png").toPath(), UtilsTest.png(4 + i, 4));
		}
		assertEquals(5, bitmapWidth(openGrid(thumbnails.getPath()).getChildAt(1).findViewById(R.id.imageView)));
	}

	@Test
	public void tappingACellShowsThatImageFullScreenAndATapTogglesItsName() {
		GridView grid = openGrid(null);
		grid.getChildAt(2).findViewById(R.id.imageView).performClick();
		Intent intent = shadowOf((android.app.Activity) grid.getContext()).getNextStartedActivity();
		// Position 2 is c.png in the sorted order.
		assertEquals(2, intent.getIntExtra("position", -1));
		assertEquals(folder.getPath(), intent.getStringExtra("assetDirPath"));

		FullImageActivity full = Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		ViewPager pager = (ViewPager) root.getChildAt(0);
		TextView info = (TextView) root.getChildAt(1);
		assertEquals(2, pager.getCurrentItem());
		ArrayList<Integer> widths = new ArrayList<Integer>();
		TouchImageView image = null;
		// The pager only holds the pages near the current one, so the widths come from those; the
		// loop leaves image set to the last child.
		for (int i = 0; i < pager.getChildCount(); i++) {
			image = pager.getChildAt(i).findViewById(R.id.imgDisplay);
			// Skips pages whose drawable has no bitmap.
			if (((BitmapDrawable) image.getDrawable()).getBitmap() != null) widths.add(bitmapWidth(image));
		}
		assertTrue(widths.contains(60));
		assertEquals(View.GONE, info.getVisibility());
		image.performClick();
		assertEquals(View.VISIBLE, info.getVisibility());
		// The name comes from the current page, c.png, whichever page the tap came from.
		assertEquals("c.png", info.getText().toString());
		image.performClick();
		assertEquals(View.GONE, info.getVisibility());
	}

	/**
	 * Builds an event with one pointer per x, all at y = 100 and with pointer ids 0, 1 and so on.
	 */
	private static MotionEvent event(int action, float... xs) {
		int n = xs.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		// Advances the clock, so each event gets a later time than the one before.
		SystemClock.sleep(10);
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pinchZoomsTheImageAndATapStillClicks() {
		TouchImageView view = new TouchImageView(unity);
		view.setImageBitmap(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888));
		view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 200, 200);
		int[] clicks = {0};
		view.setOnClickListener(v -> clicks[0]++);
		float fitted = scaleOf(view);

		// Two fingers move apart from 180 px to 580 px (a span under about 170 px is no pinch).
		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 110));
		// The pointer index shifted into the action marks the second finger as the one going down.
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 290));
		for (int step = 1; step <= 8; step++) {
			// The span grows by 50 px per step, from 180 px to 580 px at step 8.
			view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 110 - 25 * step, 290 + 25 * step));
		}
		view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -90, 490));
		view.onTouchEvent(event(MotionEvent.ACTION_UP, -90));
		// The 100 px bitmap fits the 200 px view at scale 2, so this asks for more than 4.
		assertTrue(scaleOf(view) > fitted * 2);
		// The pinch must not be taken as a tap.
		assertEquals(0, clicks[0]);

		view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100));
		// A down and an up at the same spot make a single tap, which performClick turns into one
		// click.
		view.onTouchEvent(event(MotionEvent.ACTION_UP, 100));
		assertEquals(1, clicks[0]);
	}

	/**
	 * The x scale of the matrix the image is drawn with; for the fitted image this is 2 here.
	 */
	private static float scaleOf(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}
}
