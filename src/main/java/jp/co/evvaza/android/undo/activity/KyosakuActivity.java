/*
 * Runs a timed bowing exercise driven by the accelerometer and three java.util.Timer instances,
 * whose callbacks post UI work to one main-thread Handler. On first start a 3 s bow timer fires a
 * strike: a sound plays, the phone vibrates, and random phrases from a string array scroll across
 * the screen while a bow image appears. A 60 s limit timer finishes the screen regardless, and a
 * bow detected on the z axis finishes it early. onStart tells a first start from a return by
 * whether the limit timer exists. onStop releases the player and stops the scroll and bow timers,
 * and stops the limit timer only when finishing.
 */
package jp.co.evvaza.android.undo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.evvaza.android.undo.R;

public class KyosakuActivity extends Activity implements SensorEventListener {
	/**
	 * Hysteresis pair on z-axis acceleration in m/s²: above 8.7 a bow begins and below 7.0 it
	 * ends, so readings between the two never flip the state back and forth.
	 */
	private static final float BOW_RIGING_THRESHOLD = 7.0f;
	private static final float BOW_FALLING_THRESHOLD = 8.7f;
	/**
	 * Timings are in milliseconds: 3 s before the strike, a 20 ms scroll tick, and a 60 s cap on
	 * the whole screen.
	 */
	private static final int BOW_TIME = 3000;
	private static final int TIME_PERIOD = 20;
	private static final int LIMIT_TIME = 60000;

	private ImageView bowImage;
	private LinearLayout zengoViewLayout;
	private TextView zengoView;
	private String[] zengos;
	/**
	 * A non-null value marks that the screen has already started once; onStart branches on it.
	 */
	private Timer kyosakuTimer;
	private Timer bowTimer;
	private Timer scrollTimer;
	private final Handler handler = new Handler();
	private boolean bowing;
	private MediaPlayer kyosakuPlayer;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * Refreshed on focus gain and on configuration change; the scroll arithmetic reads its width.
	 */
	private Display display;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.kyosaku);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		bowImage = (ImageView) findViewById(R.id.bowImage);
		bowImage.setVisibility(View.INVISIBLE);

		zengoViewLayout = (LinearLayout) findViewById(R.id.zengoViewLayout);

		zengoView = (TextView) findViewById(R.id.zengoView);
		zengoView.setVisibility(View.INVISIBLE);

		this.zengos = this.getResources().getStringArray(R.array.zengo_array);

		// センサーマネージャの取得
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// 加速度センサーの取得
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A null limit timer means a first start; otherwise the strike has already happened, so
		// only the bow image and scrolling resume.
		if (this.kyosakuTimer == null) {
			// リミットタイマーをスタート.
			startLimitTimer();
			startBowTimer();
		} else {
			// すでに動いていたので、Pauseしたところからはじめる
			showBowView();
			startScrollTimer();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (this.kyosakuPlayer != null) {
			this.kyosakuPlayer.release();
			this.kyosakuPlayer = null;
		}

		stopScrollTimer(); // スクロール停止
		stopBowTimer(); // お辞儀タイマー停止

		// Stopping the limit timer only when finishing lets the 60 s cap keep counting while the
		// screen is merely hidden.
		if (isFinishing()) {
			// リミットタイマーの動作を停止
			stopLimitTimer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onPause() {
		super.onPause();

		// センサーの登録解除
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			WindowManager wm = getWindowManager();
			display = wm.getDefaultDisplay();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		WindowManager wm = getWindowManager();
		display = wm.getDefaultDisplay();
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// リミットタイマーの動作を停止
			stopLimitTimer();
			stopBowTimer();
		}
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * リミットタイマー開始.
	 */
	private void startLimitTimer() {
		kyosakuTimer = new Timer();
		kyosakuTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread; stopping its own timer afterwards also nulls the
				// field, so a later stopLimitTimer call does nothing.
				KyosakuActivity.this.finish();
				stopLimitTimer();
			}
		}, LIMIT_TIME);
	}

	/**
	 * リミットタイマー終了.
	 */
	private void stopLimitTimer() {
		if (kyosakuTimer != null) {
			kyosakuTimer.cancel();
			kyosakuTimer = null;
		}
	}

	private void startBowTimer() {
		bowTimer = new Timer();
		bowTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the main thread, and only if onStop has not stopped the bow timer
				// meanwhile; the task then clears its own timer.
				handler.post(new Runnable() {
					public void run() {
						if (bowTimer != null) {
							stopBowTimer();
							showZengo(); // 警策の音と禅語を表示
						}
					}
				});
			}
		}, BOW_TIME);
	}

	private void stopBowTimer() {
		if (bowTimer != null) {
			bowTimer.cancel();
			bowTimer = null;
		}
	}

	private void showZengo() {
		kyosakuPlayer = MediaPlayer.create(KyosakuActivity.this, R.raw.kyosaku);
		kyosakuPlayer.start();

		// バイブレータ
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		long pattern[] = { 250, 400 };
		// The pattern waits 250 ms, then vibrates for 400 ms; a repeat index of -1 plays it once.
		vibrator.vibrate(pattern, -1);

		startScrollTimer();
	}

	/**
	 * 禅語の表示タイマー開始.
	 */
	private void startScrollTimer() {
		// テキストの設定
		setZengoText();

		// Ticks every 20 ms starting at once; each tick only posts work to the handler, so the
		// views are touched on the main thread.
		scrollTimer = new Timer();
		scrollTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				scrollZengo();
			}
		}, 0, TIME_PERIOD);
	}

	/**
	 * 禅語の表示タイマー終了.
	 */
	private void stopScrollTimer() {
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
	}

	private void scrollZengo() {
		handler.post(new Runnable() {
			public void run() {
				// 禅語を左へ動かす
				zengoViewLayout.scrollBy(3, 0);

				// A pass ends once the scroll passes half of text plus screen width, the mirror of
				// the start set in setZengoText. Example: screen 480 px, text 600 px gives a start
				// of -540 and an end past 540, so 1080 px or 360 ticks, about 7.2 s. The bow image
				// first appears at the end of the first pass.
				if (zengoViewLayout.getScrollX() > (zengoView.getWidth() + display.getWidth()) / 2) {
					setZengoText();
					if (bowImage.getVisibility() == View.INVISIBLE) {
						showBowView();
					}
				}
			}
		});
	}

	private void showBowView() {
		handler.post(new Runnable() {
			public void run() {
				bowImage.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setZengoText() {
		handler.post(new Runnable() {
			public void run() {
				// The view is hidden while the new phrase is set and shown again only after the
				// inner post has moved it to the start position, so it does not appear at the old
				// offset.
				zengoView.setVisibility(View.INVISIBLE);
				zengoView.setText(getRandomZengo());
				handler.post(new Runnable() {
					public void run() {
						zengoViewLayout.scrollTo(-(display.getWidth() + zengoView.getWidth()) / 2, zengoView.getScrollY());
						zengoView.setVisibility(View.VISIBLE);
					}
				});
			}
		});
	}

	private String getRandomZengo() {
		// Math.random is in [0, 1), so the index stays between 0 and length-1; with 5 phrases,
		// 0.99 gives index 4.
		return zengos[(int) (zengos.length * Math.random())];
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// values[2] is z-axis acceleration; rising above the upper threshold and then falling
		// below the lower one counts as one bow and closes the screen.
		if (!bowing && sensorEvent.values[2] > BOW_FALLING_THRESHOLD) {
			bowing = true;
		} else if (bowing && sensorEvent.values[2] < BOW_RIGING_THRESHOLD) {
			bowing = false;
			finish();
		}
	}
}
