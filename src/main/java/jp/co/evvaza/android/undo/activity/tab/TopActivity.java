/*
 * Shows the start screen: tapping the zazen view opens ZazenActivity, and the how-to button opens
 * a dialog with the usage layout, which its done button closes.
 */
package jp.co.evvaza.android.undo.activity.tab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import jp.co.evvaza.android.undo.R;
import jp.co.evvaza.android.undo.activity.ZazenActivity;

/**
 * 座禅を始める画面. 使い方も表示する.
 */
public class TopActivity extends Activity implements OnClickListener {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top);
		// While this screen is in front, the volume keys change the music stream rather than the
		// ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.zazenView).setOnClickListener(this);
		findViewById(R.id.btnHowTo).setOnClickListener(this);
	}

	/**
	 * 使い方を表示する
	 */
	public void showHowTo() {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.how_to);
		dialog.setContentView(R.layout.howto);
		// Each call builds a new Dialog, and the listener holds on to it so the done button
		// dismisses that same instance.
		dialog.findViewById(R.id.doneButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(final View v) {
		// This activity is the one listener for both views, so it branches on the id; clicks from
		// any other id are ignored.
		if (v.getId() == R.id.zazenView) {
			startActivity(new Intent(this, ZazenActivity.class));
		} else if (v.getId() == R.id.btnHowTo) {
			showHowTo();
		}
	}
}
