/*
 * Checks Utils under Robolectric with a real activity. It covers telling APK-asset, OBB and plain
 * paths apart, listing image files in an asset folder or in the main OBB, opening OBB entries, and
 * decoding bitmaps with down-sampling. Before each test, setUp mounts external storage and builds
 * the stub activity, then builds Utils on it. The OBB test writes its own zip and then asks Utils
 * to list it.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.unity3d.player.UnityPlayerNativeActivity;

import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * NATIVE mode does real bitmap decoding, and the size and null checks below rely on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
	/**
	 * In both URLs, the text after "!/assets/" is the asset-relative path that
	 * TransformToLocalAssetPath returns.
	 */
	static final String APK_DIR = "jar:file:///data/app/base.apk!/assets/gallery";
	static final String OBB_DIR = "jar:file:///sdcard/Android/obb/main.obb!/assets/pics";
	private UnityPlayerNativeActivity activity;
	private Utils utils;

	/** A real PNG of that size. */
	static byte[] png(int width, int height) throws Exception {
		// The pixels stay black, since only the dimensions matter to the decode tests.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir("sdcard");
		// setup() runs onCreate, so the stub activity is UnityPlayer.currentActivity before Utils
		// is built.
		activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		utils = new Utils(activity);
	}

	@Test
	public void tellsTheThreeKindsOfPathApart() {
		assertTrue(utils.isAssetPath(APK_DIR));
		assertFalse(utils.isObbPath(APK_DIR));
		assertTrue(utils.isObbPath(OBB_DIR));
		assertFalse(utils.isAssetPath(OBB_DIR));
		assertFalse(utils.isAssetPath("/sdcard/Pictures/a.png") || utils.isObbPath("/sdcard/Pictures/a.png"));
		// Only the text after "!/assets/" is kept: APK_DIR gives "gallery", and OBB_DIR + "/a.png"
		// gives "pics/a.png".
		assertEquals("gallery", utils.TransformToLocalAssetPath(APK_DIR));
		assertEquals("pics/a.png", utils.TransformToLocalAssetPath(OBB_DIR + "/a.png"));
	}

	@Test
	public void listsTheImagesOfAnApkAssetFolder() {
		ArrayList<String> paths = utils.getFilePaths(APK_DIR);
		// Sorting makes the check independent of listing order, and "Two.PNG" sorts first because
		// upper case orders before lower case.
		Collections.sort(paths);
		assertEquals(Arrays.asList("gallery/Two.PNG", "gallery/one.png"), paths);
	}

	@Test
	public void listsAndOpensTheEntriesOfTheMainObb() throws Exception {
		String pkg = activity.getPackageName();
		int versionCode = activity.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		// Utils must find the main OBB by the name main.<versionCode>.<package>.obb.
		File obb = new File(activity.getObbDir(), "main." + versionCode + "." + pkg + ".obb");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
			for (String name : new String[] {"pics/a.png", "pics/b.JPG", "pics/notes.txt", "pics/sub/c.png", "other/d.png"}) {
				zip.putNextEntry(new ZipEntry("assets/" + name));
				// Each entry holds its own name as content, so the read-back can compare text.
				zip.write(name.getBytes());
			}
		}
		ArrayList<String> paths = utils.getFilePaths(OBB_DIR);
		Collections.sort(paths);
		// Only direct image entries of pics are listed: notes.txt is not an image, sub/c.png is in
		// a subfolder, other/d.png lies outside pics, and the "assets/" prefix is dropped.
		assertEquals(Arrays.asList("pics/a.png", "pics/b.JPG"), paths);
		assertEquals("pics/a.png", new String(utils.GetObbStream("pics/a.png").readAllBytes()));
		try {
			// A missing entry throws FileNotFoundException rather than returning null.
			utils.GetObbStream("pics/missing.png");
			fail("a missing entry must not open");
		} catch (java.io.FileNotFoundException expected) {
		}
	}

	@Test
	public void decodesWithThePowerOfTwoSampleSizeThatKeepsTheRequestedSize() throws Exception {
		// For 64x48 asked as 30x20, sample 2 gives 32x24, which still covers it. Sample 4 gives
		// 16x12, below 30, so 2 is used.
		Bitmap half = Utils.decodeStream(new ByteArrayInputStream(png(64, 48)), 30, 20);
		assertEquals(32, half.getWidth());
		assertEquals(24, half.getHeight());
		// For 16x10, sample 4 gives 16x12, while 8 would give 8x6.
		Bitmap quarter = Utils.decodeStream(new ByteArrayInputStream(png(64, 48)), 16, 10);
		assertEquals(16, quarter.getWidth());
		// A width of 33 is over half of 64, so only sample 1 keeps it.
		Bitmap whole = Utils.decodeStream(new ByteArrayInputStream(png(64, 48)), 33, 10);
		assertEquals(64, whole.getWidth());
		// The two-argument form takes the sample size directly, so 2 halves 64 to 32.
		assertEquals(32, Utils.decodeStream(new ByteArrayInputStream(png(64, 48)), 2).getWidth());
	}

	@Test
	public void givesNullForNoStreamNoFileOrNoImage() {
		// Both overloads give null instead of throwing.
		assertNull(Utils.decodeStream(null, 10, 10));
		assertNull(Utils.decodeStream(null, 1));
		assertNull(Utils.decodeStream(new ByteArrayInputStream("not an image".getBytes()), 10, 10));
		assertNull(Utils.decodeStream(new ByteArrayInputStream("not an image".getBytes()), 1));
		assertNull(Utils.decodeBitmapFile("/no/such/file.png", 10, 10));
	}
}
