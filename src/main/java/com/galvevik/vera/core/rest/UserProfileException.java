/*
 * Exception carrying an error text, with "Unknown" kept when the given text is null.
 */
package com.galvevik.vera.core.rest;

public class UserProfileException extends Exception {
	
	private String error = "Unknown";
	
	public UserProfileException(String error) {
		super ();
		
		if(error != null) {
			this.error = error;
		}
	}
	
	public String getException() {
		return this.error;
	}
}
