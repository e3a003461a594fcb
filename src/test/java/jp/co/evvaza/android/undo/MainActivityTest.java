/*
 * Checks MainActivity's startup. Each of the four tabs points at the expected activity. The start
 * stores the app version, and when no version was stored before, it removes any saved Twitter
 * authorization and shows a notice. Preferences start empty in each test, so the first
 * MainActivity built in a test is a first start.
 */
package jp.co.evvaza.android.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import jp.co.evvaza.android.undo.activity.MainActivity;
import jp.co.evvaza.android.undo.activity.tab.CustomActivity;
import jp.co.evvaza.android.undo.activity.tab.EarthActivity;
import jp.co.evvaza.android.undo.activity.tab.TopActivity;
import jp.co.evvaza.android.undo.activity.tab.VideoActivity;
import jp.co.evvaza.android.undo.model.ApplicationData;
import jp.co.evvaza.android.undo.net.TwitterHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends UndoHost {

	@Test
	@SuppressWarnings("unchecked")
	public void startShowsFourTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = main.getTabHost();
		// tags and activities are parallel arrays in tab order.
		String[] tags = {"top", "earth", "video", "custom"};
		Class<?>[] activities = {TopActivity.class, EarthActivity.class, VideoActivity.class, CustomActivity.class};
		for (int i = 0; i < tags.length; i++) {
			Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(activities[i].getName(), intent.getComponent().getClassName());
			// The TabHost would start it: Robolectric's TabActivity hosts no tab content.
			assertNotNull(Robolectric.buildActivity((Class<? extends Activity>) activities[i], intent).setup().get());
		}
	}

	@Test
	public void firstStartStoresTheVersionAndLaterStartsSkipTheCheck() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Before any start, the stored version is empty.
		assertEquals("", new ApplicationData(context).version);
		Robolectric.buildActivity(MainActivity.class).setup();
		// A first start with nothing to revoke shows no dialog.
		assertEquals("1.0", new ApplicationData(context).version);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		authorize(context);
		// Version 1.0 is already stored, so this start skips the check and the authorization
		// survives.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(new TwitterHelper(context).isAuthorized());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void firstStartRevokesAStoredAuthorizationWithANotice() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		authorize(context);
		// With an authorization but no stored version, the start revokes the authorization and
		// explains why in a dialog.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(new TwitterHelper(context).isAuthorized());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(context.getString(R.string.version_alert_message), shadowOf(notice).getMessage().toString());
	}
}
