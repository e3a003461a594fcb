/*
 * Shows the Twitter authorization page in a WebView and returns the outcome to the caller. The
 * page URL arrives as the "auth_url" extra. A client hook watches each page start, and when the
 * callback address loads it parses the query string and finishes with a status of authorized,
 * denied or cancel.
 */
package jp.co.evvaza.android.undo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.evvaza.android.undo.R;

/**
 * OAuth認証を行うための画面.<br>
 * WebViewを利用してTwitterの認証を行っている.
 */
public class TwitterOAuthActivity extends Activity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.twitter_oauth);

		final WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Only pages under the callback prefix are handled; other pages load normally.
				if (url != null && url.startsWith("http://undo.example/")) {
					// WebViewのページが変わるごとに呼ばれるメソッドなので,
					// CallBackURLでstartした場合のみ処理する
					String token = "";
					String verifier = "";
					String denied = "";
					// Splits on "?" and then "&", and keeps each value after "="; for example
					// "?oauth_token=abc&oauth_verifier=xyz" yields token abc and verifier xyz.
					// Parameter names are matched by prefix.
					for (final String urlParameter : url.split("\\?")[1].split("&")) {
						if (urlParameter.startsWith("oauth_token")) {
							token = urlParameter.split("=")[1];
						} else if (urlParameter.startsWith("oauth_verifier")) {
							verifier = urlParameter.split("=")[1];
						} else if (urlParameter.startsWith("denied")) {
							denied = urlParameter.split("=")[1];
						}
					}

					// A denied value wins over any token, and a token without a verifier counts as
					// a cancel.
					if (!denied.equals("")) {
						// denied
						finishOauthDenied();
					} else if (!token.equals("") && !verifier.equals("")) {
						// 成功したらオーサライズ画面を終了
						finishOAuth(token, verifier);
					} else {
						// キャンセルされた場合
						finishOAuth();
					}
				}
			}
		});
		webView.loadUrl(getIntent().getExtras().getString("auth_url"));
	}

	private void finishOAuth(String token, String verifier) {
		// The launching intent is reused as the result, so its extras such as auth_url come back
		// alongside the status; every outcome uses RESULT_OK, so callers must read "status".
		Intent i = getIntent();
		i.putExtra("status", "authorized");
		i.putExtra("oauth_token", token);
		i.putExtra("oauth_verifier", verifier);
		setResult(RESULT_OK, i);
		finish();
	}

	private void finishOauthDenied() {
		Intent i = getIntent();
		i.putExtra("status", "denied");
		setResult(RESULT_OK, i);
		finish();
	}

	private void finishOAuth() {
		Intent i = getIntent();
		i.putExtra("status", "cancel");
		setResult(RESULT_OK, i);
		finish();
	}
}
