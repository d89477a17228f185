package com.pelleren.interfaces;

import com.pelleren.utils.PellerenError;

/**
 * Tells the app how a feedback submission ended
 */
public interface PellerenListener {
	
	void onPellerenActionCompleted();
	
	void onPellerenError(PellerenError error);
}
