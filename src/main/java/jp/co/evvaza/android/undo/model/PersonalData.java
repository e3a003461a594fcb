/*
 * Holds the user's zazen count and total minutes in two public fields. load fills them from the
 * personal_data preferences and save writes them back, so a fresh instance holds zeros until load
 * runs.
 */
package jp.co.evvaza.android.undo.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 個人の座禅の記録.
 */
public class PersonalData {
	private static final String PREFERENCES = "personal_data";
	private static final String KEY_NUMBER_OF_ZAZEN = "number_of_zazen";
	private static final String KEY_TOTAL_ZAZEN_TIME = "total_zazen_time";

	/**
	 * 座禅の回数.
	 */
	public Integer numberOfZazen = 0;
	/**
	 * 座禅の合計時間(分).
	 */
	public Integer totalZazenTime = 0;

	public void load(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Missing keys read as 0, so a first run loads the same zeros the fields start with.
		numberOfZazen = preferences.getInt(KEY_NUMBER_OF_ZAZEN, 0);
		totalZazenTime = preferences.getInt(KEY_TOTAL_ZAZEN_TIME, 0);
	}

	public void save(final Context context) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		// putInt unboxes the Integer fields, so save throws NullPointerException if either field
		// is null.
		editor.putInt(KEY_NUMBER_OF_ZAZEN, numberOfZazen);
		editor.putInt(KEY_TOTAL_ZAZEN_TIME, totalZazenTime);
		editor.commit();
	}
}
