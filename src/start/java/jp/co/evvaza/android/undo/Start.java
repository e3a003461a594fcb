/*
 * Starts both local servers first, then MainActivity, and then each tab's activity in tab order.
 * Every screen goes through show, which prints its visible text and writes a PNG of its window.
 * The servers are stopped in finally even if a screen fails.
 */
package jp.co.evvaza.android.undo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.evvaza.android.undo.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.TwitterServer;
import stubs.ZazenServer;

/**
 * Starts the app in Robolectric, its host here, with the stand-in servers running: MainActivity
 * as the launcher starts it, then each tab's activity from that tab's own intent, as the TabHost
 * would. Prints what each screen shows and saves a screenshot of each under target/.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// Both servers are running before any activity is built, so network calls made during
		// setup can reach them.
		ZazenServer zazenServer = ZazenServer.start(8089);
		TwitterServer twitterServer = TwitterServer.start(8090);
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			show("main", main);
			TabHost tabHost = main.getTabHost();
			for (String tag : new String[] {"top", "earth", "video", "custom"}) {
				// The two shadowOf calls reach the tab spec's content intent, the same intent the
				// TabHost would start.
				Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
				System.out.println("-- tab " + tag + " starts " + intent.getComponent().getShortClassName());
				// This cast is unchecked, which is why the method suppresses the warning.
				Class<? extends Activity> tab = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				Activity activity = Robolectric.buildActivity(tab, intent).setup().get();
				// The earth tab's figures come from the server in the background.
				Thread.sleep(300);
				// Runs the callbacks posted to the main looper during the sleep, so the screen
				// shows the fetched figures.
				shadowOf(Looper.getMainLooper()).idle();
				show(tag, activity);
			}
		} finally {
			zazenServer.stop();
			twitterServer.stop();
		}
	}

	private static void show(String name, Activity activity) throws IOException {
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
		print(decor, "  ");
		// The bitmap takes the decor view's laid-out size; a width or height of zero would make
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// Files are named by tab tag, so each run overwrites the earlier screenshots, and
		// FileOutputStream fails if target/ does not exist.
		File file = new File("target/screen-" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  screenshot: " + file);
	}

	private static void print(View view, String indent) {
		// Hidden views and all their children are skipped.
		if (!view.isShown()) {
			return;
		}
		// TextView also covers subclasses such as Button and EditText, so their text is printed.
		// TextView and ImageView are leaves here, and any other view that is not a group prints
		// nothing.
		if (view instanceof TextView) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view instanceof ImageView) {
			System.out.println(indent + view.getClass().getSimpleName());
		} else if (view instanceof ViewGroup) {
			// Children keep the parent's indent, so the output is a flat list in child order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
