/*
 * Plain record behind one advert row, read by the adapter when drawing title, price, icon,
 * bookmark and option buttons.
 */
package com.dalraria.mersa;

import android.graphics.Bitmap;
import android.view.View;

public class AdverData
{
	public String title = "";
	public String price = "";
	public String d1 = "";
	public Bitmap icon = null;
	public View.OnClickListener delete_callback = null;
	public View.OnClickListener share_callback = null;
	public boolean bookmark = false;
	public boolean show_options = false;
	public int kindex = 0;
}
