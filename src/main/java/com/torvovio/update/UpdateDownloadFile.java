/*
 * Downloads an update file over HTTP in the background into a new, randomly named file, and
 * reports progress and the final outcome to a listener. downloadFile picks the destination name,
 * records it and starts a DownloadFile task. The task reads the whole response into memory,
 * publishing progress about every half percent, and then writes the bytes to disk.
 * getDownloadedFile returns the recorded path, which the task clears on failure.
 */
package com.torvovio.update;

import android.os.AsyncTask;
import android.util.Log;

import com.torvovio.vario.listeners.IUpdatingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class UpdateDownloadFile {

	private static final String TAG = UpdateDownloadFile.class.getSimpleName();
	private IUpdatingListener listener = null;
	private File downloadedFile = null;
	
	/**
	 * Here `to` is a directory, and the file inside it gets a UUID name with the .fbu extension,
	 * so repeated downloads don't overwrite each other. The path is recorded before the task
	 * starts, so getDownloadedFile returns it even while the download is still running.
	 */
	public void downloadFile(URL from, File to, IUpdatingListener listener) {
		this.listener = listener;
		DownloadParams params = new DownloadParams(from, to);
		params.destination = new File(params.destination , UUID.randomUUID().toString() + ".fbu");
		this.downloadedFile = params.destination;
		new DownloadFile().execute(params);
		
	}
	
	public File getDownloadedFile()
	{
		return this.downloadedFile;
	}
	
	private class DownloadParams {
		URL source = null;
		File destination = null;
		
		public DownloadParams(URL source, File destination) {
			this.source = source;
			this.destination = destination;
		}
	}
	
	private class DownloadFile extends AsyncTask<DownloadParams, UpdateProgress, Boolean> {

		@Override
		protected Boolean doInBackground(DownloadParams... args) {
			URL downloadURL = args[0].source;
			File destinationFile = args[0].destination;
		    
			Log.d(TAG, "Downloading file from " + downloadURL.toString());
			Log.d(TAG, "Downloading file to " + destinationFile.toString());
			
			boolean error = false;
			
			try {
		        DefaultHttpClient httpclient = new DefaultHttpClient();	        
		        HttpGet httpGet = new HttpGet(downloadURL.toString());
		        HttpResponse response = httpclient.execute(httpGet);
		        // An error status has no update in its body, so nothing is saved.
		        if (response.getStatusLine().getStatusCode() != 200) {
		        	throw new IOException("Download returned " + response.getStatusLine().getStatusCode());
		        }
		        
		        HttpEntity entity = response.getEntity();
		        long lengthOfFile = entity.getContentLength();

		        InputStream in = entity.getContent();
		        BufferedInputStream bis = new BufferedInputStream(in);
		 
		        ByteArrayBuffer baf = new ByteArrayBuffer(4096);
		        
		        long total = 0;
		        // This gives about 200 progress reports per download. For 10000 bytes the
		        // increment is 50, so reports fire after bytes 51, 101 and so on. Below 200 bytes,
		        // or with an unknown length of -1, the increment is 0 and every byte reports.
		        long updateIncrement = lengthOfFile / 200;
		        long updateCurrent = updateIncrement;
		        
		        int current = 0;
		        while ((current = bis.read()) != -1) {
		        	baf.append((byte) current);
		        	total += 1;
		        	
		        	if (total > updateCurrent) {
		        		UpdateProgress progress = new UpdateProgress(UpdateStatus.Downloading, total, lengthOfFile, null);
		        		this.publishProgress(progress);
		        		updateCurrent += updateIncrement;
		        	}
		        }
		        bis.close();
		        httpclient.getConnectionManager().shutdown();
		        
		        // The file is opened only after the whole body has arrived, so a failed read
		        // creates no file.
		        FileOutputStream fos = new FileOutputStream(destinationFile);
		        fos.write(baf.toByteArray());
		        fos.close();
		        
		        Log.d(TAG, "Download complete");
		        
			} catch (IOException e) {
				Log.e(TAG, "Failed to download update", e);
				error = true;
			}
			
			return !error;
		}
		
		@Override
	    protected void onProgressUpdate(UpdateProgress... progress) {
			super.onProgressUpdate(progress);
	        // Runs on the main thread; each publishProgress call passes a single UpdateProgress.
	        UpdateDownloadFile.this.listener.updatingProgress(progress[0]);
	    }
		
		@Override
	    protected void onPostExecute(Boolean success) {		
			super.onPostExecute(success);
	        
			if (success) 
			{
				UpdateDownloadFile.this.listener.updatingComplete(UpdateResult.Success);
				
			} 
			else 
			{
				UpdateDownloadFile.this.listener.updatingComplete(UpdateResult.UnknownError);
				// The listener is called first, so inside updatingComplete getDownloadedFile still
				// returns the path; afterwards it returns null.
				UpdateDownloadFile.this.downloadedFile = null;
			}
	    }
		
	}
	
}
