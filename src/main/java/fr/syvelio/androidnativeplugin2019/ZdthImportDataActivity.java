/*
 * Receives content that another app sends to this app, copies it into an Inbox folder in the app's
 * storage and then brings up the main Unity activity. onCreate first reads the main activity class
 * name from the application's meta-data. If the launching intent carries a data URI, onCreate
 * clears it, calls importData and starts that activity. importData accepts only content URIs
 * served by another package's provider. It names the copy after the provider's display name when
 * one is given.
 */
package fr.syvelio.androidnativeplugin2019;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZdthImportDataActivity extends Activity
{
	private static final String TAG = "ZdthImportDataActivity";
	private static final String INBOX_FOLDER = "Inbox/";
	public Context context;

	/**
	 * Kept when the meta-data, or its mainAppActivity key, is missing.
	 */
	String mainAppActivity = "com.unity3d.player.UnityPlayerNativeActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();

		try
		{
			
			ApplicationInfo app = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			// When the manifest has no meta-data, metaData is null; the resulting
			// NullPointerException is caught below and the default is kept.
			mainAppActivity = bundle.getString("mainAppActivity", mainAppActivity);
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
		} catch (NullPointerException e)
		{
			Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
		}

		Uri data = getIntent().getData();
		if (data != null)
		{
			Log.v(TAG, "Start Importing data : " + data.toString());
			// clear the consumed data from the intent
			getIntent().setData(null);
			
			try
			{
				importData(data);
			} catch(Exception e)
			{
				// If importData throws, the activity ends without starting the main one.
				Log.e(TAG, "Error Importing data (oncreate) : " + e.toString());
				finish();
				return;
			}

			
			Intent intent = new Intent();
			intent.setClassName(context, mainAppActivity) ;
			// NEW_TASK with CLEAR_TOP brings back an existing instance of the main activity and
			// clears the activities above it in its task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// This runs on every path, so the activity never stays on screen; with no data it simply
		// closes.
		finish();
	}

	private void importData(Uri data_uri)
	{
		Log.v(TAG, "importData data scheme : " + data_uri.getScheme());
		// Non-content schemes such as file URIs, and URIs served by this app's own providers, are
		// refused before any stream is opened.
		if (!ContentResolver.SCHEME_CONTENT.equals(data_uri.getScheme()) || isOwnProvider(data_uri))
		{
			Log.e(TAG, "Error unsupported uri : " + data_uri.toString());
			return;
		}
		InputStream inputStream = null;
		Log.v(TAG, "importData SCHEME_CONTENT : " + "content");
		try {
			inputStream = context.getContentResolver().openInputStream(data_uri);
			if (inputStream == null) return;
		} catch (Exception e)
		{
			Log.e(TAG, "Error SCHEME_CONTENT : " + e.toString());
		}
		
		if (inputStream == null)
		{
			Log.e(TAG, "Error inputStream is null : ");
			return;
		}
		
		FileOutputStream fo = null;
		try
		{
			File folder;
			if (isExternalStorageWritable()) {folder = new File(context.getExternalFilesDir(null), INBOX_FOLDER);}
			else{folder =  new File(context.getFilesDir(), INBOX_FOLDER);}

			if (!folder.exists()) {folder.mkdirs();}

			File f = new File(data_uri.toString());
			String fname = f.getName();
			// The provider's display name, last segment only so that it stays inside the folder.
			Cursor cursor = context.getContentResolver().query(data_uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null)
			{
				String displayName = cursor.moveToFirst() ? cursor.getString(0) : null;
				if (displayName != null) fname = new File(displayName).getName();
				cursor.close();
			}

			File out = new File(folder, fname);
			Log.v(TAG, "Copying file : " + out.getAbsolutePath());

			int r = 0;
			// Copies in 256-byte chunks; a file with the same name in Inbox is replaced.
			byte[] b = new byte[256];
			fo = new FileOutputStream(out);
			while ((r = inputStream.read(b)) != -1)
			{
				fo.write(b, 0, r);
			}
			inputStream.close();
			fo.close();
		} catch (Exception e)
		{
			Log.e(TAG, "Error Importing data (importData) : " + e.toString());
		} finally
		{
			try
			{
				inputStream.close();
				if (fo != null) fo.close();
			} catch (IOException e) {}
		}
	}

	private boolean isOwnProvider(Uri uri)
	{
		String authority = uri.getAuthority();
		// A missing authority counts as the app's own, so importData rejects it.
		if (authority == null) return true;
		ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
		// An unknown authority resolves to null and counts as foreign.
		return info != null && context.getPackageName().equals(info.packageName);
	}

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}
}
