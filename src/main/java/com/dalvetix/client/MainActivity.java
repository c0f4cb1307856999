/*
 * Launcher activity that starts the bundled SDK, shows the terms as HTML inside a scroll view, and
 * forwards its resume and pause to the SDK.
 */
package com.dalvetix.client;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obrorio.android.Obrorio;

/**
 * The launcher: starts the bundled SDK and shows the privacy policy.
 */
public class MainActivity extends Activity {

	final Obrorio obrorio = new Obrorio();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both SDK calls run before the UI is built. The app id comes from string resources.
		obrorio.initAdColony(this);
		obrorio.initApp2(this, getString(R.string.obrorio_app_id));

		TextView terms = new TextView(this);
		terms.setText(Html.fromHtml(DynamicStrings.terms(this), Html.FROM_HTML_MODE_LEGACY));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(terms);
		setContentView(scroll);
	}

	@Override
	protected void onResume() {
		super.onResume();
		obrorio.onResume(this);
	}

	@Override
	protected void onPause() {
		// The SDK pauses before the activity does, the reverse of onResume.
		obrorio.onPause();
		super.onPause();
	}
}
