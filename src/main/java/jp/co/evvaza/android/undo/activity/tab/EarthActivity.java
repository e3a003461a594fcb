/*
 * Shows the user's own zazen totals alongside world-wide totals. On every onResume, the personal
 * data is reloaded and shown at once. The world figures are then fetched off the main thread by
 * LoadDataTask and shown only if the fetch succeeds.
 */
package jp.co.evvaza.android.undo.activity.tab;

import android.app.Activity;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import jp.co.evvaza.android.undo.R;
import jp.co.evvaza.android.undo.model.PersonalData;
import jp.co.evvaza.android.undo.model.WorldData;

public class EarthActivity extends Activity {
	private PersonalData personal;
	private WorldData world;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.earth);
		// Volume keys adjust media volume on this screen as well.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		personal = new PersonalData();
		world = new WorldData(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		personal.load(this);
		showPersonalData();
		loadWorldData();
	}

	protected void showPersonalData() {
		final TextView textViewOfComulativeNumber = (TextView)findViewById(R.id.textViewOfComulativeNumber);
		textViewOfComulativeNumber.setText(personal.numberOfZazen.toString());
		final TextView textViewOfComulativeTime = (TextView)findViewById(R.id.textViewOfComulativeTime);
		textViewOfComulativeTime.setText(personal.totalZazenTime.toString());
	}

	protected void showWorldData() {
		final TextView textViewOfPeopleWithin24Hours = (TextView)findViewById(R.id.textViewOfPeopleWithin24Hours);
		textViewOfPeopleWithin24Hours.setText(world.numberOfZazenForDay.toString());
		final TextView textViewOfWorldComulativeNumber = (TextView)findViewById(R.id.textViewOfWorldComulativeNumber);
		textViewOfWorldComulativeNumber.setText(world.totalNumberOfZazen.toString());
	}

	protected void loadWorldData() {
		final LoadDataTask task = new LoadDataTask();
		// A new task is made on each call, because an AsyncTask instance can run only once.
		task.execute();
	}

	public class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final Void... params) {

			// Any exception counts as failure, and the screen keeps its previous world figures.
			try {
				// データ読み込み
				world.fetch();

			} catch (final Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean param) {
			// Runs on the main thread, so updating views here is allowed.
			if(param.equals(true)) {
				showWorldData();
			}
		}
	}
}
