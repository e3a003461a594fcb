/*
 * Persists the chosen bell as an index in the sound_setting preferences and maps that index to the
 * raw resources for the start and end sounds. Every read goes straight to SharedPreferences, so a
 * setSound call takes effect for any instance at once.
 */
package jp.co.evvaza.android.undo.model;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.evvaza.android.undo.R;

/**
 * 座禅の始めと終わりに鳴らす音の設定.<br>
 * 0: 大磬, 1: 法堂の鐘, 2: 僧堂の鐘 (SoundScrollLayout の画像の順).
 */
public class SoundSetting {
	private static final String PREFERENCES = "sound_setting";
	private static final String KEY_SOUND = "sound";
	/**
	 * Both arrays are indexed by the same stored number, so their orders must match. A stored
	 * value outside 0 to 2 makes getBeginSound and getEndSound throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] BEGIN_SOUNDS = {R.raw.begin_daikei, R.raw.begin_hatto_bell, R.raw.begin_sodo_bell};
	private static final int[] END_SOUNDS = {R.raw.end_daikei, R.raw.end_hatto_bell, R.raw.end_sodo_bell};

	private final SharedPreferences preferences;

	public SoundSetting(final Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public int getSound() {
		// With nothing stored, this returns 0, the first bell.
		return preferences.getInt(KEY_SOUND, 0);
	}

	public void setSound(final int sound) {
		preferences.edit().putInt(KEY_SOUND, sound).commit();
	}

	public int getBeginSound() {
		return BEGIN_SOUNDS[getSound()];
	}

	public int getEndSound() {
		return END_SOUNDS[getSound()];
	}
}
