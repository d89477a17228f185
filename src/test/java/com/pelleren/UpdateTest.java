package com.pelleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;

public class UpdateTest extends ServerTestBase {
	
	private Activity activity;
	
	/** Registers the update receiver as the app's first activity does and waits for the server's answer */
	private PellerenSDK checkUpdates(String key) throws Exception {
		PellerenSDK sdk = startConfigured(key);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk.registerUpdateReceiver(activity);
		waitFor(() -> sdk.updateTask.getStatus() == AsyncTask.Status.FINISHED);
		return sdk;
	}

	@Test
	public void olderAppIsOfferedUpdateInBrowser() throws Exception {
		checkUpdates("test-app-key");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("New version", shadowOf(alert).getTitle().toString());
		assertEquals("Version 3 is out", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("market://details?id=com.pelleren", browser.getDataString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void forcedUpdateIsDownloadedAndInstalled() throws Exception {
		byte[] apk = new byte[5000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		Files.write(new File(serverFiles, "pelleren-update.apk").toPath(), apk);
		checkUpdates("server-update-key");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File downloaded = new File(install.getData().getPath());
		assertEquals(context.getFilesDir(), downloaded.getParentFile());
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void upToDateAppGetsNoAlertAndUnforcedAlertShowsOnce() throws Exception {
		checkUpdates("up-to-date-key");
		assertEquals(1, server.received("config").size());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		
		forgetInstance();
		PellerenSDK sdk = checkUpdates("test-app-key");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		sdk.unRegisterUpdateReceiver();
		assertFalse(alert.isShowing());
		sdk.registerUpdateReceiver(activity);
		waitFor(() -> sdk.updateTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(3, server.received("config").size());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
