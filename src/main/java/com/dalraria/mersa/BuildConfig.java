package com.dalraria.mersa;

public final class BuildConfig
{
	public final static boolean DEBUG = false;
}
