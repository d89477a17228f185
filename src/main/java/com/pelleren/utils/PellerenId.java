package com.pelleren.utils;

import java.util.UUID;

import android.content.Context;

/**
 * Makes the id of this install, the caller stores it
 */
public class PellerenId {
	
	public PellerenId(Context context) {
	}
	
	public String get() {
		return UUID.randomUUID().toString();
	}
}
