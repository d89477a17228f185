package com.pelleren;

import static com.pelleren.utils.PellerenUtils.readPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelleren.PellerenSDK.PellerenFeedbackCategory;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenError;

public class FeedbackTest extends ServerTestBase {
	
	final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	final PellerenListener listener = new PellerenListener() {
		public void onPellerenActionCompleted() {
			heard.add("completed");
		}
		public void onPellerenError(PellerenError error) {
			heard.add(error.getMessage());
		}
	};
	
	private JSONObject postedFeedback() throws Exception {
		return new JSONObject(server.received("feedback").get(0)).getJSONObject("feedback");
	}

	@Test
	public void submitFeedbackPostsItAndTellsListener() throws Exception {
		PellerenSDK sdk = startConfigured("test-app-key");
		sdk.addMetaData("user-7");
		sdk.submitFeedback(listener, "", "Love it", PellerenFeedbackCategory.FEATURE_REQUEST, true);
		waitFor(() -> !heard.isEmpty());
		assertEquals(Collections.singletonList("completed"), heard);
		JSONObject feedback = postedFeedback();
		assertEquals("Love it", feedback.getString("text"));
		assertEquals("unknown", feedback.getString("email"));
		assertEquals("feature", feedback.getString("tag"));
		assertEquals("user-7", feedback.getString("devuuid"));
		assertEquals(readPreference(context, "uuid"), feedback.getString("uuid"));
		assertNotNull(feedback.getJSONObject("device_state").getJSONObject("device_info"));
	}

	@Test
	public void emptyOrRefusedFeedbackReportsError() throws Exception {
		PellerenSDK sdk = startConfigured("test-app-key");
		sdk.submitFeedback(listener, "a@b.com", "", PellerenFeedbackCategory.BUG, false);
		waitFor(() -> !heard.isEmpty());
		assertEquals(Collections.singletonList(PellerenSDK.INVALID_INPUT_DESC), heard);

		heard.clear();
		server.stop();
		sdk.submitFeedback(listener, "a@b.com", "Crashes often", PellerenFeedbackCategory.BUG, false);
		waitFor(() -> heard.contains(PellerenSDK.NETWORK_ERROR));
		assertFalse(heard.contains("completed"));
		assertTrue(server.received("feedback").isEmpty());
	}
	
	private Dialog openDialog(PellerenSDK sdk) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk.openFeedbackDialog(activity, listener);
		return ShadowDialog.getLatestDialog();
	}
	
	private static View tagged(Dialog dialog, String tag) {
		return dialog.getWindow().getDecorView().findViewWithTag(tag);
	}

	@Test
	public void dialogSendsTypedFeedback() throws Exception {
		Dialog dialog = openDialog(startConfigured("test-app-key"));
		assertTrue(dialog.isShowing());
		((EditText) tagged(dialog, "pelleren_feedback")).setText("Button does nothing");
		((EditText) tagged(dialog, "pelleren_email")).setText("user@example.com");
		Spinner category = (Spinner) tagged(dialog, "pelleren_feedback_category");
		assertEquals("Bug", category.getItemAtPosition(1));
		category.setSelection(1);
		((CheckBox) tagged(dialog, "pelleren_addinfo_checkbox")).setChecked(true);
		tagged(dialog, "pelleren_send").performClick();
		assertFalse(dialog.isShowing());
		waitFor(() -> !heard.isEmpty());
		assertEquals(Collections.singletonList("completed"), heard);
		JSONObject feedback = postedFeedback();
		assertEquals("bug", feedback.getString("tag"));
		assertEquals("Button does nothing", feedback.getString("text"));
		assertEquals("user@example.com", feedback.getString("email"));
		assertTrue(feedback.has("device_state"));
	}

	@Test
	public void dialogRefusesEmptyFeedbackAndCancels() throws Exception {
		Dialog dialog = openDialog(startConfigured("test-app-key"));
		EditText email = (EditText) tagged(dialog, "pelleren_email");
		email.setText("not an email");
		tagged(dialog, "pelleren_send").performClick();
		assertNotNull(((EditText) tagged(dialog, "pelleren_feedback")).getError());
		assertNotNull(email.getError());
		assertEquals(Collections.singletonList("Please enter valid feedback."), heard);
		assertTrue(dialog.isShowing());
		tagged(dialog, "pelleren_cancel").performClick();
		assertFalse(dialog.isShowing());
		assertTrue(server.received("feedback").isEmpty());
	}
}
