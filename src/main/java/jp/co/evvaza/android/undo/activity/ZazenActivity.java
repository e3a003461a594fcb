/*
 * Runs one timed meditation session: a countdown, an incense stick that scrolls as time passes, an
 * animated smoke image, and begin, end and optional pre-sounds. The length is the configured time
 * shifted by a random offset. A one-second Timer posts each tick to the main thread, and the
 * session ends, plays the end sound and finishes once the remaining time drops below zero. Holding
 * two fingers for 1.5 seconds opens KyosakuActivity while enough time remains. The lifecycle
 * callbacks use doingZazen, kyosakuFlag, endingZazen and backgroundFlag to decide whether to
 * start, keep or finish the session across those visits.
 */
package jp.co.evvaza.android.undo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.evvaza.android.undo.R;
import jp.co.evvaza.android.undo.model.PersonalData;
import jp.co.evvaza.android.undo.model.SoundSetting;
import jp.co.evvaza.android.undo.model.TimeSetting;
import jp.co.evvaza.android.undo.model.TwitterSetting;
import jp.co.evvaza.android.undo.net.TwitterHelper;
import jp.co.evvaza.android.undo.net.ZazenAPIHelper;

public class ZazenActivity extends Activity {

	/**
	 * Tick interval in milliseconds; zazenTimeRest drops by one per tick, so it counts seconds.
	 */
	private static final int TIME_PERIOD = 1000;
	private static final int KYOSAKU_TRANSITION_TIME = 1500;
	/**
	 * Kyosaku is allowed only while at least this many seconds remain.
	 */
	private static final int KYOSAKU_LIMIT_SECOND = 180;

	/**
	 * True between onPause and onResume; while it is set, the begin and end sounds are skipped.
	 */
	private boolean backgroundFlag;

	private Timer zazenTimer;
	private Timer transitionTimer;
	private MediaPlayer presoundPlayer;
	private MediaPlayer beginSoundPlayer;
	private MediaPlayer endSoundPlayer;

	private Handler handlerScroll = new Handler();

	/**
	 * Total session length in seconds; the ratio of zazenTimeRest to it drives the incense scroll.
	 */
	private int zazenTime;
	private int zazenTimeRest;

	private int senkouOriginY;
	private int senkouHeight;
	private LinearLayout senkouLayout;

	private TimeSetting timeSetting;
	private SoundSetting soundSetting;
	private TwitterSetting twitterSetting;
	private TwitterHelper twitterHelper;

	/**
	 * Guards readyZazen so that it runs once per activity instance.
	 */
	private boolean doingZazen;
	/**
	 * While set, onStop leaves the audio playing because KyosakuActivity is in front.
	 */
	private boolean kyosakuFlag;
	private boolean endingZazen;

