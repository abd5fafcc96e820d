/*
 * Serves files from its context's files dir under a "shared:<name>" document id, the way another
 * app's document provider would. put writes the file and gives its URI. query and openFile both
 * map that URI back to the same file.
 */
package fr.syvelio.androidnativeplugin2019;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Another app's document provider: serves the files of its context's files dir. The last path
 * segment is an encoded document id, "shared:<file name>", and the display name is the file name.
 */
public class OtherAppProvider extends ContentProvider {
	public static final String AUTHORITY = "other.app.files";

	/** Stores a file that this provider then serves, and gives its URI. */
	public static Uri put(Context context, String name, byte[] content) throws IOException {
		Files.write(new File(context.getFilesDir(), name).toPath(), content);
		return Uri.parse("content://" + AUTHORITY + "/document/" + Uri.encode("shared:" + name));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
		MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		// Always exactly one row, whatever projection or selection is asked for; a missing file
		// shows size 0.
		cursor.addRow(new Object[] {file(uri).getName(), file(uri).length()});
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Read-only whatever mode is asked for.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	private File file(Uri uri) {
		// getLastPathSegment decodes the segment back to shared:<name>.
		String id = uri.getLastPathSegment();
		// Cuts at the first colon, so a name that itself holds colons survives; with no colon,
		// indexOf gives -1 and the whole id is used.
		return new File(getContext().getFilesDir(), id.substring(id.indexOf(':') + 1));
	}

	@Override
	public String getType(Uri uri) {
		return "text/plain";
	}

	@Override
	public Uri insert(Uri uri, ContentValues v) {
		return null;
	}

	@Override
	public int delete(Uri uri, String s, String[] a) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues v, String s, String[] a) {
		return 0;
	}
}
