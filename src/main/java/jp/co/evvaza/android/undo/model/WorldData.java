/*
 * Fetches the worldwide zazen counts. The constructor builds the endpoint from the api_url string
 * resource, and fetch sends a GET, reads the whole body and copies two integers from the JSON into
 * the public fields. fetch blocks on the network, and the fields stay at 0 until a fetch succeeds.
 */
package jp.co.evvaza.android.undo.model;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.evvaza.android.undo.R;

/**
 * 世界中の座禅の記録.<br>
 * サーバから取得する.
 */
public class WorldData {
	private final String url;

	/**
	 * 24時間以内の座禅の回数.
	 */
	public Integer numberOfZazenForDay = 0;
	/**
	 * 座禅の総回数.
	 */
	public Integer totalNumberOfZazen = 0;

	public WorldData(final Context context) {
		url = context.getString(R.string.api_url) + "zazen";
	}

	/**
	 * サーバから記録を読み込む.
	 *
	 * @throws Exception 通信または解析に失敗した場合
	 */
	public void fetch() throws Exception {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 becomes an exception that carries the code.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			// Reads the body in 1024-byte chunks until read returns -1 at the end of the stream.
			for (int length; (length = in.read(buffer)) != -1;) {
				out.write(buffer, 0, length);
			}
			final JSONObject json = new JSONObject(out.toString("UTF-8"));
			// getInt throws JSONException if a key is missing or its value is not numeric.
			numberOfZazenForDay = json.getInt("numberOfZazenForDay");
			totalNumberOfZazen = json.getInt("totalNumberOfZazen");
		} finally {
			// Runs whether parsing succeeded or threw.
			connection.disconnect();
		}
	}
}
