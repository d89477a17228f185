package com.pelleren.utils;

/**
 * Error reported by the sdk, with a readable message
 */
public class PellerenError extends Exception {
	
	private static final long serialVersionUID = 1L;

	public PellerenError(String message) {
		super(message);
	}
}
