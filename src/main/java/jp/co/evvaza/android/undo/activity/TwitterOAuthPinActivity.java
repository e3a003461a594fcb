/*
 * Shows, in a web view, the Twitter authorization page whose URL arrives in the launching intent's
 * "auth_url" extra, and lets the user type the PIN shown after authorizing. The PIN entry row
 * appears once the authorize page has loaded. A non-empty numeric PIN goes back to the caller as
 * the "oauth_verifier" extra with RESULT_OK, and the activity then closes.
 */
package jp.co.evvaza.android.undo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import jp.co.evvaza.android.undo.R;
import jp.co.evvaza.android.undo.util.StringUtil;

public class TwitterOAuthPinActivity extends Activity {

	private WebView webView;

	private LinearLayout pinLinear;
	private EditText pinText;
	private Button pinButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_oauth_pin);

		webView = (WebView) findViewById(R.id.twitterWebView);
		webView.getSettings().setSavePassword(false);
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				TwitterOAuthPinActivity.this.setTitle(url);
			}

			public void onPageFinished(WebView view, String url) {
				// The PIN row appears only when the finished URL is exactly this string; the same
				// URL with a query string or any other URL leaves the row hidden.
				if (url.equals("https://api.twitter.com/oauth/authorize")) {
					pinLinear.setVisibility(View.VISIBLE);
				}

				super.onPageFinished(view, url);
			}
		});

		pinLinear = (LinearLayout) findViewById(R.id.pinLinear);
		pinText = (EditText) findViewById(R.id.pinText);
		pinButton = (Button) findViewById(R.id.pinButton);
		pinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pin = pinText.getText().toString();

				if (isPinValid(pin)) {
					finishOAuth(null, pin);
				}
			}
		});

		// The caller must supply the "auth_url" extra, because getExtras() returns null when the
		// intent carries none.
		String authUrl = getIntent().getExtras().getString("auth_url");
		webView.loadUrl(authUrl);
	}

	private boolean isPinValid(String pin) {
		boolean valid = true;

		// Empty input shows the toast and is rejected; what counts as numeric is decided by
		// StringUtil.isNumeric.
		if (pin.equals("") || !StringUtil.isNumeric(pin)) {
			String message = getString(R.string.pin_input_error);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();

			valid = false;
		}

		return valid;
	}

	private void finishOAuth(String token, String verifier) {
		// The launching intent is reused as the result, so its original extras travel back along
		// with the added ones; the PIN button always passes a null token.
		Intent intent = getIntent();
		intent.putExtra("status", "authorized");
		intent.putExtra("oauth_token", token);
		intent.putExtra("oauth_verifier", verifier);

		setResult(RESULT_OK, intent);
		finish();
	}

}
