/*
 * Screen with one button that opens a video URL, read from the string resources, through
 * ACTION_VIEW so the system chooses the app that plays it.
 */
package jp.co.evvaza.android.undo.activity.tab;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import jp.co.evvaza.android.undo.R;

public class VideoActivity extends Activity implements OnClickListener {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.btnWatchVideo).setOnClickListener(this);
    }

    /**
     * 動画のURLを開く
     *
     */
    public void showVideo() {
    	final Uri uri = Uri.parse(getText(R.string.youtube_url).toString());
        final Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

	@Override
	public void onClick(final View v) {
		// Every click shows the video, since btnWatchVideo is the only view given this listener.
		showVideo();
	}
}
