package com.pelleren;

import static com.pelleren.utils.PellerenUtils.readPreference;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Looper;

import server.FeedbackServer;

/**
 * Starts the stand-in server for each test, points the SDK at it and starts each test without an SDK instance
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	
	protected FeedbackServer server;
	protected File serverFiles;
	protected Context context;
	/** What the app's own uncaught-exception handler received, which Android always has and a plain JVM lacks */
	protected final List<Throwable> hostReceived = Collections.synchronizedList(new ArrayList<Throwable>());
	private UncaughtExceptionHandler jvmHandler;

	@Before
	public void setUp() throws Exception {
		jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> hostReceived.add(throwable));
		serverFiles = Files.createTempDirectory("pelleren-files").toFile();
		startServer();
		context = RuntimeEnvironment.getApplication();
		forgetInstance();
	}
	
	protected void startServer() throws Exception {
		server = new FeedbackServer(new File("stubs/apps.json"), serverFiles);
		System.setProperty("pelleren.server", server.url());
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		System.clearProperty("pelleren.server");
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
		forgetInstance();
	}
	
	/** As a new process would: the next getPellerenSDKInstance makes a new SDK */
	protected static void forgetInstance() throws Exception {
		Field instance = PellerenSDK.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
	
	/** Runs the main looper until condition holds, for at most ten seconds */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
	
	/** Starts the SDK as an app does and waits until init was answered */
	protected PellerenSDK startConfigured(String key) throws Exception {
		PellerenSDK sdk = PellerenSDK.getPellerenSDKInstance(context, key);
		waitFor(() -> key.equals(readPreference(context, "secret_key")));
		return sdk;
	}
}
