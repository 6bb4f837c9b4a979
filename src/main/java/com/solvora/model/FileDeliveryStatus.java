/*
 * Integer codes for a file transfer's state, counting upward from PENDING 0 to FINISHED 4.
 */
package com.solvora.model;

public class FileDeliveryStatus {
	
	public static int PENDING=0;
	public static int UPLOADING=PENDING+1;
	public static int DOWNLOADING=UPLOADING+1;
	public static int FAILED=DOWNLOADING+1;
	public static int FINISHED=FAILED+1;

}
