/*
 * Tests the settings tab under Robolectric across its four pager pages: the paging dots, the sound
 * page's bell selector, the time spinners, the Twitter sign-in with its tweet settings, and the
 * credits links. Helpers build touch sequences, drive TwitterOAuthActivity and press dialog
 * buttons. Each test checks both what the views show and what the model classes read back from
 * preferences after a pause or a restart. frames and followAuthorizePage come from UndoHost.
 */
package jp.co.evvaza.android.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import jp.co.evvaza.android.undo.activity.TwitterOAuthActivity;
import jp.co.evvaza.android.undo.activity.tab.CustomActivity;
import jp.co.evvaza.android.undo.model.SoundSetting;
import jp.co.evvaza.android.undo.model.TimeSetting;
import jp.co.evvaza.android.undo.model.TwitterSetting;
import jp.co.evvaza.android.undo.view.PagingControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest extends UndoHost {

	/**
	 * Returns the index of the only dot drawn from radiobutton_on_background, or -1 if none is. A
	 * second lit dot fails the assertion.
	 */
	private static int litDot(PagingControl pagingControl) {
		int lit = -1;
		for (int i = 0; i < pagingControl.getChildCount(); i++) {
			ImageView dot = (ImageView) pagingControl.getChildAt(i);
			if (shadowOf(dot.getDrawable()).getCreatedFromResId() == android.R.drawable.radiobutton_on_background) {
				assertEquals("one dot lit", -1, lit);
				lit = i;
			}
		}
		return lit;
	}

	/** A finger from one point to another over the given time, resting at the end for restMillis. */
	private static void drag(View view, float fromX, float fromY, float toX, float toY, long millis, long restMillis) {
		// Sends DOWN, then ten evenly spaced MOVEs, then a final MOVE at the end point restMillis
		// later, then UP. For drag(viewPager, 300, 200, 20, 200, 100, 0), each MOVE steps 28 px
		// left every 10 ms. After a rest, the trailing MOVE leaves no recent motion, so a held
		// release reads as a slow drag rather than a fling.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis + restMillis, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis + restMillis, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	private static int shownBell(View page) {
		// The drawable resource on soundImage2 tells which bell is selected.
		return shadowOf(((ImageView) page.findViewById(R.id.soundImage2)).getDrawable()).getCreatedFromResId();
	}

	/** Pages the pager to the page, as the paging dots' tap would; its views are then found. */
	private static CustomActivity openPage(CustomActivity custom, int page) {
		((ViewPager) custom.findViewById(R.id.viewPager)).setCurrentItem(page, false);
		frames(custom, 100);
		return custom;
	}

	@Test
	public void pagingDotsFollowThePage() {
		CustomActivity custom = Robolectric.buildActivity(CustomActivity.class).setup().get();
		PagingControl pagingControl = (PagingControl) custom.findViewById(R.id.pagingControl);
		ViewPager viewPager = (ViewPager) custom.findViewById(R.id.viewPager);
		// There are four dots, and the first is lit at start.
		assertEquals(4, pagingControl.getChildCount());
		assertEquals(0, litDot(pagingControl));
		for (int page = 1; page <= 2; page++) {
			// Each 280 px leftward swipe in 100 ms moves one page, lighting dot 1 and then dot 2.
			drag(viewPager, 300, 200, 20, 200, 100, 0);
			frames(custom, 1000);
			assertEquals(page, litDot(pagingControl));
		}
		pagingControl.setPagingIcon(2);
		assertEquals(0, litDot(pagingControl));
	}

	@Test
	public void creditsShowVersionAndOpenTheirLinks() {
		// Page 3 holds the credits.
		CustomActivity custom = openPage(Robolectric.buildActivity(CustomActivity.class).setup().get(), 3);
		assertEquals("ver. 1.0", ((TextView) custom.findViewById(R.id.versionTextView)).getText().toString());
		// links and urls are parallel, so the i-th view must open the i-th URL with ACTION_VIEW.
		int[] links = {R.id.textViewForURL_evvaza, R.id.textViewForURL_kokuzan_higanji,
				R.id.textViewForURL_hoxai_graphics, R.id.twitter4jImageView};
		int[] urls = {R.string.url_evvaza, R.string.url_higanji, R.string.url_link_hoxai_graphics, R.string.url_link_twitter4j};
		for (int i = 0; i < links.length; i++) {
			custom.findViewById(links[i]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each pass sees only the
			// intent its own click started.
			Intent intent = shadowOf(custom).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(custom.getString(urls[i]), intent.getDataString());
		}
	}

	@Test
	public void timePageKeepsTheChoiceAcrossARestart() {
		ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
		Spinner presound = (Spinner) controller.get().findViewById(R.id.selectPresound);
		Spinner zazenTime = (Spinner) controller.get().findViewById(R.id.selectZazenTime);
		// The defaults are presound position 0 and zazen position 5, shown as 10分.
		assertEquals(0, presound.getSelectedItemPosition());
		assertEquals("10分", zazenTime.getSelectedItem());
		presound.setSelection(2);
		// Position 55 is 55 + 5 = 60 minutes, the last item.
		zazenTime.setSelection(55);
		frames(controller.get(), 100);
		// Destroying and rebuilding proves the choices come back from preferences, not from the
		// old views.
		controller.pause().stop().destroy();

		CustomActivity custom = Robolectric.buildActivity(CustomActivity.class).setup().get();
		assertEquals(2, ((Spinner) custom.findViewById(R.id.selectPresound)).getSelectedItemPosition());
		assertEquals("60分", ((Spinner) custom.findViewById(R.id.selectZazenTime)).getSelectedItem());
		// 60 minutes, through getZazenTimeSecond, is 3600 seconds.
		assertEquals(60 * 60, new TimeSetting(custom).getZazenTimeSecond());
	}

	@Test
	public void soundPageChangesTheBellByButtonsFlingAndDragAndPlaysIt() {
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer the page creates is recorded, so the last one in the list is the most
		// recently started sound.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
		ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
		CustomActivity custom = controller.get();
		View page = custom.findViewById(R.id.soundSelectView);
		View bells = page.findViewById(R.id.soundScrollLayout);
		SoundSetting setting = new SoundSetting(custom);
		// Index 0 shows daikei.
		assertEquals(R.drawable.daikei, shownBell(page));

		// The up button moves from 0 round to 2 and the down button from 2 round to 0, so up steps
		// -1 and down steps +1, modulo 3.
		page.findViewById(R.id.btnSoundUp).performClick();
		frames(custom, 1000);
		assertEquals(2, setting.getSound());
		assertEquals(R.drawable.sodo_bell, shownBell(page));
		page.findViewById(R.id.btnSoundDown).performClick();
		frames(custom, 1000);
		assertEquals(0, setting.getSound());
		// A quick flick downwards: the bell above.
		drag(bells, 60, 20, 60, 80, 50, 0);
		frames(custom, 1000);
		// The flick, 60 px in 50 ms, steps from 0 back to 2, as the up button does.
		assertEquals(2, setting.getSound());
		// A slow drag upwards, held, then released: past 40% of the height, the bell below.
		drag(bells, 60, 100, 60, 100 - bells.getHeight() * 0.5f, 500, 500);
		frames(custom, 1000);
		// Dragging up half the height, held 500 ms so that it is no fling, steps from 2 to 0.
		assertEquals(0, setting.getSound());
		// Short of 40%, it stays.
		drag(bells, 60, 100, 60, 100 - bells.getHeight() * 0.3f, 500, 500);
		frames(custom, 1000);
		assertEquals(0, setting.getSound());
		// Down from 0 selects 1, the hatto bell, for the tap below.
		page.findViewById(R.id.btnSoundDown).performClick();
		frames(custom, 1000);

		long t = SystemClock.uptimeMillis();
		// A tap with no movement plays the end sound of the selected bell.
		bells.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 60, 0));
		bells.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 60, 60, 0));
		assertEquals(R.raw.end_hatto_bell, players.get(players.size() - 1).getSourceResId());
		assertTrue(players.get(players.size() - 1).isReallyPlaying());
		controller.pause().stop().destroy();

		// A new activity shows the bell that was stored before the destroy.
		assertEquals(R.drawable.hatto_bell, shownBell(Robolectric.buildActivity(CustomActivity.class).setup().get()
				.findViewById(R.id.soundSelectView)));
	}

	/** Runs TwitterOAuthActivity as started by the Twitter page, answers the browser's part, and returns its result. */
	static void answerOAuth(CustomActivity custom, String answer) throws Exception {
		// Takes the intent the Twitter page started for a result; this fails if the page started
		// none.
		IntentForResult started = shadowOf(custom).getNextStartedActivityForResult();
		assertEquals(TwitterOAuthActivity.class.getName(), started.intent.getComponent().getClassName());
		TwitterOAuthActivity oauth = Robolectric.buildActivity(TwitterOAuthActivity.class, started.intent).setup().get();
		WebView webView = (WebView) oauth.findViewById(R.id.webView);
		String authUrl = shadowOf(webView).getLastLoadedUrl();
		// The sign-in activity must load exactly the auth_url extra it was given.
		assertEquals(started.intent.getStringExtra("auth_url"), authUrl);
		// An answer beginning with http is used as the callback URL itself. Any other answer goes
		// to followAuthorizePage with the authorization URL, which returns the callback.
		String callback = answer.startsWith("http") ? answer : followAuthorizePage(authUrl, answer);
		// Reporting that the callback page has started is what makes the activity finish with its
		// result.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, callback, null);
		assertTrue(oauth.isFinishing());
		// Hands the result back to the page, as onActivityResult would receive it.
		shadowOf(custom).receiveResult(started.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
	}

	private static void clickOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted before the test checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void twitterPageAuthorizesAndAuthorizesAnewAfterAsking() throws Exception {
		ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
		CustomActivity custom = openPage(controller.get(), 2);
		TextView accountText = (TextView) custom.findViewById(R.id.accountText);
		View detail = custom.findViewById(R.id.twitter_detail);
		// While unauthorized, the account text shows unavailable_twitter and the details are
		// hidden.
		assertEquals(custom.getString(R.string.unavailable_twitter), accountText.getText().toString());
		assertEquals(View.GONE, detail.getVisibility());

		custom.findViewById(R.id.btnTwitterAuth).performClick();
		// The sign-in screen covers the page, which saves its settings on pause.
		controller.pause();
		answerOAuth(custom, "&screen_name=zazenkai&allow=Allow");
		// After the resume, the page shows the new account and reveals the tweet details with
		// their default bodies.
		controller.resume();
		assertEquals("zazenkai", accountText.getText().toString());
		assertEquals(View.VISIBLE, detail.getVisibility());
		assertEquals(custom.getString(R.string.default_tweet_of_start),
				((EditText) custom.findViewById(R.id.startTweetEdit)).getText().toString());

		custom.findViewById(R.id.btnTwitterAuth).performClick();
		// Once authorized, the button asks first instead of starting a sign-in at once.
		assertEquals(null, shadowOf(custom).peekNextStartedActivityForResult());
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		// OK in that dialog starts a fresh sign-in, and its account replaces the old one.
		answerOAuth(custom, "&screen_name=unsui&allow=Allow");
		assertEquals("unsui", accountText.getText().toString());
	}

	@Test
	public void twitterPageStaysUnauthorizedWhenDeniedOrWithoutVerifier() throws Exception {
		CustomActivity custom = openPage(Robolectric.buildActivity(CustomActivity.class).setup().get(), 2);
		TextView accountText = (TextView) custom.findViewById(R.id.accountText);
		custom.findViewById(R.id.btnTwitterAuth).performClick();
		// A denial leaves the page unauthorized.
		answerOAuth(custom, "&deny=Deny");
		assertEquals(custom.getString(R.string.unavailable_twitter), accountText.getText().toString());

		custom.findViewById(R.id.btnTwitterAuth).performClick();
		// A callback that carries a token but no verifier also leaves the page unauthorized, with
		// the details hidden.
		answerOAuth(custom, "http://undo.example/?oauth_token=abc");
		assertEquals(custom.getString(R.string.unavailable_twitter), accountText.getText().toString());
		assertEquals(View.GONE, custom.findViewById(R.id.twitter_detail).getVisibility());
	}

	private static void editInDialog(CustomActivity custom, int editId, String text) {
		View edit = custom.findViewById(editId);
		long t = SystemClock.uptimeMillis();
		// A tap on the field opens an AlertDialog. Its own EditText takes the text, and OK copies
		// it back.
		edit.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		edit.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		clickOk(dialog);
	}

	@Test
	public void tweetSettingsAreKeptOnPauseAndDefaultsComeBack() throws Exception {
		ActivityController<CustomActivity> controller = Robolectric.buildActivity(CustomActivity.class).setup();
		CustomActivity custom = openPage(controller.get(), 2);
		custom.findViewById(R.id.btnTwitterAuth).performClick();
		answerOAuth(custom, "&screen_name=zazenkai&allow=Allow");

		StringBuilder longText = new StringBuilder();
		// 120 characters, more than the 100 that are kept.
		for (int i = 0; i < 120; i++) {
			longText.append('禅');
		}
		editInDialog(custom, R.id.startTweetEdit, "坐ります");
		editInDialog(custom, R.id.kyosakuTweetEdit, longText.toString());
		((ToggleButton) custom.findViewById(R.id.endTweetToggle)).setChecked(true);
		// Pausing saves, so a new TwitterSetting reads what the page wrote.
		controller.pause();
		TwitterSetting setting = new TwitterSetting(custom);
		assertEquals("坐ります", setting.startTweet.tweetBody);
		// The 120-character body comes back cut to 100.
		assertEquals(100, setting.kyosakuTweet.tweetBody.length());
		assertTrue(setting.endTweet.tweetFlag);
		assertFalse(setting.startTweet.tweetFlag);
		assertEquals("zazenkai", setting.twitterAccount);

		custom.findViewById(R.id.defaultButton).performClick();
		// Confirming the reset restores both default bodies. The end toggle stays on because only
		// the bodies are reset.
		clickOk(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(custom.getString(R.string.default_tweet_of_start),
				((EditText) custom.findViewById(R.id.startTweetEdit)).getText().toString());
		assertEquals(custom.getString(R.string.default_tweet_of_kyosaku),
				((EditText) custom.findViewById(R.id.kyosakuTweetEdit)).getText().toString());
		assertTrue(((ToggleButton) custom.findViewById(R.id.endTweetToggle)).isChecked());
	}
}
