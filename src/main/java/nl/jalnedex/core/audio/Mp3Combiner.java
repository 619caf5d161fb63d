/*
 * Concatenates a list of MP3 assets byte for byte into one new file in the app cache directory and
 * returns its path, or null when no asset could be opened or an I/O error occurs. An asset that
 * fails to open is logged and left out, so the output holds only the ones found, in the given
 * order. Every output name starts with "audiocoach_", the marker the cleanup methods look for:
 * clearTempFile removes one path, and clearAllTempFiles walks the cache directory and deletes each
 * matching file.
 */
package nl.jalnedex.core.audio;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class Mp3Combiner {
		
	private static final String TAG = "Mp3Combiner";
	
	public static String combine(Context context, String[] filenames) {
		try {
			Log.i(TAG, "Combining " + filenames.length + " files into one.");
			
			String loadedFiles = "";
			
			ArrayList<InputStream> ins = new ArrayList<InputStream>();
			for (String filename : filenames) {
				InputStream input = null;
				try {
					// AssetManager.open throws FileNotFoundException for a missing asset; catching
					// it here means one missing name only drops that file instead of ending the
					// whole combine.
					input = context.getAssets().open(filename);
				} catch (FileNotFoundException ex) {
					Log.e(TAG, "Could not open audiocoach file", ex);
				}
				if (input == null) {
					Log.i(TAG, "FILE NOT FOUND: "+filename);
				} else {
					loadedFiles += filename + ", ";
					ins.add(input);
				}
			}
			
			if (ins.size()==0) {
				//no files to combine.
				return null;
			}
			
			File dir = context.getCacheDir();
			
			String guid = UUID.randomUUID().toString();
			// createTempFile adds its own random part between the prefix and ".mp3" and creates a
			// file that did not exist before, so each call writes to a fresh file.
			File outputFile = File.createTempFile("audiocoach_"+guid, ".mp3", dir);
			FileOutputStream fostream = new FileOutputStream(outputFile);
			int buffer_size = 1024;
			
			for (InputStream input : ins) {
                byte[] buffer = new byte[buffer_size];
                int count = 0;
                // Copies in 1024-byte chunks until read returns -1 at end of stream; the bytes are
                // appended as they are, with no frame or header handling.
                while ((count = input.read(buffer, 0, buffer_size)) > 0) {
                	fostream.write(buffer, 0, count);
                }
                input.close();
            }
			
			fostream.close();
			for (InputStream input : ins) {
				input.close();
			}
			
			Log.i(TAG, "Combined " + filenames.length + " files (" + loadedFiles + ") into: " + outputFile.getPath());
			return outputFile.getPath();
		} catch (FileNotFoundException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			return null;
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			return null;
		}
	}
	
	public static void clearTempFile(Context context, String path) {
		File f = new File(path);
		if (f != null) {
			// The log line is written whether or not delete returned true.
			f.delete();
			Log.i(TAG, "Removed temp file.");
		}
	}
	
	public static void clearAllTempFiles(Context context) {
		// Errors are only logged inside trimCache; no result reaches the caller.
		Mp3Combiner.trimCache(context);
		Log.i(TAG, "Removed all temp files.");
	}
	
	private static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory())
				deleteDir(dir);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Deletes the children depth first, then the directory itself, and goes on past a child
	 * that fails. A plain file is deleted only when its name contains "audiocoach_". Any other
	 * file is kept and counts as success, but it then makes the parent's delete fail.
	 */
	private static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			boolean allDeleted = true;
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					allDeleted = false;
				}
			}
			return allDeleted && dir.delete();
		}
		else if (dir.getName().contains("audiocoach_")) {
			Log.i(TAG, "Removed temp file: " + dir.getPath());
			return dir.delete();
		}
		return true;
	} 
	
}
