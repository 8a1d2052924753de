package com.ixsaza.shike.event;

/**
 * what holds a code. REFRESH (0) is the only code defined here.
 */
public class UploadEvent {
	public int what;
	public UploadEvent(int what){
		this.what = what;
	}
	public static final int REFRESH = 0;
}
