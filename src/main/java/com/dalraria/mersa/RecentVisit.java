/*
 * Mutable pair of ints, kindex and adver_index, both starting at zero.
 */
package com.dalraria.mersa;

public class RecentVisit
{
	public int kindex = 0;
	public int adver_index = 0;
}
