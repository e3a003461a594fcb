/*
 * Reads the stored version string from the application_data preferences once, in the constructor,
 * and writes the public field back with save. Nothing is persisted until save runs.
 */
package jp.co.evvaza.android.undo.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリケーションの情報.<br>
 * 保存されたバージョンを保持する.
 */
public class ApplicationData {
	private static final String PREFERENCES = "application_data";
	private static final String KEY_VERSION = "version";

	/**
	 * 保存されたバージョン. 未保存の場合は"".
	 */
	public String version;

	public ApplicationData(final Context context) {
		// The value is read only here, so a save made later through another instance is not seen
		// by this one.
		version = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_VERSION, "");
	}

	public void save(final Context context) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(KEY_VERSION, version);
		// commit writes to storage before it returns.
		editor.commit();
	}
}
