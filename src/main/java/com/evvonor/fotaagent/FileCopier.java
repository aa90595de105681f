/*
 * Copies single files and whole directory trees on the file system. copyDir walks the source
 * recursively and asks FolderBuilder to create each subfolder under the destination before copying
 * that folder's contents. It hands each plain file to copyFile, which streams the bytes across in
 * 1024-byte chunks.
 */
package com.evvonor.fotaagent;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCopier {

	public String TAG = "FileCopier";
	private FolderBuilder mFolderBuilder = new FolderBuilder();

	// Only one file. buffer size: 1024
    public void copyFile(File sourcepath, File destpath) throws IOException {

        BufferedInputStream in = null;
        BufferedOutputStream out= null;

    	// A missing destination is created empty first; opening the output stream then truncates
    	// any existing file, so old contents are always replaced.
    	if (!destpath.exists()) {
    		destpath.createNewFile();
    	}
    	try {
    		FileInputStream fi = new FileInputStream(sourcepath.getAbsolutePath());
    		in = new BufferedInputStream(fi);

    		FileOutputStream fo = new FileOutputStream(destpath.getAbsolutePath());
    		out = new BufferedOutputStream(fo);
    			
    		int read = 0;
    		byte[] bytes = new byte[1024];

    		while ((read = fi.read(bytes, 0 , bytes.length)) != -1) {
    			out.write(bytes, 0, read);
    		}
    	} catch (Exception e) {
    		Log.d(TAG, "During file write, the issue happened: " +e.toString());
    		throw e;
        } finally {
            try {
                in.close();
                out.close();
            } catch(Exception e) {
                Log.d(TAG, "During close the buffer file, the issue happened: " +e.toString());
            }
        }
    }

    /**
     * Copy the files and sub directories of the directory to destination.
     */
    public void copyDir(File sourcepath, File destpath) throws IOException {
        for (File f : sourcepath.listFiles()) {
            if (f.isDirectory())
            	copyDir(f, mFolderBuilder.appendFolder(destpath, f.getName()));
            else
            	copyFile(f, new File(destpath, f.getName()));
        }
    }

    public void createDir(File sourcepath, File destpath, String _name) throws IOException {

        for(File f: sourcepath.listFiles()) {
        	copyFile(f, new File(destpath, _name));
        }
    }
}
