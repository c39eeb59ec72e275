/*
 * Asks the server for the latest published version on a background thread and compares it, back on
 * the handler's thread, with the installed versionName and with the copy cached in the "Tempo"
 * shared preferences. checkVersion starts the flow only with a network connection; the worker
 * posts the JSON response to handler, which passes it to processResult. processResult refreshes
 * the cached Version.* preferences when the server reports a newer version, works out isNeedUpdate
 * and, if a listener is set and the repeat counter allows, decrements the counter and notifies the
 * listener. A listener added after the response is processed is never called for that check.
 */
package com.apps.foundry.tempo.component;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.apps.foundry.tempo.model.JsonModel;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheck {
	//versionCheckListener
	public interface VersionCheckListener {
		/**
		 * Runs on the handler's thread; isNeedUpdate is true only when the installed version is
		 * lower than the server's.
		 */
		public void versionCheckAppNeedUpdate(VersionCheck versionCheck, boolean isNeedUpdate);
	}
	/**
	 * Holds one listener; addVersionCheckListener replaces any earlier one.
	 */
	private VersionCheckListener _listener = null;

	private Context _context = null;
	public VersionCheck(Context context)
	{
		_context = context;
	}
	
	/**
	 * Function untuk check version
	 */
	public void checkVersion()
	{
		// Without a connection nothing is requested and the listener is never called.
		if (Util.isHasConnection(_context)) {
			loadDataInThread();
		}
	}
	
	
	/**
	 *  Menerima hasil load version dari thread lalu memprosesnya
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			// msg.obj is null when loadResponse threw, and processResult then does nothing.
			JSONObject clientConfigJson = (JSONObject) msg.obj;
			
			processResult(clientConfigJson);
		}
	};

	
	
	/**
	 * Task untuk load data dari publisher
	 */
	private void loadDataInThread() {
		// The blocking request runs on a new thread, one per checkVersion call.
		Runnable runnable = new Runnable() {

			public void run() {
				JsonModel jsonModel = new JsonModel(_context);
	    		JSONObject responseJson = null;
				try {
					responseJson = jsonModel.loadResponse("/version/", new HashMap<String, String>());

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				Message msg = handler.obtainMessage(0, responseJson);
				handler.sendMessage(msg);
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Parses versionName as a float, so "1.5" gives 1.5; a missing package reads as 0.0, which
	 * makes any positive server version count as an update.
	 */
	private Float getVersionName()	{
		Float versionNumber = 0.0f;
		try {
			PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
			
			versionNumber = Float.valueOf(packageInfo.versionName);
			
			
		} catch (PackageManager.NameNotFoundException e) {
			versionNumber = 0.0f;
		}
		
		return versionNumber;
	}
	
	/**
	 * Function untuk memproses version data dari publisher
	 * @param responseObj
	 */
	private void processResult(JSONObject responseObj)
	{
		if (responseObj != null )
		{
			try {
				boolean isNeedUpdate = false;
				int code = responseObj.getInt("code");
				if (code == 200)
				{
					JSONObject result = responseObj.getJSONObject("result");
					
					SharedPreferences appPref = _context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
					// Versions are compared as floats, e.g. "1.9" is 1.9 and "1.10" is 1.1.
					Float version = Float.valueOf(result.getString ("version"));
					
					// With nothing cached the default "0.0" applies, so the first successful check
					// always stores the server's values, including a fresh repeat counter.
					Float pref_version = Float.valueOf(appPref.getString("Version.version", "0.0"));
					
					//IF SAVED VERSION IS BLANK OR PUBLISHER VERSION IS UPDATED
					//UPDATE VERSION PREF
					if (pref_version == 0 || version > pref_version) {
						createVersionPreference(result);
					}
					// Equal or higher installed versions leave isNeedUpdate false, and the
					// listener is still told in that case.
					if(getVersionName() < version){
						isNeedUpdate = true;
					}
					
					//IF ASSIGNED VERSIONCHECKLISTENER & IS NEED TO SHOW
					if (_listener != null && isNeedToShowVersion()) {
						//MAKE SURE VERSION TOLD
						decrementAlertRepeat();
						// The counter drops before the listener runs, so a stored repeat of 2
						// allows two notifications; a newer server version rewrites Version.repeat
						// and starts the count again.
						_listener.versionCheckAppNeedUpdate(this, isNeedUpdate);
					}
					   
					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @return boolean. true if Version.repeat is -1 or > 0
	 */
	private boolean isNeedToShowVersion() {
		SharedPreferences appPref = _context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
		// -1, also the default when nothing is stored, means show every time; a positive value
		// means shows remain, and 0 or other negatives stop them.
		int version_repeat = Integer.valueOf(appPref.getString("Version.repeat", "-1"));
		if (version_repeat == -1 || version_repeat > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Function untuk kurangi 1 repeat shared_preference. Bila sudah 0, maka tidak akan ditamilkan lagi
	 */
	private void decrementAlertRepeat() 
	{
			SharedPreferences appPref = _context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
			// -1 and 0 are written back unchanged, so an unlimited setting never runs out.
			int version_repeat = Integer.valueOf(appPref.getString("Version.repeat", "-1"));
			if (version_repeat > 0) {
				version_repeat--;
			}
				
			SharedPreferences.Editor editor = appPref.edit();
				
			editor.putString("Version.repeat",String.valueOf(version_repeat));        				
				
			editor.commit();
	}
	
	/**
	 * Function untuk menyimpan versi dari publisher untuk disimpan preference
	 * @param result
	 */
	private void createVersionPreference(JSONObject result)
	{
		SharedPreferences appPref = _context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appPref.edit();
        
        
        // A missing key throws before commit, so none of the five values are saved and the stored
        // counter is left as it was.
        try {

    		editor.putString("Version.version",result.getString ("version"));
    		editor.putString("Version.alert",result.getString ("alert"));  
    		editor.putString("Version.alertCreated",result.getString ("alertCreated"));
    		editor.putString("Version.repeat",result.getString ("repeat"));
    		editor.putString("Version.downloadUrl",result.getString ("downloadUrl"));

    		editor.commit();
		
        } catch (JSONException e) {
    		e.printStackTrace();
        }
	}
	
	/**
	 * Function untuk mendapatkan value dari versi yang disimpan di sharedpreference
	 * @param context : Activity Context
	 * @param type : key di shared preference
	 * @return value : dari shared preferencenya
	 */
	public String getVersionValue(Activity context, String type)
	{
		// Reads any key from the "Tempo" preferences through the given context, not _context, e.g.
		// "Version.downloadUrl"; "" when absent.
		SharedPreferences appPref = context.getSharedPreferences("Tempo", Context.MODE_PRIVATE);
		String value = appPref.getString(type, "");
		return value;
	}

	
	
	public void addVersionCheckListener(VersionCheckListener listener) {
		_listener = listener;
	}
}
