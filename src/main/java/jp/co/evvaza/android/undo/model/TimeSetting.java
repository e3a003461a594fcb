/*
 * Stores the presound and zazen-time choices as spinner positions in the time_setting preferences
 * and turns those positions into values. The presound position picks a raw resource from
 * PRESOUND_AUDIOS. The zazen-time position is offset by ZAZEN_TIME_MIN to give minutes, and those
 * minutes give seconds. getZazenTimeItems builds the spinner labels from the same offset, so a
 * label's position and its minutes stay in step.
 */
package jp.co.evvaza.android.undo.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.evvaza.android.undo.R;

/**
 * 座禅前の音と座禅時間の設定.<br>
 * どちらもスピナーの位置で保存する.
 */
public class TimeSetting {
	private static final String PREFERENCES = "time_setting";
	private static final String KEY_PRESOUND = "presound";
	private static final String KEY_ZAZEN_TIME = "zazen_time";
	/**
	 * presound_items の順. 先頭は「なし」.
	 */
	private static final int[] PRESOUND_AUDIOS = {-1, R.raw.ready_short, R.raw.ready_middle, R.raw.ready_long, R.raw.ready_voice};
	/**
	 * Position 0 of the zazen-time spinner is ZAZEN_TIME_MIN minutes and the last position is
	 * ZAZEN_TIME_MAX, so the spinner has 60 - 5 + 1 = 56 items.
	 */
	private static final int ZAZEN_TIME_MIN = 5;
	private static final int ZAZEN_TIME_MAX = 60;
	/**
	 * 10分.
	 */
	private static final int DEFAULT_ZAZEN_TIME = 5;

	private final Context context;
	private final SharedPreferences preferences;

	public TimeSetting(final Context context) {
		this.context = context;
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public int getPresound() {
		return preferences.getInt(KEY_PRESOUND, 0);
	}

	public void setPresound(final int presound) {
		preferences.edit().putInt(KEY_PRESOUND, presound).commit();
	}

	public String[] getPresoundItems() {
		return context.getResources().getStringArray(R.array.presound_items);
	}

	/**
	 * @return 座禅前の音のリソースID. なしの場合は-1
	 */
	public int getPresoundAudio() {
		// A stored position above 4 throws ArrayIndexOutOfBoundsException, and callers must test
		// for -1 before they use the result as a resource.
		return PRESOUND_AUDIOS[getPresound()];
	}

	public int getZazenTime() {
		// With nothing stored, the default position 5 yields 5 + 5 = 10 minutes.
		return preferences.getInt(KEY_ZAZEN_TIME, DEFAULT_ZAZEN_TIME);
	}

	public void setZazenTime(final int zazenTime) {
		preferences.edit().putInt(KEY_ZAZEN_TIME, zazenTime).commit();
	}

	public String[] getZazenTimeItems() {
		final String unit = context.getString(R.string.time_unit_min);
		final String[] items = new String[ZAZEN_TIME_MAX - ZAZEN_TIME_MIN + 1];
		for (int i = 0; i < items.length; i++) {
			// For example, i = 0 gives 5 followed by the unit string, and i = 55 gives 60.
			items[i] = (i + ZAZEN_TIME_MIN) + unit;
		}
		return items;
	}

	public int getZazenTimeMinutes() {
		// A stored position of 55 gives 60 minutes, and getZazenTimeSecond then gives 3600.
		return getZazenTime() + ZAZEN_TIME_MIN;
	}

	public int getZazenTimeSecond() {
		return getZazenTimeMinutes() * 60;
	}
}
