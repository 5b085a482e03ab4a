/*
 * Asks a remote version service whether a newer build exists, either for the app itself or for the
 * connected device firmware, and reports the answer to a listener. The public check methods first
 * gather the current version: from the package manager for the app, or from stored preferences for
 * firmware. checkForUpdate then tests connectivity, saves the listener in a field and starts a
 * DoUpdateCheck task. That task sends an HTTP GET with the platform, name and revision, and parses
 * the JSON reply into an UpdateCheckResult off the main thread. onPostExecute hands the result to
 * the saved listener.
 */
package com.torvovio.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.torvovio.diagnostics.FbLogger;
import com.torvovio.vario.R;
import com.torvovio.vario.exceptions.FirmwareUpdateException;
import com.torvovio.vario.listeners.IUpdateCheckListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

	/**
	 * Host part of the check URL, joined as SCHEME + AUTHORITY + PATH in DoUpdateCheck.
	 */
	public final static String AUTHORITY = "www.updates.example";
	private final static String SCHEME = "http://";
	private final static String PATH = "/vario/updates/1/versionchecker.php";
	
	/**
	 * For hardware version 3 and above, getFirmwareAppName appends the stored hardware version
	 * string to this prefix.
	 */
	private final static String FLIGHT_CELL_NAME = "torvovio.flightpod.hw.";
	private final static String FLIGHT_CELL_NAME_HW_1_2 = "torvovio.cell";
	private final static String FLIGHT_CELL_PLATFORM = "Pod";
	private final static String APP_PLATFORM = "Android";
	
	private final static String APP_NAME = "com.torvovio.vario";
	/**
	 * Revision sent when the real one is unknown: after a failed package lookup, or during a
	 * recovery check.
	 */
	private final static String DEFAULT_VERSION_CODE = "1";
	
	private final Context context;
	private FbLogger logger = null;
	/**
	 * Each checkForUpdate call sets this, and the task reads it only when it finishes. If a second
	 * check starts before the first completes, both results go to the newer listener.
	 */
	private IUpdateCheckListener listener = null;
	
	public UpdateChecker(Context context) {
		super();
		this.context = context;
		logger = new FbLogger(context, UpdateChecker.class.getSimpleName());
	}

	/**
	 * Sends the installed versionCode as the revision; versionName only travels into the result.
	 * Throws IOException when no allowed connection exists, and every other outcome arrives
	 * through the listener.
	 */
	public void checkForAppUpdate(IUpdateCheckListener listener) throws IOException {
		try {
			PackageInfo pInfo =  this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
			String versionNumber = String.valueOf(pInfo.versionCode);
			String versionName = pInfo.versionName;
			logger.fine("Checking for app update, current version is " + versionNumber);
			checkForUpdate(APP_PLATFORM, APP_NAME, versionName, versionNumber, listener);		
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package can't be found, the version name falls back to a localized
			// placeholder and the revision to DEFAULT_VERSION_CODE.
			logger.fine("Unable to get versionCode for app update check, using default version");
			checkForUpdate(APP_PLATFORM, APP_NAME, this.context.getString(R.string.unavailable), DEFAULT_VERSION_CODE, listener);
		}
		
	}
	
	/**
	 * A recovery check ignores the stored device version and sends a localized recovery name with
	 * DEFAULT_VERSION_CODE. A normal check needs all three stored values.
	 */
	public void checkForFirmwareUpdate(boolean isRecovery, IUpdateCheckListener listener) throws IOException
	{
		if (isRecovery)
		{
			logger.fine("Checking for firmware update as part of a dongle recovery");
			String appName = this.getFirmwareAppName();
			checkForUpdate(FLIGHT_CELL_PLATFORM, appName, this.context.getString(R.string.recovery_version_name), DEFAULT_VERSION_CODE, listener);
		}
		else
		{
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			String hwVersion = sharedPrefs.getString("pref_hardware_version_name", null);
			String versionName = sharedPrefs.getString("pref_dongle_version_name", null);
			int versionCode = sharedPrefs.getInt("pref_dongle_version_code", -1);
			
			// Version code 0 is accepted; only a negative value, such as the -1 default from
			// getInt, counts as missing.
			if (hwVersion != null && versionName != null && versionCode >= 0)
			{
				logger.fine("Checking for a dongle update with a versionName: "+versionName+" and versionCode: "+versionCode);
				checkForUpdate(FLIGHT_CELL_PLATFORM, this.getFirmwareAppName(), versionName, String.valueOf(versionCode), listener);
			}
			else
			{
				// Each missing value appends its own sentence with no separator, so a null
				// hardware name plus code -1 gives two sentences back to back. The error goes to
				// the listener rather than being thrown, and no request is made.
				StringBuilder exceptionMessage = new StringBuilder();
				if (hwVersion == null)
				{
					exceptionMessage.append("Cannot perform firmware update as hardwareVersionName is null.");
				}
				if (versionName == null)
				{
					exceptionMessage.append("Cannot perform firmware update as versionName is null.");
				}
				if (versionCode < 0)
				{
					exceptionMessage.append("Cannot perform firmware update as versionCode is less than 0.");
				}				
				
				logger.warning(exceptionMessage.toString());
				listener.errorOccurred(new FirmwareUpdateException(exceptionMessage.toString()));
			}
		}
	}
	
	/**
	 * An unset preference defaults to "2", which takes the older branch. A stored value that isn't
	 * an integer makes Integer.valueOf throw NumberFormatException. Example: "4" gives
	 * FLIGHT_CELL_NAME + "4".
	 */
	private String getFirmwareAppName()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		String hwVersion = sharedPrefs.getString("pref_hardware_version_name", "2");
		int hwVersionInt = Integer.valueOf(hwVersion);
		
		if (hwVersionInt < 3)
		{
			// Hardware versions before 3 use a fixed app name without the version suffix
			return FLIGHT_CELL_NAME_HW_1_2;
		}
		else
		{
			return FLIGHT_CELL_NAME+hwVersion;
		}
	}
	
	/**
	 * The connectivity test runs on the caller's thread before any task starts, so a missing
	 * connection surfaces as a thrown IOException, not as a listener callback.
	 */
	private void checkForUpdate(String platform, String appname, String currentVersionName, String currentRevision, 
			IUpdateCheckListener listener) throws IOException 
	{
		if (!this.isConnectionAvailable()) {
			throw new IOException("Connection not available");
		}
		
		this.listener = listener;
		UpdateParams updateParams = new UpdateParams();
		updateParams.platform = platform;
		updateParams.appname = appname;
		updateParams.revision = currentRevision;
		updateParams.currentVersionName = currentVersionName;
		
		// An AsyncTask instance can run only once, so each check builds a new one; the request
		// then runs in doInBackground on a background thread.
		new DoUpdateCheck().execute(updateParams);
	}
	
	/**
	 * With the wifi-only preference on, only a connected or connecting wifi counts; otherwise
	 * mobile data or wifi will do. Example: preference on and only mobile up gives false.
	 */
	public boolean isConnectionAvailable() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		boolean checkOnlyOnWifi = sharedPrefs.getBoolean("preference_check_only_over_wifi", false);
		boolean available = false;
		
		if (checkOnlyOnWifi && !this.isWifiAvailable()) {
			logger.fine("Can only update over Wifi and Wifi isn't available");
		} else if (this.isNetworkAvailable() || this.isWifiAvailable()) {
			available = true;
		}
		
		return available;
	}
	
	private boolean isWifiAvailable() {
		boolean isWifi = false;
		ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
        if (info != null && info.isConnectedOrConnecting()) 
        { 
            isWifi = true; 
        }
        return isWifi; 
	}
	
	/**
	 * Returns false when the connectivity service or the mobile network info is absent.
	 */
	private boolean isNetworkAvailable() {
		boolean networkAvailable = false;
		ConnectivityManager conMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMgr != null) {
			NetworkInfo networkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null) {
				networkAvailable = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			}	
		}
		
		return networkAvailable;
	}

	/**
	 * Carries the check inputs from the calling thread into doInBackground.
	 */
	private class UpdateParams {
		public String platform = null;
		public String appname = null;
		public String revision = null;
		public String currentVersionName = null;
	}
	
	/**
	 * Runs the HTTP request and JSON parsing on a background thread, and delivers the result on
	 * the main thread.
	 */
	private class DoUpdateCheck extends AsyncTask<UpdateParams, Void, UpdateCheckResult> {

		@Override
		protected UpdateCheckResult doInBackground(UpdateParams... args) {
			
	        Uri uri = Uri.parse(SCHEME + AUTHORITY + PATH);
	        HttpClient httpclient = null;
	        UpdateCheckResult result;
	        
			try {
				StringBuilder uriBuilder = new StringBuilder(uri.toString());
				uriBuilder.append("?key=").append("YOUR_UPDATE_KEY");
				// Each value is URL-encoded, so spaces or ampersands in names can't break the
				// query string.
				uriBuilder.append("&platform=" + URLEncoder.encode(args[0].platform, "UTF-8"));
				uriBuilder.append("&appname=" + URLEncoder.encode(args[0].appname, "UTF-8"));
				uriBuilder.append("&revision=" + URLEncoder.encode(args[0].revision, "UTF-8"));
					
		        httpclient = new DefaultHttpClient();	        
		        HttpGet httpGet = new HttpGet(uriBuilder.toString());
		        HttpResponse httpResponse = httpclient.execute(httpGet);
		        
		        int responseCode = httpResponse.getStatusLine().getStatusCode();
		        if (responseCode == 200) {
			        
			        InputStream inputStream = httpResponse.getEntity().getContent();
			        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			        StringBuilder builder = new StringBuilder();
			
			        String line = null;
			        // readLine drops line endings, so the body is joined into one string; the JSON
			        // parse doesn't need them.
			        while ((line = reader.readLine()) != null) {
			        	builder.append(line);
			        }
			        reader.close();
			        
			        try {
			        	JSONObject json = new JSONObject(builder.toString());
				        // The expected body is an "update" object holding "version" and "url". A
				        // missing key throws JSONException, which becomes an error result.
				        JSONObject updateObject = json.getJSONObject("update");
				        String version = updateObject.getString("version");
				        String relativeDownloadURL = updateObject.getString("url");
				        
				        result = new UpdateCheckResult();
				        
				        // Version "-1" means no update, and then no other field is read, so
				        // "description" is required only when an update is offered.
				        if (version.equals("-1")) {
				        	result.setUpdateAvailable(false);
				        } else {
				        	result.setUpdateAvailable(true);		
				        	result.setCurrentVersionName(args[0].currentVersionName);
				        	result.setNewVersion(version);
				        	result.setDownloadURL(new URL(SCHEME + relativeDownloadURL));
				        	result.setDescription(updateObject.getString("description"));
				        }
			        } catch (JSONException e) {
			        	logger.fine("JSONException exception, " + e.getLocalizedMessage());
			        	result = new UpdateCheckResult(e);
			        }
		        } else {
		        	// Any status other than 200, such as 404, becomes an error result without the
		        	// body being read.
		        	IOException e = new IOException("Check returned " + responseCode);
		        	result = new UpdateCheckResult(e);
		        }
		        
			} catch (ClientProtocolException e) {
				logger.fine("ClientProtocolException exception, " + e.getLocalizedMessage());
				result = new UpdateCheckResult(e);
			} catch (UnsupportedEncodingException e) {
				logger.fine("UnsupportedEncodingException exception, " + e.getLocalizedMessage());
				result = new UpdateCheckResult(e);
			} catch (IOException e) {
				logger.fine("IOException exception, " + e.getLocalizedMessage());
				result = new UpdateCheckResult(e);
			} finally {
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			
	        return result;
		}
		
		@Override
	    protected void onPostExecute(UpdateCheckResult result) {
			super.onPostExecute(result);
	        
			// Runs on the main thread. Error results carry the exception caught in doInBackground.
			if (result != null && !result.isError) {
				UpdateChecker.this.listener.checkComplete(result);
			} else {
				UpdateChecker.this.listener.errorOccurred(result.exception);
			}
	    }

		
	}

}
