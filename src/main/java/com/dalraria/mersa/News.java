/*
 * Mutable record of five strings and an int, all starting empty or zero.
 */
package com.dalraria.mersa;

public class News
{
	public String note = "";
	public String des = "";
	public String d1 = "";
	public String d3 = "";
	public String kind = "";
	public int kindex = 0;
}
