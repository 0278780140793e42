/*
 * Lists the suras of the reciter picked in the spinner with how many audio files each has on
 * storage, and lets the user check suras to download through DownloadService or to delete from the
 * reciter's folder. Each reciter change, refresh, delete or finished download goes through
 * displayResultInThread, which counts matching mp3 files per sura on a worker thread, builds a new
 * QuranDownloaderListAdapter and then updates the count labels on the UI thread. The shared
 * selection state is the static SURAS_DLD list, whose entries are checked by the list, the
 * check-all box and the adapter, and read by the delete and download paths. Download progress
 * reaches the shared progress dialog through DownloadReceiver, which can be reattached to a
 * running service when the download button is pressed again.
 */
package com.selvario.quran_alkareem.downloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.FileBrowserActivity;
import com.selvario.quran_alkareem.utils.Sura;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class QuranDownloader extends Activity {

	private ListView lv;
	/**
	 * Spinner position of the reciter selected when onCreate finished; newVal starts equal to it.
	 */
	private int firstDisplay = 0;
	/**
	 * Active filter: 0 all, 1 downloaded, 2 not downloaded, 3 incomplete, matching the radio
	 * buttons in the filter dialog.
	 */
	private int currDisplayType = 0;
	/**
	 * Static, so the selection survives in the class rather than the activity instance; item
	 * clicks index it by list position and the delete loop walks it in full.
	 */
	public static ArrayList<Sura> SURAS_DLD; 
	private CheckedTextView checkAllView;
	private QuranDownloaderListAdapter adapter;
	private String[] recitersValues;
	private GlobalScope globalScope;
	private TextView totalSurasTxt, totalFilesTxt, freeSpaceTxt, surasDisplayedTxt;
	private Spinner recitersView;
	/**
	 * Index into recitersValues for the current reciter; every path that builds a folder name
	 * reads recitersValues[newVal], so it must be updated before reloading.
	 */
	private int newVal = firstDisplay;
	/**
	 * The load and delete dialogs are kept in fields so the worker threads can dismiss them after
	 * their work.
	 */
	private ProgressDialog progressDialog = null, progressDelete = null;
	/**
	 * Created with the activity, so posts made from worker threads run on the thread that built
	 * the activity and may touch views.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Filled by launchDownload just before the service starts; it is published here, not in the
	 * intent extras.
	 */
	public static ArrayList<String> listSourceFiles;
	/**
	 * Static and rebuilt on each onCreate; both the download button and DownloadReceiver update
	 * this same instance.
	 */
	private static ProgressDialog mProgressDialog;
	private static final String CHANNEL_ID = "download_audio_channel";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.quran_downloader);
        Button dldBtn = (Button) findViewById(R.id.btn_dld);
        Button deleteBtn = (Button) findViewById(R.id.btnDelete_dld);
        ImageView filterView = (ImageView) findViewById(R.id.filter_dld);
        ImageView refreshView = (ImageView) findViewById(R.id.refresh_dld);
        checkAllView = (CheckedTextView) findViewById(R.id.checkAll_dld);
        recitersView = (Spinner) findViewById(R.id.reciters_dld);
        totalSurasTxt = (TextView) findViewById(R.id.totalSuraTxt);
        totalFilesTxt = (TextView) findViewById(R.id.totalFilesTxt);
        freeSpaceTxt = (TextView) findViewById(R.id.freeSpaceTxt);
        surasDisplayedTxt = (TextView) findViewById(R.id.surasDisplayedTxt);
        globalScope = new GlobalScope(this);
        recitersView.setOnItemSelectedListener(new RecitersAdapter());
        lv = (ListView) findViewById(R.id.lv_dld);
        recitersValues = getResources().getStringArray(R.array.reciters_values);
        
        // Create progress dialog
        mProgressDialog = new ProgressDialog(QuranDownloader.this);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setMessage("");
        mProgressDialog.setTitle(" ");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, 
        		getString(R.string.dl_abort), 
        		new DialogInterface.OnClickListener() {
                    // Ask the download service to stop
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Only raises a flag on the service; the dialog closes through the default
                    	// button handling while the service itself decides when to stop.
                    	DownloadService.stopDownload = true;
                    }
        });
        mProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, 
        		getString(R.string.dl_hide_dialog),
        		new DialogInterface.OnClickListener() {
        	        // Hide dialog while downloading
            		@Override
        			public void onClick(DialogInterface dialog, int which) {
        				// Hides rather than dismisses, so the same dialog can be shown again with
        				// its progress when the download button is pressed while the service is
        				// still running.
        				mProgressDialog.hide();
        				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        			}
        });
        
        // Check download
        dldBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Restore free space label (set black if it shows red, set
				// normal if it shows bold)
				freeSpaceTxt.setTextColor(Color.BLACK);
				// Undoes the red bold style that DownloadReceiver sets when it gets
				// UPDATE_NO_SPACE.
				freeSpaceTxt.setTypeface(null, Typeface.ITALIC);
				
				// A new download starts only when the service reports none running; otherwise the
				// press just reattaches to the running one.
				if(DownloadService.isDownloading==false){
			        // Downloads go to external storage, so nothing starts unless it is mounted
			        // read-write.
			        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			        if(isSDPresent){
			        	// launch download in background while showing progress bar
			        	launchDownload();
			        }else{
			        	AlertDialog alertDialog = new AlertDialog.Builder(QuranDownloader.this).create();
			        	alertDialog.setTitle(getString(R.string.no_sdcard));
			        	alertDialog.setMessage(getString(R.string.no_sdcard_detected));
			        	alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog, int which) {
			        			try {alertDialog.dismiss();} catch (IllegalArgumentException e) {Log.e("", "view not found");}
			        		}
                    	});
                    	alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    	alertDialog.show();
			        }	
				}else{
					// Display a progress bar that shows the progress of the downloading thread 
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					
					// A fresh receiver replaces any one bound to an earlier activity instance, so
					// progress updates reach this screen's dialog.
					DownloadService.setReceiver(new DownloadReceiver(new Handler()));
					// The last bundle the service stored lets the dialog open at the current
					// progress instead of starting empty.
					final Bundle resultData = DownloadService.getLastBundle();
					if(resultData!=null){
		            	int progress = resultData.getInt("progress");
		            	String filePos = resultData.getString ("fileProgress");
		            	mProgressDialog.setProgress(progress);
		            	mProgressDialog.setTitle(filePos);
		                mProgressDialog.show();
		                // A stored progress of 1000 is the completion signal, the same value
		                // DownloadReceiver treats as finished, so the dialog is closed at once.
		                if (progress == 1000){
		                	try {mProgressDialog.dismiss();} catch (IllegalArgumentException e) {Log.e("", "view not found");}
		                	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		                    Toast.makeText(QuranDownloader.this, R.string.download_complete, Toast.LENGTH_LONG).show();
		                }
		            }else{
		            	mProgressDialog.show();
		            }
				}
			}
        });
        
        // Check delete
        deleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteFilesInThread();
			}
        });
        
        // Check refresh
        refreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayResultInThread();
			}
        });
        
        // Check filter view
        filterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(QuranDownloader.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.quran_downloader_filter);
                dialog.show();
                RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.radiogroup_dld);
                // Preselects the radio button for the active filter; any value outside 0 to 3
                // falls back to All.
                switch (currDisplayType) {
				case 0:
					rg.check(R.id.radioAll_dld);
					break;
				case 1:
					rg.check(R.id.radioDownloaded_dld);
					break;
				case 2:
					rg.check(R.id.radioNotDownloaded_dld);
					break;
				case 3:
					rg.check(R.id.radioIncomplete_dld);
					break;
				default:
					rg.check(R.id.radioAll_dld);
					break;
				}
                // Choosing an option applies the filter, closes the dialog and recomputes every
                // label, since the visible rows and their counts change.
                rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						if(R.id.radioAll_dld==checkedId){
							currDisplayType = 0;
                    	}
                    	if(R.id.radioDownloaded_dld==checkedId){   
                    		currDisplayType = 1;
                    	}	
                    	if(R.id.radioNotDownloaded_dld==checkedId){     
                    		currDisplayType = 2;
                    	}
                    	if(R.id.radioIncomplete_dld==checkedId){
                    		currDisplayType = 3;
                    	}
                    	adapter.filterView(currDisplayType);
                    	try {dialog.dismiss();} catch (IllegalArgumentException e) {Log.e("", "view not found");}
                    	
                    	// Filtering resets the check-all box, whose state no longer matches the
                    	// newly visible rows.
                    	checkAllView.setChecked(false);
        		        totalSurasTxt.setText(getString(R.string.total_suras)+": "+adapter.getSelectedSurasCount());
        		        totalFilesTxt.setText(getString(R.string.total_files)+": "+adapter.getFilesCount());
        		        freeSpaceTxt.setText(getString(R.string.free_space)+": "+AvailableSpaceHandler.getExternalAvailableSpaceInMB()+" Mb");
        		        surasDisplayedTxt.setText(String.format(getString(R.string.suras_displayed), adapter.getCount()));
					}
                });
			}
		});
        
        // Check all checkbox
        checkAllView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle reads the box's state before flipping it, then applies the new state
				// to every entry in SURAS_DLD.
				if(checkAllView.isChecked()){
					checkAllView.setChecked(false);
					if(SURAS_DLD!=null){
						for (Sura sura : SURAS_DLD) {
							sura.setChecked(false);
						}
					}
				}else{
					checkAllView.setChecked(true);
					if(SURAS_DLD!=null){
						for (Sura sura : SURAS_DLD) {
							sura.setChecked(true);
						}
					}
				}
				// Rows only redraw their check marks after the adapter is told the data changed.
				adapter.notifyDataSetChanged();
				totalSurasTxt.setText(getString(R.string.total_suras)+": "+adapter.getSelectedSurasCount());
				totalFilesTxt.setText(getString(R.string.total_files)+": "+adapter.getFilesCount());
				surasDisplayedTxt.setText(String.format(getString(R.string.suras_displayed), adapter.getCount()));
			}
		});
        
        // OnItem click
        lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View selectedView,
					int position, long id) {
				// Toggles both the row view and the model entry at the same position, which
				// assumes the list position indexes SURAS_DLD directly.
				CheckedTextView tv = (CheckedTextView) selectedView.findViewById(R.id.title);
				if(tv.isChecked()){
					tv.setChecked(false);
					SURAS_DLD.get(position).setChecked(false);
				}else{
					tv.setChecked(true);
					SURAS_DLD.get(position).setChecked(true);
				}
				
				totalSurasTxt.setText(getString(R.string.total_suras)+": "+adapter.getSelectedSurasCount());
				totalFilesTxt.setText(getString(R.string.total_files)+": "+adapter.getFilesCount());
			}
		});
        
        // read last reciter value saved and set spinner to this value
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the saved reciter; if its value is not found in recitersValues the spinner
        // keeps its default selection.
        String reciter = prefs.getString("reciters", GlobalScope.DEFAULT_RECITER);
        for (int i = 0; i < recitersValues.length; i++) {
			if(recitersValues[i].equals(reciter)){
				recitersView.setSelection(i);
				break;
			}
		}
        // init new value
        newVal = firstDisplay = recitersView.getSelectedItemPosition();
	}
	
	/**
	 * Starts a download for the checked suras of the current reciter, or shows a no-connection
	 * dialog when offline.
	 */
	private void launchDownload(){
		AudioDownloader audioDownloader = new AudioDownloader(this, recitersValues[newVal]);
		if(!audioDownloader.isOnline()){
			audioDownloader.showNoConnectionDialog();
		}else{
			// Target folder is the base directory plus the reciter value, e.g. base/reciterX/,
			// with a trailing slash so file names can be appended directly.
			String destRep = globalScope.getRep()+"/"+recitersValues[newVal]+"/";
			File tmp = new File(destRep);
			if(!tmp.exists()){
				Log.e("", destRep+"-> not exists, creating tree");
				tmp.mkdirs();
			}else{
				Log.e("", destRep+"-> already exists");
			}
            // The file list must be prepared from SURAS_DLD before the service is started.
            listSourceFiles = audioDownloader.prepareFilesToDownload(SURAS_DLD);
            
            mProgressDialog.show();
            // Keeps the screen on while the progress dialog is visible; it is cleared on
            // completion or when the dialog is hidden.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Intent intent = new Intent(this, DownloadService.class); 
            intent.putExtra("destRep", destRep);    
            // The receiver passed in the intent is how the service reports progress, information,
            // no-space and permission results back to this activity.
            intent.putExtra("receiver", new DownloadReceiver(new Handler()));
            startService(intent);
		}
	}
	
	/**
	 * Runs on the worker thread from deleteFilesInThread and removes the per-ayat mp3 files of
	 * every checked sura in the current reciter's folder.
	 */
	private void deleteFiles(){
		String destRep = globalScope.getRep()+"/"+recitersValues[newVal]+"/";
		String extension = ".mp3";
		File tmp = new File(destRep);
	    if(tmp.exists()){
	    	for (Sura sura : SURAS_DLD) {
				if(sura.isChecked()==true){
					// Sura and ayat numbers are padded to three digits to build names; e.g. sura 2
					// and ayat 5 give 002005.mp3.
					int suraLen = Integer.parseInt(sura.getAyatsNumber());
					String suraPrefix = "";
					if(Integer.parseInt(sura.getSuraNumber())<10) suraPrefix = "00";
					else if(Integer.parseInt(sura.getSuraNumber())<100) suraPrefix = "0";
					
					// Sura 1 gets one extra index, so with an ayat count of 7 the loop tries
					// indices 0 through 8.
					if(sura.getSuraNumber().equals("1")) suraLen++;
					
					// The range starts at 0 and includes suraLen, so index 0 is tried for every
					// sura.
					for (int i = 0; i <= suraLen; i++) {
						String ayatPrefix = "";
						if(i<10) ayatPrefix = "00";
						else if(i<100) ayatPrefix = "0";
						File f = new File(destRep+suraPrefix+sura.getSuraNumber()+ayatPrefix+i+extension);
						// The result of delete is ignored, so files that do not exist are skipped
						// without error.
						f.delete();
					}
				}
			}
	    	
	    	// The refresh is posted to the UI thread because displayResultInThread opens a dialog;
	    	// it only runs when the folder exists.
	    	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					displayResultInThread();
				}
			});
	    }
	}
	
	/**
	 * Shows a blocking spinner, deletes on a background thread, then dismisses it even when
	 * deleteFiles throws, since that exception is swallowed.
	 */
	private void deleteFilesInThread(){
		try{
			progressDelete = ProgressDialog.show(QuranDownloader.this, getString(R.string.deleting), getString(R.string.please_wait), true);
			new Thread() {
				public void run() {
					try{
						deleteFiles();
					}catch(Exception e){}
					try {progressDelete.dismiss();} catch (IllegalArgumentException e) {Log.e("", "view not found");}
				}
			}.start();
		}catch (Exception e){
			Log.e("", e+"");
		}
	}
	
	
	/**
	 * Shows a loading dialog, rebuilds the adapter off the UI thread, then refreshes the labels on
	 * the UI thread.
	 */
	private void displayResultInThread(){
		try{
			Log.e("", "displaying result in thread");
			// The local final copy lets the worker thread dismiss this exact dialog, even if the
			// field is later replaced by another call.
			final ProgressDialog loading = progressDialog = ProgressDialog.show(QuranDownloader.this, getString(R.string.loading), getString(R.string.please_wait), true);
			new Thread() {
				public void run() {
					try{
						displayResult();
					}catch(Exception e){
						Log.e("", "QuranDownloader, displayResultInThread: "+e.getMessage());
						e.printStackTrace();
					}
					Log.e("", "dismissing progress dialog");
					try {loading.dismiss();} catch (IllegalArgumentException e) {Log.e("", "view not found");}
					
					// Label updates are queued after the adapter post made inside displayResult;
					// if that call failed before creating an adapter, the counts show zero.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int selectedSurasCount = 0;
							int filesCount = 0;
							int count = 0;
							if(adapter!=null){
								selectedSurasCount = adapter.getSelectedSurasCount();
								filesCount = adapter.getFilesCount();
								count = adapter.getCount();
							}
							checkAllView.setChecked(false);
					        totalSurasTxt.setText(getString(R.string.total_suras)+": "+selectedSurasCount);
					        totalFilesTxt.setText(getString(R.string.total_files)+": "+filesCount);
					        freeSpaceTxt.setText(getString(R.string.free_space)+": "+AvailableSpaceHandler.getExternalAvailableSpaceInMB()+" Mb");
					        surasDisplayedTxt.setText(String.format(getString(R.string.suras_displayed), count));
						}
					});
				}
			}.start();
		}catch (Exception e){
			Log.e("", e+"");
		}
	}
	
	/**
	 * Builds a new adapter from the per-sura file counts; only setting it on the ListView is
	 * handed to the UI thread.
	 */
	private void displayResult(){
		String reciter = recitersValues[newVal];
		int tab[] = getTotalForReciter(reciter);
		// The adapter takes boxed Integers, so the 114 counts are copied one by one.
		Integer[] tab2 = new Integer[tab.length];
		Log.e("", "displayResult, tab.length = "+tab.length);
		for (int i = 0; i < tab.length; i++) {
			tab2[i] = tab[i];
		}
		adapter = new QuranDownloaderListAdapter(this, tab2);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				
				lv.setAdapter(adapter);
				surasDisplayedTxt.setText(String.format(getString(R.string.suras_displayed), adapter.getCount()));
			}
		});
	}
	
	/**
	 * Returns 114 counts, where index i-1 is the number of mp3 files in the reciter's audio folder
	 * whose names start with the three-digit number of sura i.
	 */
	private int[] getTotalForReciter(String reciter){
		int[] tabTot = new int[114];
		String audioRep = globalScope.getAudioRep(reciter);
		Log.e("", "audioRep = "+audioRep);
		File f = new File(audioRep);
		Log.e("", "reciter = "+reciter);
	    for (int i = 1; i <= 114; i++) {
	    	final int surah = i;
	    	FilenameFilter filter = new FilenameFilter() {
	            public boolean accept(File directory, String fileName) {
	            	// Matching is by prefix, so for sura 12 any name starting with 012 and ending
	            	// in .mp3 is counted.
	            	return (fileName.startsWith(formatSuraNumber(surah)) 
	        				&& fileName.endsWith(".mp3"));
	            }
	        };
	        String[] tab = null;
	        if(f!=null){
	        	try{
	        		tab = f.list(filter);
	        	}catch(Exception e){
				}
	        }
	        // File.list returns null when the path is not a readable directory, and the catch
	        // above leaves tab null too, so both cases count as 0.
	        if(tab==null) tabTot[i-1] = 0;
	        else tabTot[i-1] = tab.length;
	    }
		return tabTot;
	}
	
	/**
	 * Pads to three digits: 7 becomes 007, 45 becomes 045, 114 stays 114.
	 */
	private String formatSuraNumber(int surah){
		String numSourate = "";
		if (surah < 10)numSourate = "00";
	    else if (surah < 100) numSourate = "0";
	    numSourate = numSourate + surah;
	    return numSourate;
	}
	
	/**
	 * Opens the directory browser at the base audio directory; request code 15 ties its answer to
	 * onActivityResult.
	 */
	@SuppressWarnings("unused")
	private void showFileExplorer(){
		GlobalScope gs = new GlobalScope(this);
		String startDir = gs.getRep();
        Intent fileExploreIntent = new Intent("com.selvario.quran_alkareem.utils.androidfilebrowser.SELECT_DIRECTORY_ACTION",null,this,FileBrowserActivity.class);
        fileExploreIntent.putExtra("com.selvario.quran_alkareem.utils.androidfilebrowser.directoryPath", startDir);
        startActivityForResult(fileExploreIntent, 15);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("", "result");
	    // A chosen directory is stored under the audioRep preference and confirmed with a toast; a
	    // cancelled result changes nothing.
	    if(requestCode==15){
	    	Log.e("", "request code = 15");
	        if (resultCode == Activity.RESULT_OK) {
	            Log.e("", "result code == OK");
	            String newDir = data.getStringExtra("com.selvario.quran_alkareem.utils.androidfilebrowser.directoryPathRet"); 
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	            Editor edit = prefs.edit();
	            edit.putString("audioRep", newDir);
	            edit.commit();
	            Toast.makeText(this, getString(R.string.new_path)+": "+newDir, Toast.LENGTH_LONG).show();
	        }
	     }
	 }
	
	/**
	 * Reacts to a reciter choice by resetting the filter to All and reloading counts for the new
	 * reciter.
	 */
	private class RecitersAdapter implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// newVal is set before the reload because displayResult reads recitersValues[newVal].
			newVal = pos;
			currDisplayType = 0;
			displayResultInThread();
			if(adapter!=null) adapter.filterView(currDisplayType);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
		
	}
	
	@SuppressLint("HandlerLeak")
	private class DownloadReceiver extends ResultReceiver{
		public DownloadReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			
			// Progression
			if (resultCode == DownloadService.UPDATE_PROGRESS) { 
	        	// A progress value of 1000 means the whole download finished; lower values just
	        	// move the bar and set the title to the file position.
	        	int progress = resultData.getInt("progress");
	        	String filePos = resultData.getString ("fileProgress");
	        	
	        	// Update progression bar
	        	mProgressDialog.setProgress(progress);
	        	mProgressDialog.setTitle(filePos);
	        	
	        	// If download completed
	            if (progress == 1000){
	            	// Dismiss progress dialog
	            	try{
	            		try {mProgressDialog.dismiss();} catch (IllegalArgumentException e) {Log.e("", "view not found");}
	            	}catch(Exception e){
	            		Log.e("", "onReceiveResult in QuranDownloader: "+e);
	            	}
	            	
	            	// After completion the keep-screen-on flag is cleared and the counts are
	            	// reloaded so the new files show in the list.
	            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	                // Display downloaded result
	            	displayResultInThread();
	                Toast.makeText(QuranDownloader.this, R.string.download_complete, Toast.LENGTH_LONG).show();
	            }
		    }
			
			// Information message
			if(resultCode == DownloadService.UPDATE_INFORMATION){
				String information = resultData.getString ("info");
				mProgressDialog.setMessage(information);
	        	// New information starts a new step, so the bar is reset to zero.
	        	mProgressDialog.setProgress(0);
			}
			
			// Handle download when no space is available
			if(resultCode == DownloadService.UPDATE_NO_SPACE){
				String information = resultData.getString ("no_space");
				mProgressDialog.setMessage(information);
			    
				// Marks the free-space label in red bold; the download button restores it on its
				// next press.
				freeSpaceTxt.setTextColor(Color.RED);
				freeSpaceTxt.setTypeface(null, Typeface.BOLD);
			}
			
			/* Handle permission error */
			if(resultCode == DownloadService.NO_PERMISSION){
				// Dismiss progression bar if needed
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					try{mProgressDialog.dismiss();} catch (IllegalArgumentException e) {Log.e("", "view not found");}
				}	
				
				showPermissionDialog();
			}
		}
		
		/**
		 * Reuses the audio plugin dialog layout to explain the missing storage permission; the
		 * directory-change button is hidden, so only Cancel is usable.
		 */
		public void showPermissionDialog(){
			final Dialog permissionDialog = new Dialog(QuranDownloader.this);
			permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			permissionDialog.setContentView(R.layout.audio_plugin_dialog);
	    	TextView txt1 = (TextView) permissionDialog.findViewById(R.id.audio_plugin_title);
	    	TextView txt2 = (TextView) permissionDialog.findViewById(R.id.audio_plugin_body1);
	    	TextView txt3 = (TextView) permissionDialog.findViewById(R.id.audio_plugin_body2);
	    	LinearLayout ll = (LinearLayout) permissionDialog.findViewById(R.id.llAudioDialog);
	    	Button btnOk = (Button) permissionDialog.findViewById(R.id.audio_plugin_button_ok);
	    	Button btnCancel = (Button) permissionDialog.findViewById(R.id.audio_plugin_button_cancel);
	    	String body = getString(R.string.no_permission);
	    	String kitkat = getString(R.string.no_permission_kikat);
			
	    	txt1.setText(getString(R.string.no_permission_title));
	    	txt2.setText(body);
	    	txt3.setText(kitkat);
	    	txt1.setTextColor(Color.BLUE);
			ll.setBackgroundResource(R.drawable.lib_val2);
			
	    	// The KitKat note is only shown from API 19
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT){
				txt3.setVisibility(TextView.GONE);
			}	
			btnOk.setText(getString(R.string.change_dir));
			
			// change directory not used
			btnOk.setVisibility(Button.GONE);
				
			// Set on click for cancel button
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {permissionDialog.dismiss();} catch (IllegalArgumentException e) {Log.e("", "view not found");}
				}});
	    	
			// Set on click for ok button
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {permissionDialog.dismiss();} catch (IllegalArgumentException e) {Log.e("", "view not found");}
				}});
			
			permissionDialog.show();
		}
	}
}
