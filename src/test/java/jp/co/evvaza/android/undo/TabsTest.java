/*
 * Drives the top, video and earth tab screens under Robolectric. It checks that the how-to dialog
 * opens and closes, and that the video button sends a view intent for the youtube_url string. The
 * earth tests post sittings through ZazenAPIHelper to the zazen server that UndoHost starts before
 * each test. They read the personal figures right after setup and poll the world figures with
 * idleUntil until they appear. The last test stops that server and checks that the figures already
 * shown stay.
 */
package jp.co.evvaza.android.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import jp.co.evvaza.android.undo.activity.tab.EarthActivity;
import jp.co.evvaza.android.undo.activity.tab.TopActivity;
import jp.co.evvaza.android.undo.activity.tab.VideoActivity;
import jp.co.evvaza.android.undo.model.PersonalData;
import jp.co.evvaza.android.undo.net.ZazenAPIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The top, earth and video tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest extends UndoHost {

	@Test
	public void howToOpensAndCloses() {
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		top.findViewById(R.id.btnHowTo).performClick();
		// getLatestDialog gives the dialog shown most recently, which is the one the how-to click
		// just opened.
		Dialog howTo = ShadowDialog.getLatestDialog();
		assertTrue(howTo.isShowing());
		assertEquals(top.getString(R.string.how_to_use), ((TextView) howTo.findViewById(R.id.textView1)).getText().toString());
		howTo.findViewById(R.id.doneButton).performClick();
		// The same dialog object is checked after Done, so the test proves it was dismissed rather
		// than replaced by another.
		assertTrue(!howTo.isShowing());
	}

	@Test
	public void videoButtonOpensTheVideo() {
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
		video.findViewById(R.id.btnWatchVideo).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue of started activities,
		// so a second call would not see it again.
		Intent intent = shadowOf(video).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(video.getString(R.string.youtube_url), intent.getDataString());
	}

	/**
	 * Reads a TextView of the earth screen by id as a plain String, so it can be compared with
	 * expected numbers as text.
	 */
	private static String text(EarthActivity earth, int id) {
		return ((TextView) earth.findViewById(id)).getText().toString();
	}

	@Test
	public void earthShowsPersonalAndWorldFigures() throws Exception {
		PersonalData personal = new PersonalData();
		personal.numberOfZazen = 3;
		personal.totalZazenTime = 45;
		// Saved to the application before EarthActivity is built, so the screen can show 3
		// sittings and 45 as the personal total at setup.
		personal.save(RuntimeEnvironment.getApplication());
		// Two sittings posted to the server, as ZazenActivity posts them.
		for (int i = 0; i < 2; i++) {
			new ZazenAPIHelper(RuntimeEnvironment.getApplication()).postZazen();
		}
		EarthActivity earth = Robolectric.buildActivity(EarthActivity.class).setup().get();
		assertEquals("3", text(earth, R.id.textViewOfComulativeNumber));
		assertEquals("45", text(earth, R.id.textViewOfComulativeTime));
		// The world total is polled because it is not in place at setup; once it reads 2, the
		// 24-hour count must already read 2 as well.
		idleUntil(() -> text(earth, R.id.textViewOfWorldComulativeNumber).equals("2"));
		assertEquals("2", text(earth, R.id.textViewOfPeopleWithin24Hours));
	}

	@Test
	public void earthKeepsItsFiguresWhileTheServerIsDown() throws Exception {
		new ZazenAPIHelper(RuntimeEnvironment.getApplication()).postZazen();
		ActivityController<EarthActivity> controller = Robolectric.buildActivity(EarthActivity.class).setup();
		idleUntil(() -> text(controller.get(), R.id.textViewOfWorldComulativeNumber).equals("1"));
		// The server is stopped only after the first figures have arrived, so a later request can
		// only fail.
		zazenServer.stop();
		// Pausing and resuming gives the screen the chance to ask the server again while it is
		// down.
		controller.pause().resume();
		// The real sleep gives work off the main thread time to end before the main looper runs
		// what that work posted.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// After the failed request the world figures must still read 1, not be cleared or reset to
		// zero.
		assertEquals("1", text(controller.get(), R.id.textViewOfWorldComulativeNumber));
		assertEquals("1", text(controller.get(), R.id.textViewOfPeopleWithin24Hours));
	}
}
