/*
 * Plain record with public fields only, read and written directly by whatever stores, lists or
 * shares an advert; it has no behaviour of its own.
 */
package com.dalraria.mersa;

import android.graphics.Bitmap;

/**
 * One advert row of the adver table; strings start empty, not null, and icon stays null until a
 * cached picture is decoded.
 */
public class Adver
{
	public int kindex = 0;
	public int price = 0;
	public int sublist = 0;
	public String kname = "";
	public String des = "";
	public String d1 = "";
	public String d2 = "";
	public String data1 = "";
	public String data2 = "";
	public String data3 = "";
	public String data4 = "";
	public String data5 = "";
	public Bitmap icon = null;
}
