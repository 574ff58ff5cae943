package com.alvero.emoji;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Tells a MIUI user how to allow the floating window.
 */
public class MiuiHelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_miui_help);
	}

	public void close(View v) {
		finish();
	}
}
