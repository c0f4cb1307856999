/*
 * Shows one offer full screen from Intent extras (name, reward, icon URL and click URL) and opens
 * the click URL when the submit button is pressed. A CountDownTimer writes the seconds left to a
 * label. When it ends, it clears backDisabled, the flag onBackPressed checks before letting back
 * close the screen. The icon is downloaded and decoded on a background AsyncTask and appears when
 * that finishes.
 */
package com.dalvetix.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class FullScreenOffer extends Activity {

	/**
	 * 15000 ms, so the countdown label runs down over about 15 seconds.
	 */
	final long COUNTDOWN_TIME = 15000;
	/**
	 * Starts true, so the back key does nothing until onFinish sets it to false.
	 */
	boolean backDisabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.fullscreen_offer);

		// getExtras returns null when the Intent carries no extras, so the launcher must supply
		// all four keys; OFFER_CLICK must be a URI string for Uri.parse.
		Bundle extras = getIntent().getExtras();
		final String offerName = extras.getString("OFFER_NAME");
		final String offerReward = extras.getString("OFFER_REWARD");
		final String offerIcon = extras.getString("OFFER_ICON");
		final String offerClick = extras.getString("OFFER_CLICK");

		TextView twReward = findViewById(R.id.fullscreen_reward);
		TextView twName = findViewById(R.id.fullscreen_name);
		final TextView twCountdown = findViewById(R.id.fullscreen_countdown);
		final Button btnSubmit = findViewById(R.id.fullscreen_submit);

		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    // The listener already runs on the UI thread, so runOnUiThread runs the Runnable
			    // at once. finish only schedules the closing, so startActivity still runs
			    // afterwards.
			    finish();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(offerClick));
                        startActivity(browserIntent);
                    }
                });
            }
		});

		ImageView icon = findViewById(R.id.fullscreen_icon);
		// Network I/O runs off the main thread, and the name and reward are shown in the meantime.
		new DownloadImageTask(icon).execute(offerIcon);

		twName.setText(offerName);
		twReward.setText(offerReward);

		new CountDownTimer(COUNTDOWN_TIME, 1000) {

			public void onTick(long millisUntilFinished) {
				if (twCountdown != null) {
					// Integer division rounds down, so 14300 ms left shows "14".
					twCountdown.setText(String.format("%d", millisUntilFinished / 1000));
				}
			}

			public void onFinish() {
				if (twCountdown != null) {
					twCountdown.setText("");
					backDisabled = false;
				}
			}

		}.start();
	}

	@Override
	public void onBackPressed() {
		if (!backDisabled) {
			super.onBackPressed();
		}
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;

		public DownloadImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		protected Bitmap doInBackground(String... urls) {
			// Only the first URL is used.
			String url = urls[0];
			Bitmap icon = null;
			try {
				InputStream in = new URL(url).openStream();
				icon = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				// String.valueOf turns a null message into "null". On any failure the task returns
				// null, and setImageBitmap(null) leaves the icon empty.
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}
			return icon;
		}

		protected void onPostExecute(Bitmap result) {
			imageView.setImageBitmap(result);
		}
	}
}
