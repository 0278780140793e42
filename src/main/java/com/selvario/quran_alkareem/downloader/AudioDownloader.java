/*
 * Builds the list of per-ayat MP3 URLs to download for the suras the user has checked, choosing
 * each reciter's base URL from GlobalScope. It also checks whether the device has a network
 * connection and can show a dialog that offers the Wi-Fi settings screen. The context and reciter
 * given to the constructor are used by every method.
 */
package com.selvario.quran_alkareem.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.selvario.quran_alkareem.GlobalScope;
import com.selvario.quran_alkareem.R;
import com.selvario.quran_alkareem.utils.Sura;

import java.util.ArrayList;

public class AudioDownloader {
	
	private Context context = null;
	private String reciter = null;
	private final String extension = ".mp3";
	
	
	public AudioDownloader(Context c, String r) {
		context = c;
		reciter = r;
	}


	/**
	 * Returns false when there is no active network, since getActiveNetworkInfo then gives null.
	 * Otherwise it reports whether that network is connected or connecting.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = 
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}


	public void showNoConnectionDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.no_connection));
		builder.setMessage(context.getString(R.string.no_connection2));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		        
		builder.setNegativeButton(context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
		});
		        
		// The neutral button leaves the dialog to open the system Wi-Fi settings, using the same
		// context that built the dialog.
		builder.setNeutralButton(context.getString(R.string.activate_wifi),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (context != null)
							context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
		});
		        
		// Cancelling, whether by the Cancel button or by back, ends up dismissing the dialog here.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		        
		builder.show();
	}

	
	/**
	 * Only checked suras add URLs, one per ayat, in list order. Sura and ayat numbers are parsed
	 * as ints, so non-numeric text throws NumberFormatException.
	 */
	public ArrayList<String> prepareFilesToDownload(ArrayList<Sura> suras) {
		
		ArrayList<String> al = new ArrayList<String>();
		for (Sura s : suras) {
			if (s.isChecked()) {
				int ayatsCount = Integer.parseInt(s.getAyatsNumber());
				// Pads the sura number to three digits: 7 becomes "007", 45 becomes "045" and 114
				// stays "114".
				String suraPrefix = "";
				if (Integer.parseInt(s.getSuraNumber()) < 10)
					suraPrefix = "00";
				else if (Integer.parseInt(s.getSuraNumber()) < 100)
					suraPrefix = "0";
				int i = 0;
				// Sura 1 gets one extra file and starts at 1, so 7 ayats give 001001 to 001008.
				// Sura 9 starts at 1 with no extra file. Every other sura starts at 0, so an
				// ayat-000 URL comes first, which DownloadService treats as the bismillah.
				if (s.getSuraNumber().equals("1"))
					ayatsCount++;
				if (s.getSuraNumber().equals("1") || s.getSuraNumber().equals("9"))
					i = 1;
				for (; i <= ayatsCount; i++) {
					String ayatPrefix = "";
					if (i < 10)
						ayatPrefix = "00";
					else if (i < 100)
						ayatPrefix = "0";
					// The default base is the parent URL plus the reciter and "/". An entry in the
					// reciter map replaces it, and a trailing slash is added if the entry lacks
					// one.
					String serverURL = GlobalScope.SERVER_PARENT_URL + reciter + "/";
					if (GlobalScope.RECITERS_URL_HASHMAP != null) {
						String url = GlobalScope.RECITERS_URL_HASHMAP.get(reciter);
						if (url != null)
							serverURL = url;
						if (!serverURL.endsWith("/"))
							serverURL = serverURL + "/";
					}
					// For example, sura 2, ayat 5 gives base + "002005.mp3".
					al.add(serverURL + suraPrefix + s.getSuraNumber() + ayatPrefix + i + ".mp3");
				}
			}
		}
		
		return al;
	}
	
}
