/*
 * Data holder for a country's name, name code and code, enabled by default.
 */
package com.solvora.model;

public class Country {
	public String countryName = "";
	public String countryNameCode = "";
	public String countryCode = "";
	public boolean enabled = true;
	
	public Country() {
	}

}
