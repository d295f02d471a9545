/*
 * Holds two strings, set once by the constructor and then read directly as public fields.
 */
package com.sm.trackit;

/**
 * A searchable name and the UUID of the house it stands for.
 */
public class SearchData {
	public String searchString;
	public String UUID;

	public SearchData(String searchString, String UUID) {
		this.searchString = searchString;
		this.UUID = UUID;
	}
}
