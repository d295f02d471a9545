/*
 * Plain holder of a street number, street name, city, zip code and county.
 */
package com.sm.trackit;

public class GeoAddress {

	public int Street_num;
	public String Street_name, city, zipcode, County;

}
