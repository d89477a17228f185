package com.pelleren;

import static com.pelleren.utils.PellerenUtils.readPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;

public class StartTest extends ServerTestBase {

	@Test
	public void firstStartPostsInitAndSecondReusesStoredKey() throws Exception {
		PellerenSDK.getPellerenSDKInstance(context, "test-app-key", "user-42");
		waitFor(() -> !readPreference(context, "version_code").isEmpty());
		assertEquals("test-app-key", readPreference(context, "secret_key"));
		assertEquals(1, server.received("init").size());
		JSONObject posted = new JSONObject(server.received("init").get(0));
		assertEquals("init", posted.getString("request_type"));
		assertTrue(posted.getBoolean("new_install"));
		JSONObject init = posted.getJSONObject("init");
		assertEquals(readPreference(context, "uuid"), init.getString("uuid"));
		assertFalse(init.getString("uuid").isEmpty());
		assertEquals(Locale.getDefault().toString(), init.getString("locale"));
		assertEquals("user-42", init.getString("devuuid"));
		assertNotNull(init.getJSONObject("device_state").getJSONObject("device_info").getString("model"));
		assertEquals(posted.getString("app_version_code"), readPreference(context, "version_code"));

		forgetInstance();
		PellerenSDK sdk = PellerenSDK.getPellerenSDKInstance(context, "test-app-key");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk.openFeedbackDialog(activity);
		assertTrue("configured at once", ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, server.received("init").size());
	}

	@Test
	public void emptyOrRefusedKeyLeavesSdkUnconfigured() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PellerenSDK.getPellerenSDKInstance(context, "").openFeedbackDialog(activity);
		assertNull(ShadowDialog.getLatestDialog());

		forgetInstance();
		PellerenSDK sdk = PellerenSDK.getPellerenSDKInstance(context, "unknown-key");
		waitFor(() -> !readPreference(context, "init", true));
		sdk.openFeedbackDialog(activity);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("", readPreference(context, "secret_key"));
		assertTrue(server.received("init").isEmpty());
	}
}
