/*
 * Plain holder for one row shown by SublistAdapter: a title and an optional icon.
 */
package com.dalraria.mersa;

import android.graphics.Bitmap;

public class Sublist {

	public String title="";
	public Bitmap icon=null;
	public int kindex=0;
}
