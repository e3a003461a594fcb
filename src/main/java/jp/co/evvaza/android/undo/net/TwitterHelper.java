/*
 * Wraps a twitter4j client for the OAuth sign-in and for posting. The constructor restores a saved
 * access token if there is one. Otherwise getAuthorizationURL and then finishOAuth with the
 * verifier must run in that order on the same instance, because finishOAuth needs the request
 * token the first call kept. All state lives in fields until save writes the twitter_oauth
 * preferences or clears them.
 */
package jp.co.evvaza.android.undo.net;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * twitter4j による OAuth 認証とツイート.<br>
 * コンシューマキーと接続先は twitter4j.properties で設定する.
 */
public class TwitterHelper {
	/**
	 * TwitterOAuthActivity が待ち受けるコールバックURL.
	 */
	private static final String CALLBACK_URL = "http://undo.example/";
	private static final String PREFERENCES = "twitter_oauth";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_TOKEN_SECRET = "token_secret";
	private static final String KEY_SCREEN_NAME = "screen_name";

	/**
	 * reset replaces this client, which drops any token it held.
	 */
	private Twitter twitter;
	private RequestToken requestToken;
	private AccessToken accessToken;
	private String screenName;

	public TwitterHelper(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		twitter = new TwitterFactory().getInstance();
		final String token = preferences.getString(KEY_TOKEN, null);
		// Only a stored token marks a saved authorization; the secret and the screen name are read
		// alongside it.
		if (token != null) {
			accessToken = new AccessToken(token, preferences.getString(KEY_TOKEN_SECRET, null));
			screenName = preferences.getString(KEY_SCREEN_NAME, null);
			twitter.setOAuthAccessToken(accessToken);
		}
	}

	public boolean isAuthorized() {
		return accessToken != null;
	}

	/**
	 * リクエストトークンを取得し,認証画面のURLを返す.
	 */
	public String getAuthorizationURL() throws TwitterException {
		// The callback URL is where the sign-in page sends the browser afterwards, carrying the
		// verifier that finishOAuth needs.
		requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
		return requestToken.getAuthorizationURL();
	}

	public void finishOAuth(final String verifier) throws TwitterException {
		accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
		screenName = accessToken.getScreenName();
		// Clearing the request token means a later sign-in has to call getAuthorizationURL again.
		requestToken = null;
	}

	/**
	 * 認証を取り消す.
	 */
	public void deniedOAuth() {
		// With the token cleared, isAuthorized returns false; save must follow for the stored keys
		// to be removed.
		accessToken = null;
		screenName = null;
		reset();
	}

	/**
	 * 新しい認証を始められるようにする.
	 */
	public void reset() {
		// A fresh client holds no token, so a new request token can be taken on it.
		twitter = new TwitterFactory().getInstance();
		requestToken = null;
	}

	public void save(final Context context) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		if (accessToken != null) {
			editor.putString(KEY_TOKEN, accessToken.getToken());
			editor.putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret());
			editor.putString(KEY_SCREEN_NAME, screenName);
		} else {
			// With no token, every key in twitter_oauth is removed.
			editor.clear();
		}
		editor.commit();
	}

	public String getUserName() {
		return screenName;
	}

	public void tweet(final String text) throws TwitterException {
		// Errors from the service reach the caller as TwitterException.
		twitter.updateStatus(text);
	}
}
