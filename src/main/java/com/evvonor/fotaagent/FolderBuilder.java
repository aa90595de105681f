/*
 * Creates single subfolders and deletes folder trees, recursing depth first so each directory is
 * emptied before it is deleted itself.
 */
package com.evvonor.fotaagent;

import java.io.File;

public class FolderBuilder {

	public File appendFolder(File sourcepath, String foldername) {
		File folder = new File(sourcepath, foldername);

		// mkdir creates only one level, so if the parent is absent or creation fails, null is
		// returned.
		if (!folder.exists()) {
			boolean success = folder.mkdir();

			if (!success) {
				folder = null;
			}
		} 
		
		return folder;
	}
	
	public void deleteDir(File dir) {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				deleteDir(file);
			} else {
				file.delete();
			}
		}		
		dir.delete();
	}
	
	public boolean deleteAll(File sourcepath) {
		return sourcepath.delete();
	}
}
