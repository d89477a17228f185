package com.pelleren;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * The default feedback form, built in code: the sdk ships no resources.
 * A light theme and an opaque background keep it readable over the translucent dialog.
 */
public class PellerenView extends LinearLayout {
	
	final static String[] CATEGORIES = {"Feedback", "Bug", "Feature request", "Other"};

	public PellerenView(Context context) {
		super(new ContextThemeWrapper(context, android.R.style.Theme_Light));
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		setPadding(24, 24, 24, 24);
		
		EditText feedback = new EditText(getContext());
		feedback.setTag("pelleren_feedback");
		feedback.setHint("Your feedback");
		feedback.setMinLines(4);
		addView(feedback, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		EditText email = new EditText(getContext());
		email.setTag("pelleren_email");
		email.setHint("Email (optional)");
		email.setSingleLine();
		addView(email, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		Spinner category = new Spinner(getContext());
		category.setTag("pelleren_feedback_category");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, CATEGORIES);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		category.setAdapter(adapter);
		addView(category);
		
		CheckBox addinfo = new CheckBox(getContext());
		addinfo.setTag("pelleren_addinfo_checkbox");
		addinfo.setText("Attach device information");
		addView(addinfo);
		
		LinearLayout buttons = new LinearLayout(getContext());
		Button send = new Button(getContext());
		send.setTag("pelleren_send");
		send.setText("Send");
		buttons.addView(send, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Button cancel = new Button(getContext());
		cancel.setTag("pelleren_cancel");
		cancel.setText("Cancel");
		buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
