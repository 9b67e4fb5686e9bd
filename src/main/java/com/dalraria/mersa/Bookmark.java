/*
 * Plain record of two integers, kindex and adver_index.
 */
package com.dalraria.mersa;

public class Bookmark
{
	public int kindex = 0;
	public int adver_index = 0;
}
