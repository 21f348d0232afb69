/*
 * Shows a message passed in the "msg" intent extra as a small dialog with no title bar and an OK
 * button that closes it. With no message, the activity finishes at once. The window is made as
 * wide as the screen minus 32 dp and as tall as its content.
 */
package com.brilanix.android.nadeuli.mapviewer;

import com.brilanix.android.nadeuli.R;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class MsgActivity extends Activity {
	TextView messageView;
	Button closeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which fixes the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);
		
		String message = getIntent().getStringExtra("msg");
		
		// With no message there is nothing to show, so the screen closes before any view is filled
		// in.
		if ( message == null ) {
			finish();
			return;
		}
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		// Leaves 16 dp on each side: a 1080 px screen at density 3 gives 1080 - 96 = 984 px.
		int width = (int) (metrics.widthPixels - metrics.density * 32.0F);
	
		getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

		messageView = findViewById(R.id.msg_text);
		messageView.setText(message);
		closeButton = findViewById(R.id.dlg_ok_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
