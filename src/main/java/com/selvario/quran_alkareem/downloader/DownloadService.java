/*
 * Runs as an IntentService that downloads each URL in QuranDownloader.listSourceFiles into the
 * directory named by the intent's "destRep" extra. It reports each stage, the per-file progress, a
 * lack of space and a lack of permission to a ResultReceiver, and each report uses one of the
 * result codes below. The static flags are shared with other code: stopDownload is checked before
 * each file so the loop can be halted, and isDownloading is true while the loop runs. A file that
 * already exists with the server-reported size is not downloaded again. Files for suras 1 and 9
 * are saved with their ayat number one lower, and ayat-000 URLs are fetched from sura 1's first
 * ayat.
 */
package com.selvario.quran_alkareem.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.selvario.quran_alkareem.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadService extends IntentService {

	
	public static boolean isDownloading = false;
	public static boolean stopDownload = false;
	/**
	 * The result codes sent with receiver.send so the receiver can tell progress, status text,
	 * no-space and no-permission messages apart.
	 */
	public final static int UPDATE_PROGRESS = 8344;
	public final static int UPDATE_INFORMATION = 8345;
	public final static int UPDATE_NO_SPACE = 8346;
	public final static int NO_PERMISSION = 8347;
	public static ResultReceiver receiver = null;
	/**
	 * Holds the most recent progress bundle so getLastBundle can return it.
	 */
	private static Bundle lastBundle = null;

	
	/**
	 * Creating the service clears both flags, so a stop request left over from earlier does not
	 * carry into a new instance.
	 */
	public DownloadService() {
		super("DownloadService");
		stopDownload = false;
		isDownloading = false;
	}

	
	public static void setReceiver(ResultReceiver rec) {
		receiver = rec;
	}
	
	
	/**
	 * Returns the text after the last '/'. With no slash, lastIndexOf gives -1, so the whole
	 * string is returned.
	 */
	private String extractFileName(String url) {
		if (url != null)
	    	return url.substring(url.lastIndexOf('/')+1, url.length());
		return url;
    }
	
	
	/**
	 * Takes the first three characters of the file name as the sura, for example "002005.mp3"
	 * gives "002". A name shorter than that throws StringIndexOutOfBoundsException.
	 */
	private String extractSura(String url) {
		if (url != null)
	    	return url.substring(url.lastIndexOf('/')+1, url.length()).substring(0, 3);
		return url;
    }
	
	
	/**
	 * Takes characters 3 to 5 of the file name as the ayat, for example "002005.mp3" gives "005".
	 */
	private String extractAyat(String url) {
		if (url != null)
	    	return url.substring(url.lastIndexOf('/')+1, url.length()).substring(3, 6);
		return url;
    }

	
	private void connecting(ResultReceiver receiver) {
    	Bundle resultData = new Bundle();
		resultData.putString("info", "Connecting...");
    	receiver.send(UPDATE_INFORMATION, resultData);
	}
	
	
	private void checkingFile(ResultReceiver receiver) {
    	Bundle resultData = new Bundle();
		resultData.putString("info", "Checking file...");
    	receiver.send(UPDATE_INFORMATION, resultData);
	}
	
	
	private void downloading(ResultReceiver receiver) {
    	Bundle resultData = new Bundle();
		resultData.putString("info", "Downloading...");
    	receiver.send(UPDATE_INFORMATION, resultData);
	}
	
	
	/**
	 * i is zero-based and shown one-based, so index 0 of 10 reads "File 1 of 10". This uses the
	 * static receiver, not a parameter.
	 */
	private void updateProgress(int i, int tot, int progress) {
    	Bundle resultData = new Bundle();
		resultData.putString("fileProgress", "File " + (i + 1) + " of " + tot);
		resultData.putInt("progress", progress);
		lastBundle = resultData;
    	receiver.send(UPDATE_PROGRESS, resultData);
	}
	
	
	private void noMoreSpaceAvailable(ResultReceiver receiver) {
		Bundle resultData = new Bundle();
		resultData.putString("no_space", getString(R.string.dl_no_space));
		receiver.send(UPDATE_NO_SPACE, resultData);
	}
	
	
	private void noPermission() {
		Bundle resultData = new Bundle();
		resultData.putString("no_permission", getString(R.string.no_permission));
		receiver.send(NO_PERMISSION, resultData);
	}
	
	
	/**
	 * File.length() is 0 for a missing file, so this is false unless len is also 0.
	 */
	private boolean isFileDownloaded(String path, int len) {
		
		File f = new File(path);
		if (f.length() == len)
			return true;
		else
			return false;
	}
	
	
	/**
	 * The comparison is strict. An unknown length of -1 passes whenever the free space is zero or
	 * more.
	 */
	private boolean isCardSpaceAvailable(int len) {
		
		long sdSpace = AvailableSpaceHandler.getExternalAvailableSpaceInBytes();
		if (sdSpace > len)
			return true;
		return false;
	}
	
	
	public static Bundle getLastBundle() {
		return lastBundle;
	}
	
	
	@Override
	protected void onHandleIntent(Intent i) {
		
        ArrayList<String> files = QuranDownloader.listSourceFiles;
        String destRep = i.getStringExtra("destRep");
        // The receiver from the intent replaces any receiver set earlier through setReceiver.
        receiver = i.getParcelableExtra("receiver");
        
        isDownloading = true;
    	
        if (files != null) {
        	// retried holds the index that was last retried, and -1 means none yet.
        	int retried = -1;
        	for (int j = 0; j < files.size() && !stopDownload; j++) {
		    
        		updateProgress(j, files.size(), 0);
        		connecting(receiver);
        		boolean isBismillah = false;
        		String file = files.get(j);
				try {
					
				    if (file.endsWith("000.mp3")) {
				    	// the bismillah audio is fetched as ayat 1 of sura 1
				    	file = file.substring(0, file.lastIndexOf("/") + 1) + "001001.mp3"; 
				    	isBismillah = true;
				    }
				    
	                HttpURLConnection connection = (HttpURLConnection) new
	                URL(file).openConnection();
	                
				    HttpURLConnection.setFollowRedirects(true);
	                connection.setInstanceFollowRedirects( true );
	                connection.setUseCaches(true);
	                
	                connection.setRequestMethod("GET");
	                connection.setRequestProperty(
	                    "User-Agent",
	                    "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 " +
	                    "Firefox/3.5.2 (.NET CLR 3.5.30729)");

	                connection.connect();
	                checkingFile(receiver);
	                // This is -1 when the server sends no length.
	                int fileLength = connection.getContentLength();
	                
	                // When space is short, this sets the stop flag and skips this file, which ends
	                // the loop.
	                if (!isCardSpaceAvailable(fileLength)) {
		        		noMoreSpaceAvailable(receiver);
		        		stopDownload = true;
		        		isDownloading = false;
		        		continue;
	                }
	        		
	                // The output name comes from the listed URL, not the rewritten one. For suras
	                // 1 and 9 the ayat is lowered by one, so 001001 is saved as 001000, 001008 as
	                // 001007 and 009001 as 009000.
	                String s = extractSura(files.get(j));
	                String outputFileName;
	                if (s.startsWith("001") || s.startsWith("009")) {
	                	int ayat = Integer.parseInt(extractAyat(files.get(j)));
	        			ayat -= 1;
	        			String ayatPrefix = "";
	        			if (ayat < 10)
	    					ayatPrefix = "00";
	    				else if (ayat < 100)
	    					ayatPrefix = "0";
	        			outputFileName = s + ayatPrefix + ayat + ".mp3";
		            }
		            else {
		            	// A bismillah is saved under the sura it was listed for: the URL ending
		            	// 002000.mp3 is fetched from 001001.mp3 but saved as 002000.mp3.
		            	if (isBismillah)
		            		outputFileName = extractFileName(files.get(j)).substring(0, 3) + "000.mp3";
		            	else
		            		outputFileName = extractFileName(file);
	            	}
	                File f = new File(destRep + outputFileName);
	                // An existing file of the same size is reported as 100% and its connection is
	                // not read.
	                if (f.exists() && (f.length() == fileLength))
	                	updateProgress(j, files.size(), 100);
	                else {
	                	
                	downloading(receiver);
  		                InputStream input = null;
  		                OutputStream output = null;
  		                try {
  		                
  		                input = new BufferedInputStream(connection.getInputStream());
  		                output = new FileOutputStream(destRep + outputFileName);

  		                byte data[] = new byte[1024];
  		                long total = 0;
  		                int count;
  		                while ((count = input.read(data)) != -1) {
  		                    total += count;
  		                    // Progress is a percentage of the reported length, for example 512 of
  		                    // 2048 bytes gives 25.
  		                    updateProgress(j, files.size(), (int) (total * 100 / fileLength));
  		                    output.write(data, 0, count);
  		                }
  		
	
  		                output.flush();
  		                output.close();
  		                input.close();
			                
				        // If the written size does not match a known reported length, the same index
				        // is retried once.
				        if (fileLength >= 0 && !isFileDownloaded(destRep + outputFileName, fileLength) && retried != j) {
				        	// j-- together with the loop's j++ returns to the same index. Because
				        	// retried equals j afterwards, a second mismatch moves on.
				        	retried = j;
				        	j--;
				        	Log.e("", "redownloading " + outputFileName);
				        }
		                } catch (FileNotFoundException e) {
		                	// A file missing on the server is not a permission problem.
		                	if (connection.getResponseCode() >= 400)
		                		throw e;
		                	// Any other FileNotFoundException, such as an output file that cannot
		                	// be opened, stops the loop and sends the no-permission message.
		                	stopDownload = true;
		                	noPermission();
		                } finally {
		                	if (output != null)
		                		output.close();
		                	if (input != null)
		                		input.close();
		                }
	                }
					
				} catch (IOException e) {
					// Network and write errors, including the rethrown server error, are only
					// logged, and the loop goes on with the next file.
					Log.e("", "erreur lors du traitement: " + e.toString());
					e.printStackTrace();
				}
        	}
        	// After the loop ends, a progress of 1000, outside the 0 to 100 per-file range, is
        	// sent and also becomes the last bundle.
        	updateProgress(0, 0, 1000);
        	// Both flags are cleared, so the next intent starts a fresh run.
        	stopDownload = false;
        	isDownloading = false;
        }
	}

}