	/**
	 * Keeps the start tweet and the statistics post off the main thread.
	 */
	private class UpdateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			tweetStartText();
			updateZazenData();

			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zazen);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		timeSetting = new TimeSetting(this);
		soundSetting = new SoundSetting(this);
		twitterSetting = new TwitterSetting(this);

		// rand lies in -30..29, so a configured 600 seconds becomes a session of 570 to 629
		// seconds.
		int rand = (int) (Math.random() * 60) - 30;
		zazenTime = timeSetting.getZazenTimeSecond() + rand;
		zazenTimeRest = zazenTime;

		senkouLayout = (LinearLayout) findViewById(R.id.senkouLayout);
		senkouLayout.setVisibility(View.INVISIBLE);

		twitterHelper = new TwitterHelper(this);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			resetScrollPosition();
			startSmoke();

			// The incense, hidden in onCreate, is first shown here, after resetScrollPosition has
			// placed it using the laid-out height.
			if (senkouLayout.getVisibility() == View.INVISIBLE) {
				senkouLayout.setVisibility(View.VISIBLE);
			}
		} else {
			stopSmoke();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resetScrollPosition();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		restartZazen();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (endingZazen) {
			finish();
		} else {
			// Coming back from KyosakuActivity clears the flag, so a later onStop stops the audio
			// again.
			if (kyosakuFlag) {
				kyosakuFlag = false;
			}

			if (!doingZazen) {
				doingZazen = true;
				readyZazen();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (!kyosakuFlag) {
			stopAllAudio();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		backgroundFlag = false;
		// True when onStop released a pre-sound before it finished; on first launch readyZazen has
		// already set one of these fields, so nothing starts twice.
		if (presoundPlayer == null && zazenTimer == null) {
			startZazen();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		backgroundFlag = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only the countdown is stopped here; the default handling of the key still runs.
			cancelZazen();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getPointerCount() >= 2) {
			// Started only when null, so further two-finger events do not restart the 1.5-second
			// wait.
			if (transitionTimer == null) {
				startTransitionTimer();
			}
		} else if (event.getPointerCount() < 2) {
			stopTransitionTimer();
		}

		return super.onTouchEvent(event);
	}

	private void readyZazen() {
		int presoundAudio = timeSetting.getPresoundAudio();
		// -1 means no pre-sound, and the countdown then starts at once.
		if (presoundAudio != -1) {
			presoundPlayer = MediaPlayer.create(this, presoundAudio);
			presoundPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							startZazen();
							stopPresoundPlayer();
						}
					});
			presoundPlayer.start();

			TextView readyText = (TextView) findViewById(R.id.textReady);
			readyText.setVisibility(View.VISIBLE);
		} else {
			startZazen();
		}

		// The tweet and statistics update run once per session, whether or not a pre-sound plays.
		UpdateTask task = new UpdateTask();
		task.execute();
	}

	private void restartZazen() {
	}

	private void startZazen() {

		if (!backgroundFlag) {
			beginSoundPlayer = MediaPlayer.create(this,
					soundSetting.getBeginSound());
			beginSoundPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							stopBeginSoundPlayer();
						}
					});
			beginSoundPlayer.start();
		}

		TextView readyText = (TextView) findViewById(R.id.textReady);
		readyText.setVisibility(View.INVISIBLE);

		startCountDown();
	}

	private void endZazen() {
		// In the background no end sound plays and nothing here calls finish, so onStart sees this
		// flag and closes the activity when the user returns.
		endingZazen = true;

		stopSmoke();
		senkouLayout.setVisibility(View.INVISIBLE);
		endCountDown();

		if (!backgroundFlag) {
			endSoundPlayer = MediaPlayer.create(this, soundSetting
					.getEndSound());
			endSoundPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							finish();
							stopEndSoundPlayer();
						}
					});
			endSoundPlayer.start();
		}

		tweetEndText();
	}

	private void kyosaku() {
		if (zazenTimer != null) {
			// With 179 seconds left, for example, the hold does nothing.
			if (zazenTimeRest >= KYOSAKU_LIMIT_SECOND) {
				stopTransitionTimer();
				// Set before starting KyosakuActivity so that the onStop that follows keeps the
				// audio playing.
				kyosakuFlag = true;

				tweetKyosakuText();

				Intent intent = new Intent(this, KyosakuActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		}
	}

	private void cancelZazen() {
		endCountDown();
	}

	private void resetScrollPosition() {
		Display display = getWindowManager().getDefaultDisplay();
		// Over the whole session the incense travels half the screen height.
		senkouHeight = (int) (display.getHeight() * 0.5);
		// The starting offset depends on the layout height, so it is recomputed on focus and
		// configuration changes.
		senkouOriginY = (senkouLayout.getHeight() - display.getHeight()) / 2;
		scrollSenkouPosition();
	}

	private void scrollSenkouPosition() {
		// perTime runs from 0 to 1 over the session; 300 of 600 seconds left on an 800-pixel
		// screen gives 0.5 × 400 = 200, so the scroll goes to senkouOriginY − 200.
		double perTime = 1 - (double) zazenTimeRest / zazenTime;
		double restHeight = senkouHeight * perTime;
		senkouLayout.scrollTo(0, (int) (senkouOriginY - restHeight));
	}

	private void startSmoke() {
		ImageView img = (ImageView) findViewById(R.id.imageSmoke);
		img.setImageResource(R.drawable.smoke);
		// The resource set just above must be an AnimationDrawable for this cast to hold.
		AnimationDrawable anim = (AnimationDrawable) img.getDrawable();
		anim.start();
	}

	private void stopSmoke() {
		ImageView img = (ImageView) findViewById(R.id.imageSmoke);
		AnimationDrawable anim = (AnimationDrawable) img.getDrawable();
		anim.stop();
	}

	private void startCountDown() {
		zazenTimer = new Timer(false);
		// The first tick fires immediately, then one every second.
		zazenTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				countDown();
			}
		}, 0, TIME_PERIOD);
	}

	private void endCountDown() {
		if (zazenTimer != null) {
			zazenTimer.cancel();
			zazenTimer = null;
		}
	}

	private void countDown() {
		// Ticks arrive on the Timer thread; posting through the Handler created with the activity
		// moves the UI and field changes onto the main thread.
		handlerScroll.post(new Runnable() {
			public void run() {
				scrollSenkouPosition();
				// The scroll happens before the decrement, and the end comes when the value falls
				// below zero, so an N-second session ends on the tick at N seconds.
				zazenTimeRest--;

				if (zazenTimeRest < 0) {
					endZazen();
				}
			}
		});
	}

	private void startTransitionTimer() {
		transitionTimer = new Timer();

		transitionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Fires after 1.5 seconds of uninterrupted two-finger touch; kyosaku runs on the
				// main thread, where touches and ticks change the same fields.
				handlerScroll.post(new Runnable() {
					public void run() {
						kyosaku();
					}
				});
			}
		}, KYOSAKU_TRANSITION_TIME);
	}

	private void stopTransitionTimer() {
		if (transitionTimer != null) {
			transitionTimer.cancel();
			transitionTimer = null;
		}
	}

	private void stopPresoundPlayer() {
		stopAudio(presoundPlayer);
		presoundPlayer = null;
	}

	private void stopBeginSoundPlayer() {
		stopAudio(beginSoundPlayer);
		beginSoundPlayer = null;
	}

	private void stopEndSoundPlayer() {
		stopAudio(endSoundPlayer);
		endSoundPlayer = null;
	}

	private void stopAllAudio() {
		stopPresoundPlayer();
		stopBeginSoundPlayer();
		stopEndSoundPlayer();
	}

	/**
	 * Does nothing for null; after release the callers set their field to null so the player is
	 * not reused.
	 */
	private void stopAudio(MediaPlayer player) {
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
		}
	}

	private void tweetStartText() {
		if (twitterSetting.startTweet.tweetFlag) {
			// The mark after the time tells a start (>) from an end (<); kyosaku tweets carry
			// none.
			tweetText(twitterSetting.startTweet.tweetBody, ">");
		}
	}

	private void tweetEndText() {
		if (twitterSetting.endTweet.tweetFlag) {
			tweetText(twitterSetting.endTweet.tweetBody, "<");
		}
	}

	private void tweetKyosakuText() {
		if (twitterSetting.kyosakuTweet.tweetFlag) {
			tweetText(twitterSetting.kyosakuTweet.tweetBody, "");
		}
	}

	private void tweetText(String text, String statusMark) {
		try {
			// A start body "X" sent at 9:05 becomes "X (9:05)> #undo".
			SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");
			String tweetText = String.format("%s (%s)%s #undo", text,
					dateFormat.format(new Date()), statusMark);
			twitterHelper.tweet(tweetText);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateZazenData() {
		PersonalData personal = new PersonalData();
		personal.load(this);
		personal.numberOfZazen++;
		// Adds the configured minutes rather than the randomized length actually run.
		personal.totalZazenTime += timeSetting.getZazenTimeMinutes();
		personal.save(this);

		ZazenAPIHelper helper = new ZazenAPIHelper(this);
		helper.postZazen();
	}
}
