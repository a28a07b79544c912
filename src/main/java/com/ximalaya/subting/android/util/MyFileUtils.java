/*
 * Static helpers for external storage: measuring and deleting folders, clearing the image cache,
 * and saving or reading crash and download text files on the SD card. The SD-card methods first
 * check that storage is mounted and do nothing otherwise. They swallow I/O errors, so a write can
 * fail without notice and a read then returns null. writeDownloadSoundToSD and
 * getDownloadSoundFromSD must build the same file path.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;
import android.os.Environment;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;

import java.io.File;

public class MyFileUtils {

	/**
	 * Returns megabytes, adding each file's length divided by 1024 twice, and directories add
	 * nothing themselves; files of 1048576 and 524288 bytes give 1.5, and a missing path gives 0.
	 */
	public static double getDirSize(File file) {
		double size = 0;//MB
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] children = file.listFiles();
				for (File child : children) {
					size += getDirSize(child);
				}
			} else {
				size = file.length();
				size = size / 1024 / 1024;
			}
		}
		return size;
	}
	
	/**
	 * Deletes depth-first so that each directory is empty before its own delete call, because
	 * File.delete fails on a non-empty directory.
	 */
	public static void deleteFile(File file){
		if(file.exists()){
			if(file.isFile()){
				file.delete();
			}else if(file.isDirectory()){
				File[] files=file.listFiles();
				for(int i=0;i<files.length;i++){
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}
	
	/**
	 * Deletes only the direct entries of the cache folder; a subfolder that still has contents
	 * stays, since File.delete fails on it.
	 */
	public static void deleteFileForImage(){
		File file = new File(AppConstants.CACHE_DIR);
		if (file != null && file.isDirectory()) {
			File[] files = file.listFiles();
			for (File e : files) {
				e.delete();
			}
		}
	}
	
	public static void deleteFileFromSdcard(String path,String fileName){
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		if (sdCardExist && Environment.getExternalStorageDirectory().canWrite()) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	public static void writeCrashLogToSD(String info){
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  //判断sd卡是否存在
		if(sdCardExist){
			try{
				// writeStringToFile replaces any earlier content, so only the last crash text is
				// kept.
				String path = Environment.getExternalStorageDirectory().getPath() + "/ting/crash_log.txt";
				File file = new File(path);
				org.apache.commons.io.FileUtils.writeStringToFile(file, info);
			}catch (Exception e) {
				
			}
		}
	}
	
	private static String downloadDataFileName = "download_data.txt";
	public static void writeDownloadSoundToSD(String info){
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  //判断sd卡是否存在
		if(sdCardExist){
			try{
				// The file name is the MD5 of a fixed name, and getDownloadSoundFromSD builds the
				// identical path to read it back.
				String path = Environment.getExternalStorageDirectory().getPath() + "/subting/download/" + MD5.md5(downloadDataFileName);
				File file = new File(path);
				org.apache.commons.io.FileUtils.writeStringToFile(file, info);
			}catch (Exception e) {
				
			}
		}
	}
	
	public static String getDownloadSoundFromSD(){
		String str = null;
		String path;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  //判断sd卡是否存在
		if(sdCardExist){
			try{
				path = Environment.getExternalStorageDirectory().getPath() + "/subting/download/" + MD5.md5(downloadDataFileName);
				str = getStringFromFile(path);
			}catch (Exception e) {
			}
		}
		return str;
	}
	
	/**
	 * Returns null when storage is not mounted or reading fails, for example when the file does
	 * not exist.
	 */
	public static String getStringFromFile(String path){
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);  //判断sd卡是否存在
		String str = null;
		if(sdCardExist){
			try{
				File f = new File(path);
				str = org.apache.commons.io.FileUtils.readFileToString(f);
			}catch (Exception e) {
			}
		}
		return str;
	}
	
	public static final boolean isSourceInLocal(Context context, String trackId){
		// The blank check runs first, so DownloadHandler is never asked about an empty or blank
		// id.
		return (Utilities.isNotBlank(trackId) && DownloadHandler.hasDownloaded(trackId, context));
	}
	
	public static final boolean isSDcardPrepared(){
		String state = Environment.getExternalStorageState();
		if(state.equals(Environment.MEDIA_MOUNTED)){
			return true;
		} else {
			return false;
		}
	}
	
    /**
     * Only the shared state and states not listed count as invalid; mounted, read-only and
     * checking storage are treated as usable.
     */
    public static final boolean isSDcardInvalid() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return false;
		} else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			// we can only read the media
			return false;
		} else if (state.equals(Environment.MEDIA_SHARED)) {
			return true;
		} else if (state.equals(Environment.MEDIA_CHECKING)) {
			// the media is still being checked
			return false;
		} else {
			return true;
		}
	}

}
