package jp.co.evvaza.android.undo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;

import jp.co.evvaza.android.undo.net.TwitterHelper;

import stubs.TwitterServer;
import stubs.ZazenServer;

/**
 * The host's part for the tests: the stand-in servers on the ports that the app's settings name,
 * media info for the players, and waiting on the app's timers and background tasks.
 */
public abstract class UndoHost {
	protected ZazenServer zazenServer;
	protected TwitterServer twitterServer;

	@Before
	public void startHost() throws Exception {
		// Fresh servers for each test, so records and counts such as postCount() start from zero;
		// the ports must match the app's settings.
		zazenServer = ZazenServer.start(8089);
		twitterServer = TwitterServer.start(8090);
		// Every source lasts 500 ms of looper time, so each sound completes after that much
		// idling.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void stopHost() {
		zazenServer.stop();
		twitterServer.stop();
	}

	/** Idles the main looper until the condition holds, as the app's timers and tasks post to it. */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 70 s is more than the 62 s that the kyosaku test waits.
		long end = System.currentTimeMillis() + 70000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep lets background threads make progress in real time; idle() only runs what
			// is already posted to the main looper.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The display's part: draws frames of the activity for the given time, so scroll animations run. */
	protected static void frames(Activity activity, long millis) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Steps of 16 ms give about 60 frames a second.
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	/** Authorizes the app's TwitterHelper at the stand-in, as the Twitter page does, and stores it. */
	protected static void authorize(Context context) throws Exception {
		TwitterHelper helper = new TwitterHelper(context);
		// The server redirects only for a screen name of 1 to 15 word characters.
		String callback = followAuthorizePage(helper.getAuthorizationURL(), "&screen_name=zazenkai&allow=Allow");
		// The verifier is the last parameter of the callback, so all the text after
		// "oauth_verifier=" is the verifier.
		helper.finishOAuth(callback.split("oauth_verifier=")[1]);
		helper.save(context);
	}

	/** What the browser does on the stand-in's authorize page: returns the callback URL it redirects to. */
	protected static String followAuthorizePage(String authUrl, String answer) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(authUrl + answer).openConnection();
		// The Location is read rather than followed, since nothing serves the callback URL.
		connection.setInstanceFollowRedirects(false);
		assertTrue(connection.getResponseCode() == 302);
		return connection.getHeaderField("Location");
	}
}
