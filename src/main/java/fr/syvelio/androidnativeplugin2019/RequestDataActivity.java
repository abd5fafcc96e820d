/*
 * Lets Unity ask the user to pick a file from another app, then copies the picked content into a
 * RequestBox folder in this app's storage. RequestSharedFile starts this activity with the action
 * and MIME type as extras. onCreate turns them into a request intent and waits for the result.
 * onActivityResult reads the display name, opens the content as a file descriptor and passes it to
 * SaveData. The activity finishes after every result, whether or not a file was copied.
 */
package fr.syvelio.androidnativeplugin2019;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RequestDataActivity extends Activity
{
	private static final String TAG = "RequestDataActivity";

	public String requestMimeType;
	private ParcelFileDescriptor inputPFD ;
	private Intent requestFileIntent;

	public Context context;

	private static final String REQUESTBOX_FOLDER = "RequestBox/";

	public static Activity GetUnityActivity() {
		return UnityPlayer.currentActivity;
	}

	public static void RequestSharedFile(String intentAction, String mimeType) {
		Log.v(TAG, "RequestSharedFile : " + mimeType);
		Intent intent = new Intent(GetUnityActivity(), RequestDataActivity.class);
		intent.putExtra("mimeType", mimeType);
		intent.putExtra("intentAction", intentAction);
		GetUnityActivity().startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();

		Log.v(TAG, "RequestDataActivity Create");
		Intent intent = getIntent();

		requestMimeType = "*/*";
		String intentAction = Intent.ACTION_PICK;

		if(intent.hasExtra("mimeType"))
		{
			Bundle bundle = intent.getExtras();
			requestMimeType = bundle.getString("mimeType");
		}

		if(intent.hasExtra("intentAction"))
		{
			Bundle bundle = intent.getExtras();
			intentAction = bundle.getString("intentAction");
		}

		requestFileIntent = new Intent(intentAction);
		requestFileIntent.setType(requestMimeType);
		// onActivityResult does not check request code 0.
		startActivityForResult(requestFileIntent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		// On cancel, or any other result code, nothing is copied and only finish runs.
		if(resultCode == Activity.RESULT_OK)
		{
			Uri uri = returnIntent.getData();
			String mimeType = getContentResolver().getType(uri);
			Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
			if (returnCursor == null)
			{
				Log.e(TAG, "No cursor for " + uri);
				finish();
				return;
			}

			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

			returnCursor.moveToFirst();

			try {
				// If the content cannot be opened, the cursor is closed and the activity ends
				// without copying anything.
				inputPFD = getContentResolver().openFileDescriptor(uri, "r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e(TAG, "File not found.");
				returnCursor.close();
				finish();
				return;
			}

			String fileName = returnCursor.getString(nameIndex);
			returnCursor.close();

			SaveData(inputPFD.getFileDescriptor(), fileName);
			try {
				inputPFD.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		finish();
	}

	private void SaveData( FileDescriptor fd, String fname)
	{
		InputStream is = null;
		FileOutputStream fo = null;
		try
		{
			File folder;
			// App-specific external storage is used when it is mounted writable, otherwise
			// internal files; RequestFolderName gives callers the same subfolder name.
			if (isExternalStorageWritable()) {folder = new File(context.getExternalFilesDir(null), REQUESTBOX_FOLDER);}
			else{folder =  new File(context.getFilesDir(), REQUESTBOX_FOLDER);}

			if (!folder.exists()){folder.mkdirs();}

			is = new FileInputStream(fd);
			// Keep only the last path segment so the name cannot leave the folder
			File out = new File(folder, new File(fname).getName());
			Log.v(TAG, "Copying file : " + out.getAbsolutePath());

			int r = 0;
			byte[] b = new byte[256];
			fo = new FileOutputStream(out);
			// Copies in 256-byte chunks until read returns -1; an existing file with the same name
			// is overwritten, because FileOutputStream truncates it.
			while((r=is.read(b)) != -1) { fo.write(b,0,r); }
			is.close();
			fo.close();
		} catch (Exception e) {Log.e(TAG, "Error Importing data (importData) : " + e.toString());}
		finally
		{
			// This closes the streams again in case an exception skipped the closes in the try;
			// errors at this point are ignored.
			try { if (is != null) is.close(); if (fo != null) fo.close(); } catch (IOException e) {}
		}
	}

	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {return true;} return false;
	}

	public boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {return true;} return false;
	}

	public static String RequestFolderName() {return REQUESTBOX_FOLDER;}
}
