/*
 * Plugin object for a Unity game on Android. It keeps one shared instance tied to the current
 * Unity activity. It copies files that the helper marks as asset or OBB paths into the app's
 * external cache, so callers get a plain file path. SaveCache picks the source stream and hands it
 * to readStream. readStream writes the bytes to a file under TempShareFolder and returns that
 * file's path, or an empty string on failure.
 */
package fr.syvelio.androidnativeplugin2019;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import fr.syvelio.androidnativeplugin2019.imagegallery.helper.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidNativePlugin
{
    private static AndroidNativePlugin INSTANCE;
	private static final String CONTENT_PATH = "content://fr.syvelio.androidnativeplugin/";
	Utils utils;
	private static final String TAG = "AndroidNativePlugin";

	public AndroidNativePlugin()
	{
		// The constructor sets the shared instance itself, so a direct new call also replaces what
		// instance() returns.
		INSTANCE = this;
        utils = new Utils(GetUnityActivity());
	}

    public static AndroidNativePlugin instance()
    {
        if (INSTANCE == null) {INSTANCE = new AndroidNativePlugin();}
        return INSTANCE;
    }
	
    public static Activity GetUnityActivity()
    {
        return UnityPlayer.currentActivity;
    }
    
    private void LogDir(File fileDir){
        Log.v(TAG, "LogDir : " + fileDir.getAbsolutePath());
        
        File[] files = fileDir.listFiles();
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion at that point.
        if(files == null) return;
        for(int i=0; i<files.length; ++i)
            LogDir(files[i]);
    }
    
    private String SaveCache(String fullPath) {
		boolean isAsset = utils.isAssetPath(fullPath);
		boolean isObb = utils.isObbPath(fullPath);
		// Paths that match neither check are returned unchanged, and nothing is copied.
		if (!isAsset && !isObb) return fullPath;

		String localPath = utils.TransformToLocalAssetPath(fullPath);

		File f = new File(localPath);
		InputStream inputStream;
		try {
			if (isObb)
				inputStream = utils.GetObbStream(localPath);
			else
				inputStream = GetUnityActivity().getAssets().open(localPath);

			return readStream(inputStream, f.getName());
		} catch (Exception e)
		{
			Log.e(TAG, "Error create Connexion : " + e.toString());
			return "";
		}
    }
    
    public String readStream(InputStream in, String fileName) {
		FileOutputStream out = null;
		try {
            
            File folder = GetUnityActivity().getExternalCacheDir();
            folder = new File(folder, "TempShareFolder/");
		    if (!folder.exists()) folder.mkdirs();
		    
		    File f = new File(folder, fileName);
		    // Any earlier copy with the same name is deleted first, so the file holds only the new
		    // bytes.
		    if(f.exists()) f.delete();
		    
		    int sizeBuff = 256;
		    byte[] buf = new byte[sizeBuff]; 
		    int n = 0;
		    out=new FileOutputStream(f);
		    while((n=in.read(buf))>=0) {
		    	out.write(buf, 0, n);
		    }
		    in.close();
		    out.close();
		    return f.getPath();
		} catch (Exception e)
		{
			Log.e(TAG, "Error create Connexion : " + e.toString());
			return "";
		} finally {
			try { if (in != null) in.close(); if (out != null) out.close(); } catch (IOException e) {}
		}
	}
}
