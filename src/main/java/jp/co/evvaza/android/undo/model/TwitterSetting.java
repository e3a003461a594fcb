/*
 * The constructor loads the Twitter account name and three tweet settings (start, end, kyosaku)
 * from the twitter_setting preferences, and save writes them all back in one commit. Each Tweet
 * builds its two keys from its own prefix, so the three share one preferences file without
 * clashing. Bodies fall back to string resources when nothing is stored. resetTweetBody restores
 * those defaults in memory only.
 */
package jp.co.evvaza.android.undo.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.evvaza.android.undo.R;

/**
 * ツイートの設定.<br>
 * 座禅の開始,終了,警策のそれぞれについて,ツイートするかどうかと本文を保持する.
 */
public class TwitterSetting {
	private static final String PREFERENCES = "twitter_setting";
	private static final String KEY_TWITTER_ACCOUNT = "twitter_account";

	/**
	 * ツイートするかどうかと本文.
	 */
	public static class Tweet {
		private final String key;
		public boolean tweetFlag;
		public String tweetBody;

		/**
		 * The constructor is private, so only the outer class creates Tweet instances, each with a
		 * fixed prefix.
		 */
		private Tweet(final String key) {
			this.key = key;
		}

		private void load(final SharedPreferences preferences, final String defaultBody) {
			// Keys are the prefix plus _flag or _body, for example start_tweet_flag. A missing
			// flag reads as false.
			tweetFlag = preferences.getBoolean(key + "_flag", false);
			tweetBody = preferences.getString(key + "_body", defaultBody);
		}

		/**
		 * This only stages the values on the shared editor; the caller commits them.
		 */
		private void save(final SharedPreferences.Editor editor) {
			editor.putBoolean(key + "_flag", tweetFlag);
			editor.putString(key + "_body", tweetBody);
		}
	}

	private final Context context;
	public String twitterAccount;
	public final Tweet startTweet = new Tweet("start_tweet");
	public final Tweet endTweet = new Tweet("end_tweet");
	public final Tweet kyosakuTweet = new Tweet("kyosaku_tweet");

	public TwitterSetting(final Context context) {
		this.context = context;
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		twitterAccount = preferences.getString(KEY_TWITTER_ACCOUNT, "");
		startTweet.load(preferences, context.getString(R.string.default_tweet_of_start));
		endTweet.load(preferences, context.getString(R.string.default_tweet_of_end));
		kyosakuTweet.load(preferences, context.getString(R.string.default_tweet_of_kyosaku));
	}

	public void save(final Context context) {
		// The write uses the context passed to this method, not the one kept from the constructor.
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_TWITTER_ACCOUNT, twitterAccount);
		startTweet.save(editor);
		endTweet.save(editor);
		kyosakuTweet.save(editor);
		editor.commit();
	}

	/**
	 * 本文を初期値に戻す.
	 */
	public void resetTweetBody() {
		// The flags and the account are left as they are, and nothing reaches storage until save
		// is called.
		startTweet.tweetBody = context.getString(R.string.default_tweet_of_start);
		endTweet.tweetBody = context.getString(R.string.default_tweet_of_end);
		kyosakuTweet.tweetBody = context.getString(R.string.default_tweet_of_kyosaku);
	}
}
