/*
 * Runs the plug-in's features one after another as numbered steps, on a JVM. The steps are:
 * copying a game stream into the share cache, serving an asset through AssetsProvider, picking a
 * file from another app, importing a shared file, and browsing a folder in the grid and the
 * full-screen gallery. Each step calls a static entry point that starts an activity from the game
 * activity, builds that activity from the recorded intent and prints what it produced. The steps
 * share the game activity and the providers registered along the way, so they must run in this
 * order.
 */
package fr.syvelio.androidnativeplugin2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.unity3d.player.UnityPlayerNativeActivity;

import fr.syvelio.androidnativeplugin2019.imagegallery.FullImageActivity;
import fr.syvelio.androidnativeplugin2019.imagegallery.GridViewActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the plug-in the way Unity does, under Robolectric: the stand-in host activity becomes the
 * current one, then the calls a game makes for each job, on input made here. Prints what each gave.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		// Marks external storage as mounted before any step writes under the external files or
		// cache folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Makes every AsyncTask run its background work at once on the calling thread, so its
		// results are in place when the main looper is idled below.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Must come first: OpenGallery starts its activity from UnityPlayer.currentActivity, and
		// the later steps read each started intent back from this same activity.
		Activity unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

		// Prints the path of the copy that readStream made; FileExchangeTest shows it lies under
		// TempShareFolder in the external cache.
		System.out.println("1. readStream: " + AndroidNativePlugin.instance()
				.readStream(new ByteArrayInputStream("hello from the game".getBytes()), "hello.txt"));

		// The URI's path after the authority is the asset path, so this opens the asset
		// gallery/one.png.
		Robolectric.setupContentProvider(AssetsProvider.class, "fr.syvelio.androidnativeplugin");
		Uri asset = Uri.parse("content://fr.syvelio.androidnativeplugin/gallery/one.png");
		try (AssetFileDescriptor fd = unity.getContentResolver().openAssetFileDescriptor(asset, "r")) {
			System.out.println("2. " + asset + ": " + fd.getLength() + " bytes");
		}

		Robolectric.setupContentProvider(OtherAppProvider.class, OtherAppProvider.AUTHORITY);
		// Only records an intent on the game activity; the activity itself is built on the next
		// lines from that intent.
		RequestDataActivity.RequestSharedFile(Intent.ACTION_GET_CONTENT, "text/plain");
		Intent request = shadowOf(unity).getNextStartedActivity();
		RequestDataActivity picking = Robolectric.buildActivity(RequestDataActivity.class, request).setup().get();
		Intent picker = shadowOf(picking).getNextStartedActivityForResult().intent;
		System.out.println("3. RequestSharedFile started the picker " + picker);
		// Answers the picker as if the user had chosen the file; RequestDataActivity then copies
		// it under its display name.
		shadowOf(picking).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(OtherAppProvider.put(unity, "picked.txt", "a picked file".getBytes())));
		// The picked file lands in the request folder of the external files dir.
		print("   picked file copied to ", new File(unity.getExternalFilesDir(null), RequestDataActivity.RequestFolderName()));

		Intent share = new Intent(Intent.ACTION_VIEW, OtherAppProvider.put(unity, "shared.txt", "a shared file".getBytes()));
		// An ACTION_VIEW with a content URI is what makes the import copy the file into Inbox and
		// then start the game again.
		Activity importing = Robolectric.buildActivity(ZdthImportDataActivity.class, share).setup().get();
		print("4. incoming share copied to ", new File(unity.getExternalFilesDir(null), "Inbox"));
		System.out.println("   then started " + shadowOf(importing).getNextStartedActivity().getComponent().getClassName());

		File pictures = new File(unity.getFilesDir(), "pictures");
		pictures.mkdirs();
		// The widths are 20, 40, 60 and 80 px, so each cell's bitmap width tells which file it
		// shows.
		for (int i = 1; i <= 4; i++) {
			ImageIO.write(new BufferedImage(20 * i, 20, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "image" + i + ".png"));
		}
		// A null thumbnails folder makes the grid show the images themselves.
		GridViewActivity.OpenGallery(pictures.getPath(), null);
		Activity gridActivity = Robolectric.buildActivity(GridViewActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
		// Runs the work posted during layout and loading, so the cells hold their decoded bitmaps.
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) ((ViewGroup) gridActivity.findViewById(android.R.id.content)).getChildAt(0);
		// getCount is the adapter's item count; getChildCount below is only the cells laid out.
		System.out.println("5. gallery of " + pictures + ": " + grid.getCount() + " cells in " + grid.getNumColumns() + " columns");
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView cell = grid.getChildAt(i).findViewById(R.id.imageView);
			System.out.println("   cell " + i + " shows a bitmap " + ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth() + " px wide");
		}

		// The grid answers a tap by starting FullImageActivity with the tapped position and the
		// folder.
		grid.getChildAt(2).findViewById(R.id.imageView).performClick();
		Intent tapped = shadowOf(gridActivity).getNextStartedActivity();
		Activity full = Robolectric.buildActivity(FullImageActivity.class, tapped).setup().get();
		// FullImageActivity's root FrameLayout holds the ViewPager at index 0 and the name line at
		// index 1.
		ViewGroup root = (ViewGroup) ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		ViewPager pager = (ViewPager) root.getChildAt(0);
		pager.getChildAt(0).findViewById(R.id.imgDisplay).performClick();
		System.out.println("6. tap on cell 2 showed page " + pager.getCurrentItem()
				+ " full screen; a tap on it shows: " + ((TextView) root.getChildAt(1)).getText());
	}

	/**
	 * Expects folder to exist, because listFiles gives null for a missing folder.
	 */
	private static void print(String what, File folder) {
		for (File f : folder.listFiles()) {
			System.out.println(what + f + " (" + f.length() + " bytes)");
		}
	}
}
