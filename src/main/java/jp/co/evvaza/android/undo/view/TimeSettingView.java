/*
 * Lets the user pick a pre-start sound and a zazen duration with two spinners, and reports each
 * choice by its position. After inflation, the sound spinner is filled from a string-array
 * resource and the duration spinner from generated labels for every minute from 5 to 60. Both
 * spinners forward selections to an optional OnTimeSettingChangedListener. The setters select by
 * the same position index and need inflation to have finished, since the spinners are found then.
 */
package jp.co.evvaza.android.undo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import jp.co.evvaza.android.undo.R;

/**
 * 座禅時間設定コントロール
 */
public class TimeSettingView extends LinearLayout {
	// 座禅の時間設定項目
	private static final int zazenTimeMax = 60;
	private static final int zazenTimeMin = 5;
	private Spinner presoundSppiner;
	private Spinner zazenTimeSppiner;
	private OnTimeSettingChangedListener listener;
	/**
	 * The listener may stay null; selection changes are then ignored.
	 */
	public void setOnTimeSettingChangedListener(OnTimeSettingChangedListener listener) {
	  this.listener = listener;
	}
	
	// コンストラクタ
	public TimeSettingView(Context context) {
		super(context);
	}
	public TimeSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Inflater終了時に呼ばれる
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// 開始前の音楽選択スピナー生成
		createPresoundSpinner();
		// 座禅時間のスピナー生成
		createZazenTimerSpinner();
	}
	
	/**
	 * 開始前の音楽選択スピナーを生成
	 */
	private void createPresoundSpinner() {
		// The item order in this resource fixes which position means which sound.
		String[] presoundItems = this.getResources().getStringArray(R.array.presound_items);
		this.presoundSppiner = (Spinner)this.findViewById(R.id.selectPresound);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, presoundItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.presoundSppiner.setAdapter(adapter);
		this.presoundSppiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onPresoundChanged(position);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
	}
	
	/**
	 * 座禅時間のスピナーを生成
	 */
	private void createZazenTimerSpinner() {
		// 60 - 5 + 1 gives 56 items, so both ends of the range are included.
		final int zazenTimeItemCount = zazenTimeMax - zazenTimeMin + 1;
		String[] zazenTimeItems = new String[zazenTimeItemCount];
		String unit_min = this.getResources().getString(R.string.time_unit_min);
		for(int i=0; i<zazenTimeItemCount; i++) {
			// Position p is labelled p + 5 with the localized minute unit, so position 0 is 5 and
			// position 55 is 60.
			zazenTimeItems[i] = Integer.toString(i + zazenTimeMin) + unit_min;
		}
		this.zazenTimeSppiner = (Spinner)this.findViewById(R.id.selectZazenTime);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, zazenTimeItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.zazenTimeSppiner.setAdapter(adapter);
		this.zazenTimeSppiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onZazenTimeChanged(position);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
	}
	
	/**
	 * 開始前の音楽を設定
	 * @param position 設定する音楽位置
	 */
	public void setPresoundId(int position) {
	  this.presoundSppiner.setSelection(position);
	}
	/**
	 * 座禅時間を設定
	 * @param position 設定する座禅位置
	 */
	public void setZazenTimeId(int position) {
	  // Takes a list position, not minutes: 25 minutes is position 20.
	  this.zazenTimeSppiner.setSelection(position);
	}
	
	// 開始前の音楽設定が変更された時
	private void onPresoundChanged(int position) {
		if(listener != null) {
		  listener.onPresoundChanged(position);
		}
	}
	
	// 座禅時間が変更された時
	private void onZazenTimeChanged(int position) {
		if(listener != null) {
		  // Passes the position unchanged; a listener that needs minutes adds 5.
		  listener.onZazenTimeChanged(position);
		}
	}
	
	public interface OnTimeSettingChangedListener {
		void onPresoundChanged(int position);
		void onZazenTimeChanged(int position);
	}
}
