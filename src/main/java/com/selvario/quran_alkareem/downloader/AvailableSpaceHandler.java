/*
 * Reports free space on the external storage volume as available blocks times block size, in bytes
 * or in whole megabytes rounded down by integer division.
 */
package com.selvario.quran_alkareem.downloader;

import android.os.Environment;
import android.os.StatFs;

public class AvailableSpaceHandler {

	public static long getExternalAvailableSpaceInBytes() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static long getExternalAvailableSpaceInMB() {
		return getExternalAvailableSpaceInBytes() / (1024 * 1024);
	}
}
