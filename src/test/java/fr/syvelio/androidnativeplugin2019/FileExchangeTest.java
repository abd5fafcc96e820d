/*
 * Robolectric tests of the plug-in's file exchange: readStream copies into the share cache,
 * AssetsProvider serves assets, RequestSharedFile copies a picked file, and the import copies an
 * incoming share. Each test starts from a fresh game activity and an OtherAppProvider that serves
 * files of the app's files dir. The tests drive the activities through the intents they record and
 * the results fed back to them.
 */
package fr.syvelio.androidnativeplugin2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Environment;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileExchangeTest {
	private UnityPlayerNativeActivity unity;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built first, so that it is the activity the static entry points start from.
		unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		// Makes the URIs from OtherAppProvider.put resolve through this activity's
		// ContentResolver.
		Robolectric.setupContentProvider(OtherAppProvider.class, OtherAppProvider.AUTHORITY);
	}

	private static String read(File f) throws IOException {
		// Decodes with the platform default charset, the same one getBytes uses in the tests.
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void readStreamCopiesIntoTheShareCacheReplacingAnEarlierCopy() throws IOException {
		AndroidNativePlugin plugin = AndroidNativePlugin.instance();
		File folder = new File(unity.getExternalCacheDir(), "TempShareFolder");
		String a = plugin.readStream(new ByteArrayInputStream("first version".getBytes()), "a.txt");
		String b = plugin.readStream(new ByteArrayInputStream("other".getBytes()), "b.txt");
		assertEquals(new File(folder, "a.txt").getPath(), a);
		assertEquals("other", read(new File(b)));
		assertEquals(a, plugin.readStream(new ByteArrayInputStream("v2".getBytes()), "a.txt"));
		assertEquals("v2", read(new File(a)));

		InputStream broken = new InputStream() {
			@Override
			public int read() throws IOException {
				// Any read fails, because the array reads of InputStream go through this method.
				throw new IOException("broken");
			}
		};
		assertEquals("", plugin.readStream(broken, "c.txt"));
	}

	@Test
	public void assetsProviderOpensAnAssetByItsPath() throws IOException {
		Robolectric.setupContentProvider(AssetsProvider.class, "fr.syvelio.androidnativeplugin");
		ContentResolver resolver = unity.getContentResolver();
		try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(
				Uri.parse("content://fr.syvelio.androidnativeplugin/gallery/one.png"), "r")) {
			byte[] expected = unity.getAssets().open("gallery/one.png").readAllBytes();
			// Compares the served bytes with the asset read directly.
			assertArrayEquals(expected, fd.createInputStream().readNBytes((int) fd.getLength()));
		}
		// A missing asset gives null, while a URI with no path segment throws.
		assertNull(resolver.openAssetFileDescriptor(Uri.parse("content://fr.syvelio.androidnativeplugin/gallery/none.png"), "r"));
		try {
			resolver.openAssetFileDescriptor(Uri.parse("content://fr.syvelio.androidnativeplugin"), "r");
			fail("a URI with no path segment must not open");
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void requestSharedFileCopiesThePickedFileUnderItsNameOrNothingOnCancel() throws IOException {
		RequestDataActivity.RequestSharedFile(Intent.ACTION_GET_CONTENT, "text/plain");
		Intent started = shadowOf(unity).getNextStartedActivity();
		assertEquals(RequestDataActivity.class.getName(), started.getComponent().getClassName());
		File box = new File(unity.getExternalFilesDir(null), RequestDataActivity.RequestFolderName());

		// The activity starts the picker with the action and type passed to RequestSharedFile.
		RequestDataActivity picking = Robolectric.buildActivity(RequestDataActivity.class, started).setup().get();
		Intent picker = shadowOf(picking).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("text/plain", picker.getType());
		// OtherAppProvider gives note.txt as the display name, and that becomes the copy's name.
		shadowOf(picking).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(OtherAppProvider.put(unity, "note.txt", "picked".getBytes())));
		assertEquals("picked", read(new File(box, "note.txt")));
		assertTrue(picking.isFinishing());

		// Built again from the same intent; a cancel copies nothing, so the box still holds only
		// note.txt, although other.txt exists in the provider.
		RequestDataActivity cancelled = Robolectric.buildActivity(RequestDataActivity.class, started).setup().get();
		OtherAppProvider.put(unity, "other.txt", "not picked".getBytes());
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertEquals(1, box.list().length);
		assertTrue(cancelled.isFinishing());
	}

	private Activity share(Uri uri) {
		Intent view = new Intent(Intent.ACTION_VIEW, uri);
		return Robolectric.buildActivity(ZdthImportDataActivity.class, view).setup().get();
	}

	@Test
	public void importCopiesASharedContentUriIntoInboxAndRelaunchesTheGame() throws IOException {
		File inbox = new File(unity.getExternalFilesDir(null), "Inbox");
		Activity importing = share(OtherAppProvider.put(unity, "photo.png", "shared bytes".getBytes()));
		assertEquals("shared bytes", read(new File(inbox, "photo.png")));
		Intent relaunch = shadowOf(importing).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), relaunch.getComponent().getClassName());
		// Exact equality: the relaunch carries these two flags and no others.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags());
		assertTrue(importing.isFinishing());

		File file = new File(unity.getFilesDir(), "local.png");
		Files.write(file.toPath(), "local".getBytes());
		// A file: URI is not copied.
		share(Uri.fromFile(file));
		// Registered so the URI below resolves; even so, the import copies nothing from the
		// plug-in's own provider.
		Robolectric.setupContentProvider(AssetsProvider.class, "fr.syvelio.androidnativeplugin");
		share(Uri.parse("content://fr.syvelio.androidnativeplugin/gallery/one.png"));
		assertEquals(1, inbox.list().length);
		assertFalse(new File(inbox, "one.png").exists());
	}
}
