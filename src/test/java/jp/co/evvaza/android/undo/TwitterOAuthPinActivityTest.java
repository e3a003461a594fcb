/*
 * Checks that TwitterOAuthPinActivity, opened with an auth_url extra, answers an empty or
 * non-numeric PIN with the pin_input_error toast and stays open. A numeric PIN must finish it with
 * RESULT_OK, status "authorized" and the PIN as the oauth_verifier extra.
 */
package jp.co.evvaza.android.undo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import jp.co.evvaza.android.undo.activity.TwitterOAuthPinActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterOAuthPinActivityTest {

	@Test
	public void onlyANumericPinIsReturnedAsTheVerifier() {
		Intent intent = new Intent().putExtra("auth_url", "http://127.0.0.1:8090/oauth/authorize?oauth_token=t");
		TwitterOAuthPinActivity pin = Robolectric.buildActivity(TwitterOAuthPinActivity.class, intent).setup().get();
		EditText pinText = (EditText) pin.findViewById(R.id.pinText);
		for (String wrong : new String[] {"", "12a4"}) {
			// Reset on each pass, so the toast checked is the one from this click and not one left
			// over from the previous wrong PIN.
			ShadowToast.reset();
			pinText.setText(wrong);
			pin.findViewById(R.id.pinButton).performClick();
			assertEquals(pin.getString(R.string.pin_input_error), ShadowToast.getTextOfLatestToast());
			assertFalse(pin.isFinishing());
		}
		// The leading zero shows the PIN is returned as typed text: parsed as a number it would
		// come back as 123456.
		pinText.setText("0123456");
		pin.findViewById(R.id.pinButton).performClick();
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		assertEquals("authorized", shadowOf(pin).getResultIntent().getStringExtra("status"));
		assertEquals("0123456", shadowOf(pin).getResultIntent().getStringExtra("oauth_verifier"));
	}
}
