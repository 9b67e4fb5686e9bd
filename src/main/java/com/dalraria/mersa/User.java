/*
 * Plain holder for a user row; kindex 0 lets the database assign it.
 */
package com.dalraria.mersa;

public class User {

	public String mobile="";
	public String email="";
	public String name="";
	public int kindex=0;	
}
