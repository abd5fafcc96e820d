/*
 * Sorts a gallery path into one of three kinds from a marker in it: an APK asset URL, an OBB asset
 * URL or a plain file path. Both URL kinds are cut down to the local path after the marker.
 * getFilePaths lists a folder of any kind in the form the adapters later open: an AssetManager
 * path, an OBB local path that GetObbStream reads back, or an absolute file path. The decoders
 * read the whole stream into memory once, so they can read the bounds and then the pixels from the
 * same bytes.
 */
package fr.syvelio.androidnativeplugin2019.imagegallery.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Tells the three kinds of gallery path apart (a StreamingAssets URL into the APK, one into the
 * main OBB expansion file, a plain file path), opens and lists them, and decodes images.
 * Decoding closes the stream it is given, and gives null, never a throw, for a null stream, a missing
 * file or undecodable data.
 */
public class Utils {
	private static final String TAG = "ImageGallery";
	private static final String ASSETS_MARKER = "!/assets/";
	/**
	 * Prefix of the asset entries inside the OBB zip; OBB local paths leave it out, and it is
	 * added back on opening.
	 */
	private static final String OBB_ASSETS = "assets/";
	private Activity _activity;

	public Utils(Activity activity) {
		this._activity = activity;
	}

	/**
	 * path must not be null; both checks look for the extension right before the marker.
	 */
	public boolean isAssetPath(String path) {
		return path.contains(".apk" + ASSETS_MARKER);
	}

	public boolean isObbPath(String path) {
		return path.contains(".obb" + ASSETS_MARKER);
	}

	/** jar:file://<...>!/assets/<local path> gives <local path>. */
	public String TransformToLocalAssetPath(String path) {
		int i = path.indexOf(ASSETS_MARKER);
		return i < 0 ? path : path.substring(i + ASSETS_MARKER.length());
	}

	/** The main expansion file: main.<versionCode>.<package>.obb in the activity's OBB dir. */
	private File getObbFile() throws Exception {
		String pkg = _activity.getPackageName();
		int versionCode = _activity.getPackageManager().getPackageInfo(pkg, 0).versionCode;
		return new File(_activity.getObbDir(), "main." + versionCode + "." + pkg + ".obb");
	}

	/** Entry assets/<localPath> of the main expansion file; closing the stream closes the file. */
	public InputStream GetObbStream(String localPath) throws Exception {
		final ZipFile zip = new ZipFile(getObbFile());
		ZipEntry entry = zip.getEntry(OBB_ASSETS + localPath);
		if (entry == null) {
			zip.close();
			throw new FileNotFoundException(localPath);
		}
		return new FilterInputStream(zip.getInputStream(entry)) {
			@Override
			public void close() throws IOException {
				super.close();
				zip.close();
			}
		};
	}

	/**
	 * The supported images (AppConstant.FILE_EXTN) of a folder of any kind, as the adapters open
	 * them: local asset paths for the APK and the OBB, file paths otherwise.
	 */
	public ArrayList<String> getFilePaths(String dirPath) {
		// Any failure is logged and ends the listing early, giving the paths found so far,
		// possibly none.
		ArrayList<String> paths = new ArrayList<String>();
		String local = TransformToLocalAssetPath(dirPath);
		// "" stays "" (the asset root), gallery becomes gallery/ and gallery/ is kept as is.
		String prefix = local.isEmpty() || local.endsWith("/") ? local : local + "/";
		try {
			if (isAssetPath(dirPath)) {
				// AssetManager.list gives bare names, hence the prefix; entries come in listing
				// order and are not sorted.
				for (String name : _activity.getAssets().list(local)) addIfImage(paths, prefix + name);
			} else if (isObbPath(dirPath)) {
				try (ZipFile zip = new ZipFile(getObbFile())) {
					String folder = OBB_ASSETS + prefix;
					for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
						String name = e.nextElement().getName();
						// Keeps only direct children: with folder assets/gallery/,
						// assets/gallery/a.png is kept and assets/gallery/sub/b.png is not. The
						// folder's own entry has no dot in its name, so addIfImage drops it.
						if (name.startsWith(folder) && name.indexOf('/', folder.length()) < 0) {
							addIfImage(paths, name.substring(OBB_ASSETS.length()));
						}
					}
				}
			} else {
				File[] files = new File(dirPath).listFiles();
				if (files != null) {
					// listFiles gives null when dirPath is not a readable folder; subfolders are
					// skipped.
					for (File f : files) if (f.isFile()) addIfImage(paths, f.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error listing " + dirPath + " : " + e.toString());
		}
		return paths;
	}

	private static void addIfImage(ArrayList<String> paths, String path) {
		String name = new File(path).getName();
		// With no dot, lastIndexOf gives -1 and ext is the whole name, hence the dot test below;
		// A.PNG gives png.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		if (name.contains(".") && AppConstant.FILE_EXTN.contains(ext)) paths.add(path);
	}

	/** Decoded with the largest power-of-two sample size that keeps it at least width x height. */
	public static Bitmap decodeStream(InputStream is, int width, int height) {
		byte[] data = readAll(is);
		BitmapFactory.Options bounds = decodeBounds(data);
		if (bounds == null) return null;
		int sampleSize = 1;
		while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		return decode(data, sampleSize);
	}

	/**
	 * The sample size is used as given; undecodable data gives null from BitmapFactory.
	 */
	public static Bitmap decodeStream(InputStream is, int sampleSize) {
		byte[] data = readAll(is);
		return data == null ? null : decode(data, sampleSize);
	}

	public static Bitmap decodeBitmapFile(String path, int width, int height) {
		try {
			// readAll closes this stream.
			return decodeStream(new FileInputStream(path), width, height);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error decoding " + path + " : " + e.toString());
			return null;
		}
	}

	/** The image's size, or null when data is null or holds no image. */
	private static BitmapFactory.Options decodeBounds(byte[] data) {
		if (data == null) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		// BitmapFactory leaves no positive size for data it cannot read.
		return options.outWidth > 0 && options.outHeight > 0 ? options : null;
	}

	private static Bitmap decode(byte[] data, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * Always closes is, on success or on error; a null stream gives null.
	 */
	private static byte[] readAll(InputStream is) {
		if (is == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) >= 0) out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "Error reading stream : " + e.toString());
			return null;
		} finally {
			try { is.close(); } catch (IOException e) {}
		}
	}
}
