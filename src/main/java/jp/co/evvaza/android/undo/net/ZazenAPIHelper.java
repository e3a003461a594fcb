/*
 * Posts one zazen record to the zazen endpoint as the form body time=<minutes>, taking the minutes
 * from TimeSetting at the moment of the call. The call blocks on the network. Every failure goes
 * only to the log, so callers get no sign of success or failure.
 */
package jp.co.evvaza.android.undo.net;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.evvaza.android.undo.R;
import jp.co.evvaza.android.undo.model.TimeSetting;

/**
 * 座禅の記録をサーバへ送る.
 */
public class ZazenAPIHelper {
	private static final String TAG = "ZazenAPIHelper";

	private final String url;
	private final TimeSetting timeSetting;

	public ZazenAPIHelper(final Context context) {
		url = context.getString(R.string.api_url) + "zazen";
		timeSetting = new TimeSetting(context);
	}

	/**
	 * 座禅1回分を設定時間(分)とともに送る. 失敗はログに残すだけ.
	 */
	public void postZazen() {
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// The body, method and headers must be set before getOutputStream opens the
				// connection.
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				final OutputStream out = connection.getOutputStream();
				// With the default 10-minute setting, the body is time=10.
				out.write(("time=" + timeSetting.getZazenTimeMinutes()).getBytes("UTF-8"));
				out.close();
				// Reading the response code completes the request and waits for the reply.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.e(TAG, "postZazen: HTTP " + connection.getResponseCode());
				}
			} finally {
				connection.disconnect();
			}
		} catch (final Exception e) {
			Log.e(TAG, "postZazen", e);
		}
	}
}
