/*
 * Hosts the app's four tabs, each backed by its own activity, and runs a one-time check on
 * creation. makeTab builds icon-only indicator views from a shared layout and registers this
 * activity as the tab-change listener, which hides the soft keyboard on every switch. checkVersion
 * reads stored application data. When no version is stored, it saves the current version name. If
 * the Twitter helper then reports an authorization, it revokes that authorization, saves the
 * helper and shows a notice dialog.
 */
package jp.co.evvaza.android.undo.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import jp.co.evvaza.android.undo.R;
import jp.co.evvaza.android.undo.activity.tab.CustomActivity;
import jp.co.evvaza.android.undo.activity.tab.EarthActivity;
import jp.co.evvaza.android.undo.activity.tab.TopActivity;
import jp.co.evvaza.android.undo.activity.tab.VideoActivity;
import jp.co.evvaza.android.undo.model.ApplicationData;
import jp.co.evvaza.android.undo.net.TwitterHelper;

/**
 * 主にTabViewの設定を行っている.<br>
 * アプリケーションのバージョンのチェックをし,OAuth認証の解除を行っている.
 */
public class MainActivity extends TabActivity implements OnTabChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		makeTab();

		checkVersion();
	}

	/**
	 * TabViewの設定を行う.
	 */
	private void makeTab() {
		final TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);

		// The tags "top", "earth", "video" and "custom" are the ids passed to onTabChanged, and
		// the order of addTab calls fixes the tab order.
		final TabSpec tabTop = tabHost.newTabSpec("top");
		tabTop.setIndicator(createTabView(R.drawable.icon_top));
		tabTop.setContent(new Intent(this, TopActivity.class));
		tabHost.addTab(tabTop);

		final TabSpec tabEarth = tabHost.newTabSpec("earth");
		tabEarth.setIndicator(createTabView(R.drawable.icon_earth));
		tabEarth.setContent(new Intent(this, EarthActivity.class));
		tabHost.addTab(tabEarth);

		final TabSpec tabVideo = tabHost.newTabSpec("video");
		tabVideo.setIndicator(createTabView(R.drawable.icon_video));
		tabVideo.setContent(new Intent(this, VideoActivity.class));
		tabHost.addTab(tabVideo);

		final TabSpec tabCustom = tabHost.newTabSpec("custom");
		tabCustom.setIndicator(createTabView(R.drawable.icon_custom));
		tabCustom.setContent(new Intent(this, CustomActivity.class));
		tabHost.addTab(tabCustom);
	}

	@Override
	public void onTabChanged(String tabId) {
		// The focused view supplies the window token needed to dismiss the keyboard; with no
		// focused view there is nothing to hide.
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * TabViewの作成.
	 */
	private View createTabView(final Drawable icon) {
		final View view = View.inflate(this, R.layout.tab_view, null);
		final ImageView topImageView = (ImageView) view.findViewById(R.id.image);
		topImageView.setImageDrawable(icon);
		return view;
	}

	/**
	 * TabViewの作成.
	 */
	private View createTabView(final int iconId) {
		// Resolves the resource id to a drawable and delegates, so both overloads share one
		// inflation path.
		return createTabView(getResources().getDrawable(iconId));
	}

	/**
	 * アプリケーションのバージョンを取得.
	 *
	 * @return versionName
	 */
	private String getVersionName() {
		String versionName = null;
		PackageInfo packageInfo = null;
		try {
			String myPackageName = getPackageName();
			// GET_META_DATA is requested, but only versionName is read from the result.
			packageInfo = getPackageManager().getPackageInfo(myPackageName, PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return versionName;
	}

	/**
	 * アプリケーションのバージョンをチェック.<BR>
	 * バージョンが保存されていない場合は,現在のバージョンを保存し,OAuth認証を取り消す.
	 */
	private void checkVersion() {
		final ApplicationData applicationData = new ApplicationData(this);
		// Only an empty stored version triggers this block; after a save with a non-empty version,
		// later launches skip it.
		if (applicationData.version.equals("")) {
			applicationData.version = getVersionName();
			applicationData.save(this);

			final TwitterHelper twitterHelper = new TwitterHelper(this);
			// 認証済みだった場合は取り消し
			if (twitterHelper.isAuthorized()) {
				twitterHelper.deniedOAuth();
				twitterHelper.save(this);
				showAlertDialog();
			}
		}
	}

	/**
	 * アプリケーションのバージョンが変化したことをアラートで表示.
	 */
	private void showAlertDialog() {
		final Builder builder = new AlertDialog.Builder(this); // ダイアログの作成
		builder.setTitle(getText(R.string.notice)); // タイトル
		builder.setMessage(getText(R.string.version_alert_message)); // メッセージの設定
		// A null listener means OK only dismisses the dialog.
		builder.setPositiveButton("OK", null); // OKボタンと処理の設定
		AlertDialog alertDialog = builder.create(); // ダイアログの作成
		alertDialog.show(); // ダイアログの表示
	}
}
