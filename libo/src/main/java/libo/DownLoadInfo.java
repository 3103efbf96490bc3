/*
 * Progress, target file and status of one download, shared with the view.
 */
package libo;

public class DownLoadInfo {
	String url = "",
		   folder = "",
		   fileName = "",
		   message = "";
	int totalSize = 0,
	    downloadedSize = 0;	
	boolean resumable = false,
			finished = false;
}
