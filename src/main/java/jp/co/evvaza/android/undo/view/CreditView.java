/*
 * Shows the app's version and turns several credit texts and an image into links to the web. After
 * inflation, onFinishInflate reads the installed version name from the package manager into the
 * version text and registers this view as the click listener of four child views. onClick then
 * matches the clicked view against those four by identity and opens the matching URL string
 * resource through an ACTION_VIEW intent.
 */
package jp.co.evvaza.android.undo.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.evvaza.android.undo.R;

/**
 * アプリケーション製作者の情報が書かれた画面
 */
public class CreditView extends LinearLayout implements View.OnClickListener {
	// コンストラクタ
	public CreditView(Context context) {
		super(context);
	}
	public CreditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Inflater終了時に呼ばれる
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// アプリバージョン取得
		PackageManager packetMng = this.getContext().getPackageManager();
		if(packetMng != null) {
			PackageInfo packetInfo = null;
			try {
				String packetName = this.getContext().getPackageName();
				// The package looked up is this app's own, so the version shown is the installed
				// build's versionName.
				packetInfo = packetMng.getPackageInfo(packetName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// Returning here also skips the listener setup below, so the links stay inert when
				// the lookup fails.
				return;
			}
			
			// バージョン情報を設定
			TextView tv = (TextView)this.findViewById(R.id.versionTextView);
			tv.setText(String.format("ver. %s", packetInfo.versionName));
			
			// 製作者リンクをセット
			this.findViewById(R.id.textViewForURL_evvaza).setOnClickListener(CreditView.this);
			this.findViewById(R.id.textViewForURL_kokuzan_higanji).setOnClickListener(CreditView.this);
			this.findViewById(R.id.textViewForURL_hoxai_graphics).setOnClickListener(CreditView.this);
			this.findViewById(R.id.twitter4jImageView).setOnClickListener(CreditView.this);
		}
	}

	/**
	 * Webへ遷移
	 * @param url ＵＲＬ
	 */
	private void transitionWeb(String url) {
		// ＵＲＬオブジェクトへ変換
		Uri uri = Uri.parse(url);
		// インテントを生成
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		 // インテント呼び出し
		this.getContext().startActivity(intent);
	}
	
	/**
	 * 指定したリソースＩＤのＵＲＬ文字を返す
	 * @param id 指定したリソースＩＤ
	 * @return ＵＲＬ文字
	 */
	private String getUrl(int id) {
		// The link addresses live in string resources; toString flattens any styled text into a
		// plain string for Uri.parse.
		return this.getContext().getText(id).toString();
	}
	
	// イベントの受け取り
	@Override
	public void onClick(View v) {
		// Compares identity against the same child views registered in onFinishInflate; a click
		// from any other view does nothing.
		if(v == this.findViewById(R.id.textViewForURL_evvaza)) {
			transitionWeb(getUrl(R.string.url_evvaza));
		}
		else if(v == this.findViewById(R.id.textViewForURL_kokuzan_higanji)) {
			transitionWeb(getUrl(R.string.url_higanji));
		}
		else if(v == this.findViewById(R.id.textViewForURL_hoxai_graphics)) {
			transitionWeb(getUrl(R.string.url_link_hoxai_graphics));
		}
		else if(v == this.findViewById(R.id.twitter4jImageView)) {
			transitionWeb(getUrl(R.string.url_link_twitter4j));
		}
	}
}
