package com.pelleren;

import static com.pelleren.utils.PellerenUtils.readPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class CrashReportTest extends ServerTestBase {
	
	static void explode(String why) {
		throw new IllegalStateException(why);
	}
	
	private void crashOnThread(final String why) throws Exception {
		int before = hostReceived.size();
		Thread thread = new Thread(() -> explode(why));
		thread.start();
		thread.join();
		waitFor(() -> hostReceived.size() > before);
	}

	@Test
	public void uncaughtExceptionIsPostedThenHandedOn() throws Exception {
		startConfigured("test-app-key");
		crashOnThread("boom");
		assertEquals(1, server.received("logs").size());
		JSONObject crash = new JSONObject(server.received("logs").get(0)).getJSONObject("crash");
		assertEquals(CrashReportTest.class.getName(), crash.getString("class"));
		assertEquals("explode", crash.getString("method"));
		assertTrue(crash.getString("full_exception").contains("boom"));
		assertEquals("boom", hostReceived.get(0).getMessage());
		assertSame(IllegalStateException.class, hostReceived.get(0).getClass());
	}

	@Test
	public void offlineCrashesAreKeptAndSentAtNextStart() throws Exception {
		server.stop();
		PellerenSDK.getPellerenSDKInstance(context, "test-app-key");
		waitFor(() -> !readPreference(context, "init", true));
		crashOnThread("first problem");
		crashOnThread("second problem");
		String saved = PellerenSDK.checkOfflineCrash(context);
		assertTrue(saved.indexOf("first problem") >= 0);
		assertTrue(saved.indexOf("first problem") < saved.indexOf("second problem"));
		
		startServer();
		forgetInstance();
		startConfigured("test-app-key");
		waitFor(() -> !Arrays.asList(context.fileList()).contains(PellerenSDK.PELLEREN_CRASH_SNAP_SHOT));
		assertEquals(Arrays.asList(saved), server.received("logs"));
		assertFalse(Arrays.asList(context.fileList()).contains(PellerenSDK.PELLEREN_CRASH_SNAP_SHOT));
	}
}
