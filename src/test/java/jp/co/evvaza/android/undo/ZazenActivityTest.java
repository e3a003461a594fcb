/*
 * Runs sittings of ZazenActivity end to end under Robolectric. A tap on the top tab starts each
 * sitting, and the main looper is idled or polled to move its sounds, countdown and incense scroll
 * on. Private fields are read or set by reflection to skip minutes of waiting. Each media player
 * created is recorded through a create listener, so the newest shows which sound is playing. Each
 * screen started is kept so leave() can back out of it and destroy it after the test. A two-finger
 * hold opens the kyosaku screen, and the tests also check the sitting's post to the zazen server
 * and its tweets, both servers being the ones UndoHost runs.
 */
package jp.co.evvaza.android.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.evvaza.android.undo.activity.KyosakuActivity;
import jp.co.evvaza.android.undo.activity.ZazenActivity;
import jp.co.evvaza.android.undo.activity.tab.TopActivity;
import jp.co.evvaza.android.undo.model.PersonalData;
import jp.co.evvaza.android.undo.model.SoundSetting;
import jp.co.evvaza.android.undo.model.TimeSetting;
import jp.co.evvaza.android.undo.model.TwitterSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZazenActivityTest extends UndoHost {
	/**
	 * Shadows of every MediaPlayer created during the test, in creation order; lastPlayer() reads
	 * the newest.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	/**
	 * Every controller passed through shown(), so that leave() can close each screen after the
	 * test.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Registered before any activity is built, so the player of the very first sound is not
		// missed.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric's sensor manager has no accelerometer unless one is added; with it,
		// getDefaultSensor finds one for the app and for the bow test.
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	private ShadowMediaPlayer lastPlayer() {
		// Throws IndexOutOfBoundsException if no player has been created yet.
		return players.get(players.size() - 1);
	}

	/** A tap on the top tab's zazenView, and the sitting that it starts. */
	private ActivityController<ZazenActivity> startSitting() {
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		top.findViewById(R.id.zazenView).performClick();
		// The intent the top screen started, with its extras, is used to build the ZazenActivity,
		// after checking that it names that class.
		Intent intent = shadowOf(top).getNextStartedActivity();
		assertEquals(ZazenActivity.class.getName(), intent.getComponent().getClassName());
		return shown(Robolectric.buildActivity(ZazenActivity.class, intent));
	}

	/** The window manager's part: the started screen is shown and takes the focus. */
	private <T extends Activity> ActivityController<T> shown(ActivityController<T> controller) {
		started.add(controller);
		return controller.setup().windowFocusChanged(true);
	}

	/** The user leaves each screen with the back key, so that no timer of one test runs into the next. */
	@After
	public void leave() {
		for (ActivityController<?> controller : started) {
			controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			controller.pause().stop().destroy();
		}
	}

	private static int rest(ZazenActivity zazen) {
		// The countdown's remaining seconds; with a five-minute setting it starts near 300.
		return ReflectionHelpers.<Integer>getField(zazen, "zazenTimeRest");
	}

	/** Two fingers held on the screen for 1.6 s: the kyosaku screen that the sitting starts. */
	private ActivityController<KyosakuActivity> holdTwoFingers(ZazenActivity zazen) throws Exception {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// Both pointers would otherwise keep the default id 0; the second finger needs its own id.
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		long t = SystemClock.uptimeMillis();
		// ACTION_POINTER_DOWN with index 1 shifted into the action means the second of two
		// pointers went down. Because no up event follows, both fingers count as held.
		zazen.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		// Polling covers the hold time until the sitting starts the kyosaku screen.
		idleUntil(() -> shadowOf(zazen).peekNextStartedActivity() != null);
		Intent intent = shadowOf(zazen).getNextStartedActivity();
		assertEquals(KyosakuActivity.class.getName(), intent.getComponent().getClassName());
		return shown(Robolectric.buildActivity(KyosakuActivity.class, intent));
	}

	@Test
	public void sittingRunsWithTheChosenSoundsAndTimeAndIsRecorded() throws Exception {
		// Setting indexes: presound 1, time 0 and sound 2 lead, by the checks below, to
		// ready_short, a sitting of about five minutes and the sodo bells.
		new TimeSetting(context).setPresound(1);
		new TimeSetting(context).setZazenTime(0);
		new SoundSetting(context).setSound(2);
		ZazenActivity zazen = startSitting().get();
		TextView ready = (TextView) zazen.findViewById(R.id.textReady);
		assertEquals(R.raw.ready_short, lastPlayer().getSourceResId());
		assertEquals(View.VISIBLE, ready.getVisibility());
		assertTrue(((AnimationDrawable) ((ImageView) zazen.findViewById(R.id.imageSmoke)).getDrawable()).isRunning());

		// Each sound lasts 500 ms here: the presound ends, and the begin bell plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(R.raw.begin_sodo_bell, lastPlayer().getSourceResId());
		assertTrue(lastPlayer().isReallyPlaying());
		assertEquals(View.INVISIBLE, ready.getVisibility());
		int zazenTime = ReflectionHelpers.<Integer>getField(zazen, "zazenTime");
		// The set five minutes are not taken exactly: any value from 270 to 329 seconds is
		// accepted.
		assertTrue(zazenTime >= 5 * 60 - 30 && zazenTime < 5 * 60 + 30);
		// Real seconds pass while polling, so a drop of 3 that is not more than 4 shows the
		// countdown loses about one per second.
		idleUntil(() -> rest(zazen) <= zazenTime - 3);
		assertTrue(rest(zazen) >= zazenTime - 4);

		View senkou = zazen.findViewById(R.id.senkouLayout);
		int scrollAtStart = senkou.getScrollY();
		// Waiting out the sitting takes minutes: the test jumps to its middle, then to its end.
		ReflectionHelpers.setField(zazen, "zazenTimeRest", zazenTime / 2);
		// Setting the remaining time to half should move the incense scroll up by more than 100
		// pixels from where it started.
		idleUntil(() -> senkou.getScrollY() < scrollAtStart - 100);
		// Zero left ends the sitting: the end bell plays, the incense hides, and the screen
		// finishes within a second.
		ReflectionHelpers.setField(zazen, "zazenTimeRest", 0);
		idleUntil(() -> lastPlayer().getSourceResId() == R.raw.end_sodo_bell);
		assertEquals(View.INVISIBLE, senkou.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(zazen.isFinishing());

		// The post to the zazen server is polled until it arrives, and it must arrive once only.
		idleUntil(() -> zazenServer.postCount() == 1);
		PersonalData personal = new PersonalData();
		personal.load(context);
		assertEquals(1, (int) personal.numberOfZazen);
		// The record adds the set 5 minutes, not the countdown's seconds, which may be up to 30
		// away from 300.
		assertEquals(5, (int) personal.totalZazenTime);
	}

	@Test
	public void backKeyEndsTheCountdown() throws Exception {
		ZazenActivity zazen = startSitting().get();
		// Waits until the countdown has ticked at least once, so the back key stops a running
		// countdown.
		idleUntil(() -> rest(zazen) < ReflectionHelpers.<Integer>getField(zazen, "zazenTime"));
		zazen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		zazen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		int rest = rest(zazen);
		// 1.5 s of real time and an idle would let a running countdown tick again; an unchanged
		// value shows it stopped.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rest, rest(zazen));
		assertTrue(zazen.isFinishing());
	}

	@Test
	public void kyosakuStrikesThenClosesOnABow() throws Exception {
		ActivityController<KyosakuActivity> controller = holdTwoFingers(startSitting().get());
		KyosakuActivity kyosaku = controller.get();
		TextView zengo = (TextView) kyosaku.findViewById(R.id.zengoView);
		idleUntil(() -> zengo.getVisibility() == View.VISIBLE);
		assertEquals(R.raw.kyosaku, lastPlayer().getSourceResId());
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The strike vibrates with the pattern 250, then 400.
		assertTrue(Arrays.equals(new long[] {250, 400}, shadowOf(vibrator).getPattern()));
		assertTrue(Arrays.asList(context.getResources().getStringArray(R.array.zengo_array)).contains(zengo.getText().toString()));
		int scroll = kyosaku.findViewById(R.id.zengoViewLayout).getScrollX();
		// The phrase must scroll sideways by more than 30 pixels after it appears.
		idleUntil(() -> kyosaku.findViewById(R.id.zengoViewLayout).getScrollX() > scroll + 30);

		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The same drop of 3.0 from 8.0 does not close the screen, while from 9.5 it does, so the
		// bow depends on the levels and not on the drop alone.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 8.0f}).build());
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 5.0f}).build());
		assertTrue("no bow yet", !kyosaku.isFinishing());
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.5f}).build());
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 6.5f}).build());
		assertTrue(kyosaku.isFinishing());
	}

	@Test
	public void kyosakuClosesAtItsLimit() throws Exception {
		KyosakuActivity kyosaku = holdTwoFingers(startSitting().get()).get();
		long start = System.currentTimeMillis();
		// Polls for up to 62 s of real time; the screen must close by itself after more than 55 s.
		idleUntil(() -> kyosaku.isFinishing() || System.currentTimeMillis() - start > 62000);
		assertTrue(kyosaku.isFinishing());
		assertTrue(System.currentTimeMillis() - start > 55000);
	}

	@Test
	public void sittingTweetsItsStartEndAndKyosaku() throws Exception {
		// Stores Twitter tokens for the app, so the sitting's tweets reach the Twitter server that
		// UndoHost runs.
		authorize(context);
		TwitterSetting setting = new TwitterSetting(context);
		setting.startTweet.tweetFlag = true;
		setting.endTweet.tweetFlag = true;
		setting.kyosakuTweet.tweetFlag = true;
		setting.save(context);
		// The time appended to each tweet in brackets, as H:MM or HH:MM.
		String time = "\\(\\d{1,2}:\\d\\d\\)";

		ZazenActivity zazen = startSitting().get();
		idleUntil(() -> twitterServer.statuses().size() == 1);
		// Start tweets end with "> #undo", end tweets with "< #undo", and kyosaku tweets with
		// plain " #undo".
		assertTrue(twitterServer.statuses().get(0).matches(setting.startTweet.tweetBody + " " + time + "> #undo"));
		holdTwoFingers(zazen);
		// No polling here: the kyosaku tweet must already be in by the time the kyosaku screen has
		// been started.
		assertTrue(twitterServer.statuses().get(1).matches(setting.kyosakuTweet.tweetBody + " " + time + " #undo"));
		// Jumps to the end of the sitting, so the end tweet follows without minutes of waiting.
		ReflectionHelpers.setField(zazen, "zazenTimeRest", 0);
		idleUntil(() -> twitterServer.statuses().size() == 3);
		assertTrue(twitterServer.statuses().get(2).matches(setting.endTweet.tweetBody + " " + time + "< #undo"));
	}
}
