package jp.co.evvaza.android.undo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 下記に示すような、現在のページを表すビューコントロール
 * ○○●○
 */
public class PagingControl extends LinearLayout {
	private int page;
	private int pageCount;
	
	// コンストラクタ
	public PagingControl(Context context) {
		super(context);
	}
	public PagingControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * ページング用画像を設定する
	 * @param pageCount ページ数
	 */
	public void setPagingIcon(int pageCount) {
		// Any previous dots are removed first, so repeated calls do not pile up; the stored page
		// goes back to 0 with them.
		this.pageCount = pageCount;
		this.page = 0;
		this.removeAllViews();
		for(int i=0; i<this.pageCount; i++) {
			ImageView imageView = new ImageView(this.getContext());
			imageView.setImageResource(android.R.drawable.radiobutton_off_background);
			this.addView(imageView);
		}
		
		// Throws when pageCount is 0 or less, because page 0 is then out of range.
		this.changePagingIcon(0);
	}
	
	/**
	 * ページング用画像を現在のページに合わせて変更する
	 * @param page 現在のページ
	 */
	public void changePagingIcon(int page) {
		// Out-of-range pages throw instead of being clamped; the old dot is cleared before the new
		// one is set, so only one is ever on.
		if(0 <= page && page < this.pageCount) {
			((ImageView)this.getChildAt(this.page)).setImageResource(android.R.drawable.radiobutton_off_background);
			((ImageView)this.getChildAt(page)).setImageResource(android.R.drawable.radiobutton_on_background);
			this.page = page;
		}
		else {
			throw new RuntimeException("Page Error! : page is out of range.");
		}
	}
}
