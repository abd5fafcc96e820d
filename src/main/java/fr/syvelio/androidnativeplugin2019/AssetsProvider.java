package fr.syvelio.androidnativeplugin2019;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves files from the APK assets through content URIs. Only openAssetFile does work; the other
 * operations return null, 0 or false.
 */
public class AssetsProvider extends ContentProvider
{
	private static final String TAG = "AndroidNativePlugin";
	public AssetsProvider(){}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		Log.v(TAG, "AssetsGetter: Open asset file");
		AssetFileDescriptor assetFileDescriptor = null;
		AssetManager assetManager = this.getContext().getAssets();
		Log.v(TAG, "AssetsGetter: uri /" + uri.getPath());
		String file_name = uri.getLastPathSegment();
		Log.v(TAG, "AssetsGetter: file_name /" + file_name);
		// A URI with no path segment fails here rather than in the asset lookup.
		if (file_name == null) throw new FileNotFoundException();
		try
		{
			String newAssetFileName = uri.getPath().substring(1);
			Log.v(TAG, "AssetsGetter: new file : " + newAssetFileName);
			// openFd only works for assets stored uncompressed in the APK; compressed ones throw
			// IOException.
			assetFileDescriptor = assetManager.openFd(newAssetFileName);
		} catch (IOException e)
			{
				Log.v(TAG, "AssetsGetter: IOException /" + e.getMessage() );
				e.printStackTrace();
			}
		// Null when the asset could not be opened.
		return assetFileDescriptor;
	}
	
	@Override
	public String getType(Uri uri)
	{
		// TODO: Implement this to handle requests to get the MIME type of the data at the given URI
		Log.v(TAG, "AssetsGetter: getType");
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// TODO: Implement this to handle requests to delete one or more rows
		Log.v(TAG, "AssetsGetter: delete");
		return 0;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// TODO: Implement this to handle query requests from clients
		Log.v(TAG, "AssetsGetter: query");
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// TODO: Implement this to handle requests to insert a new row
		Log.v(TAG, "AssetsGetter: insert");
		return null;
	}
	
	
	@Override
	public boolean onCreate()
	{
		Log.v(TAG, "AssetsGetter: onCreate");
		return false;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// TODO: Implement this to handle requests to update one or more rows
		Log.v(TAG, "AssetsGetter: update");
		return 0;
	}
}
