package jp.co.evvaza.android.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import jp.co.evvaza.android.undo.activity.MainActivity;
import jp.co.evvaza.android.undo.activity.tab.CustomActivity;
import jp.co.evvaza.android.undo.activity.tab.EarthActivity;
import jp.co.evvaza.android.undo.activity.tab.TopActivity;
import jp.co.evvaza.android.undo.activity.tab.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends UndoHost {

	@Test
	public void startShowsFourTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = main.getTabHost();
		String[] tags = {"top", "earth", "video", "custom"};
		Class<?>[] activities = {TopActivity.class, EarthActivity.class, VideoActivity.class, CustomActivity.class};
		for (int i = 0; i < tags.length; i++) {
			Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(activities[i].getName(), intent.getComponent().getClassName());
			// The TabHost would start it: Robolectric's TabActivity hosts no tab content.
			assertNotNull(Robolectric.buildActivity((Class<? extends Activity>) activities[i], intent).setup().get());
		}
	}
}
