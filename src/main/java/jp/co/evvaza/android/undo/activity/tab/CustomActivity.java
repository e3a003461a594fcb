/*
 * Builds a four-page settings screen in a ViewPager: time, sound, Twitter and credits, in that
 * fixed order in tabViews. onCreate inflates every page first and then creates one inner component
 * per page. Each component finds its widgets through tabViews by index, so tabViews must be filled
 * before any component is built. Time and sound choices go to their model objects as soon as the
 * user picks them. The Twitter page is copied into TwitterSetting on every onPause and after
 * OAuth, and OAuth itself runs in TwitterOAuthActivity, started with request code 0 and answered
 * through onActivityResult.
 */
package jp.co.evvaza.android.undo.activity.tab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import jp.co.evvaza.android.undo.R;
import jp.co.evvaza.android.undo.activity.TwitterOAuthActivity;
import jp.co.evvaza.android.undo.model.SoundSetting;
import jp.co.evvaza.android.undo.model.TimeSetting;
import jp.co.evvaza.android.undo.model.TwitterSetting;
import jp.co.evvaza.android.undo.net.TwitterHelper;
import jp.co.evvaza.android.undo.view.PagingControl;
import jp.co.evvaza.android.undo.view.SoundScrollLayout.OnSoundChangeListener;
import jp.co.evvaza.android.undo.view.SoundSelectView;

public class CustomActivity extends Activity implements OnPageChangeListener {

	/**
	 * Pages in display order: index 0 time, 1 sound, 2 Twitter, 3 credits. The adapter, the paging
	 * icons and each component's constructor all rely on these positions.
	 */
	private View[] tabViews;
	/**
	 * Assigned by TimeSettingComponent's constructor rather than here, so it is null until that
	 * component has been built.
	 */
	private TimeSetting timeSetting;
	private TwitterSettingComponent twitterSettingComponent;
	private TimeSettingComponent timeSettingComponent;
	private SoundSettingComponent soundSettingComponent;
	private CreditComponent creditComponent;
	private PagingControl pagingControl;
	private ViewPager viewPager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom);
		// Hardware volume keys adjust media volume while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Inflated with no parent so the pager can attach and detach them. Keeping them here lets
		// the components look up widgets before the pages are shown, and the widgets keep their
		// state while off screen.
		tabViews = new View[] {
				View.inflate(this, R.layout.setting_time, null),
				View.inflate(this, R.layout.setting_sound, null),
				View.inflate(this, R.layout.setting_twitter, null),
				View.inflate(this, R.layout.setting_credit, null)
		};
		final CustomPagerAdapter pagerAdapter = new CustomPagerAdapter();
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// Built after tabViews is filled, because each constructor reads its page from it by
		// index.
		timeSettingComponent = new TimeSettingComponent();
		soundSettingComponent = new SoundSettingComponent();
		twitterSettingComponent = new TwitterSettingComponent();
		creditComponent = new CreditComponent();

		pagingControl = (PagingControl)findViewById(R.id.pagingControl);
		// One icon per page, four here; onPageScrollStateChanged moves the highlight between them.
		pagingControl.setPagingIcon(tabViews.length);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the Twitter page needs flushing here, because its toggles and text stay in widgets
		// until save() copies them into the model.
		twitterSettingComponent.save();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// OAuth
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) { // 戻り値がある場合
				final String status = intent.getExtras().getString("status");
				final String verifier = intent.getExtras().getString("oauth_verifier");
				twitterSettingComponent.finishTwitterOAuth(status, verifier);
			}
		}
	}

	/**
	 * Binds the presound and zazen time spinners to TimeSetting. Both store the selected position
	 * index, so the order of items in each list defines the stored values.
	 */
	private class TimeSettingComponent {

		private TimeSettingComponent() {
			final View view = tabViews[0];
			timeSetting = new TimeSetting(CustomActivity.this);
			createPresoundSpinner(view);
			setPresound(timeSetting.getPresound());
			createZazenTimerSpinner(view);
			setZazenTime(timeSetting.getZazenTime());
		}

		private void createPresoundSpinner(final View view) {

			final Spinner selectPresound = (Spinner) view.findViewById(R.id.selectPresound);

			final ArrayAdapter<String> presoundAdapter = new ArrayAdapter<String>(
					CustomActivity.this,
					android.R.layout.simple_spinner_item,
					timeSetting.getPresoundItems());
			presoundAdapter.setDropDownViewResource(
					android.R.layout.simple_spinner_dropdown_item);
			selectPresound.setAdapter(presoundAdapter);
			// The selection is the stored index; for example, a stored 2 shows the third item of
			// getPresoundItems().
			selectPresound.setSelection(timeSetting.getPresound());
			selectPresound.setOnItemSelectedListener(
					new OnItemSelectedListener() {
						@Override
						public void onItemSelected(
								final AdapterView<?> parent,
								final View v,
								final int pos,
								final long id) {
							// Writes on every pick, because nothing else in this class saves the
							// time page.
							setPresound(pos);
						}

						@Override
						public void onNothingSelected(
								final AdapterView<?> v) {
						}
					});
		}

		private void createZazenTimerSpinner(final View view) {

			final Spinner selectZazenTime = (Spinner)view.findViewById(R.id.selectZazenTime);

			final ArrayAdapter<String> zazenTimeAdapter = new ArrayAdapter<String>(
					CustomActivity.this,
					android.R.layout.simple_spinner_item,
					timeSetting.getZazenTimeItems());
			zazenTimeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			selectZazenTime.setAdapter(zazenTimeAdapter);
			// Same index scheme as the presound spinner: the position is both what is shown and
			// what is stored.
			selectZazenTime.setSelection(timeSetting.getZazenTime());
			selectZazenTime.setOnItemSelectedListener(
					new OnItemSelectedListener() {
						@Override
						public void onItemSelected(
								final AdapterView<?> parent,
								final View v,
								final int pos,
								final long id) {
							setZazenTime(pos);
						}

						@Override
						public void onNothingSelected(
								final AdapterView<?> v) {
						}
					});
		}

		/**
		 * Both setters pass the spinner position straight to TimeSetting unchanged.
		 */
		private void setPresound(final int which) {
			timeSetting.setPresound(which);
		}

		private void setZazenTime(final int which) {
			timeSetting.setZazenTime(which);
		}
	}

	/**
	 * Listens to the sound page's SoundSelectView and writes each change into SoundSetting. The
	 * view is first set to the stored sound.
	 */
	private class SoundSettingComponent implements OnSoundChangeListener {

		private SoundSetting soundSetting;

		public SoundSettingComponent() {

			soundSetting = new SoundSetting(CustomActivity.this);

			final SoundSelectView soundSelectView = (SoundSelectView) tabViews[1].findViewById(R.id.soundSelectView);
			soundSelectView.setOnSoundChangeListener(this);
			soundSelectView.setSound(soundSetting.getSound());
		}

		@Override
		public void onSoundChange(final int selectSound) {
			soundSetting.setSound(selectSound);
		}

	}

	/**
	 * Serves the prebuilt views in tabViews instead of creating pages. Each page's view is also
	 * its key object, which is why isViewFromObject compares by identity.
	 */
	private class CustomPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() { // ページの枚数
			return tabViews.length;
		}

		@Override // ObjectがView自身であるか調べる。
		public boolean isViewFromObject(final View view,
				final Object obj) {
			return view == obj;
		}

		@Override // ViewPagerにViewをセットする。
		public Object instantiateItem(final View container, final int position) {
			// Adds the stored view for this position. The same instance comes back each time, so
			// scrolling away and back keeps its text and toggle states.
			final View view = tabViews[position];
			((ViewPager)container).addView(view, 0);
			return view;
		}

		/**
		 * Only detaches the view; it stays in tabViews for the next instantiateItem call.
		 */
		@Override // 破棄されたViewをViewPagerから削除する。
		public void destroyItem(final View container,
				final int position, final Object obj) {
			((ViewPager)container).removeView((View)obj);
		}
	}

	/**
	 * Fills the credits page with the app's version and turns four items into links that open web
	 * pages.
	 */
	private class CreditComponent implements OnClickListener {

		public CreditComponent() {
			final View view = tabViews[3];
			PackageInfo packageInfo;
			// If the package lookup fails, the constructor returns in the catch, leaving the
			// version text unset and registering no link listeners.
			try {
				final String packageName = getPackageName();
				packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			} catch (final NameNotFoundException e) {
				e.printStackTrace();
				return;
			}
			final TextView creditTextView = (TextView) view.findViewById(R.id.versionTextView);
			// For example, a versionName of 1.2 shows "ver. 1.2".
			creditTextView.setText(String.format("ver. %s", packageInfo.versionName));

			view.findViewById(R.id.textViewForURL_evvaza).setOnClickListener(this);
			view.findViewById(R.id.textViewForURL_kokuzan_higanji).setOnClickListener(this);
			view.findViewById(R.id.textViewForURL_hoxai_graphics).setOnClickListener(this);
			view.findViewById(R.id.twitter4jImageView).setOnClickListener(this);

		}

		/*
		 * URL遷移
		 */
		private void transitionWeb(final String url) {
			final Uri uri = Uri.parse(url);
			// ACTION_VIEW with a web URI lets the system pick an app to show it.
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

		private String getUrl(final int resourceId) {
			// The URLs come from string resources, so they can change without touching this class.
			return getText(resourceId).toString();
		}

		@Override
		public void onClick(final View view) {
			// Matches the clicked view against each registered link by identity; a view matching
			// none of them is ignored.
			if (view == findViewById(R.id.textViewForURL_evvaza)) {
				transitionWeb(getUrl(R.string.url_evvaza));
			} else if(view == findViewById(R.id.textViewForURL_kokuzan_higanji)) {
				transitionWeb(getUrl(R.string.url_higanji));
			} else if(view == findViewById(R.id.textViewForURL_hoxai_graphics)) {
				transitionWeb(getUrl(R.string.url_link_hoxai_graphics));
			} else if(view == findViewById(R.id.twitter4jImageView)) {
				transitionWeb(getUrl(R.string.url_link_twitter4j));
			}
		}
	}

	/**
	 * Owns the Twitter page: authorization state, the account label, and three tweet settings
	 * (start, end, kyosaku), each a toggle plus a message body. load() copies TwitterSetting into
	 * the widgets, and save() copies them back and persists them; the widgets hold the edits in
	 * between.
	 */
	private class TwitterSettingComponent implements OnClickListener,
			OnTouchListener {
		private TextView accountText;
		private Button authButton;
		public TwitterSetting setting;
		private TwitterHelper twitterHelper;
		private TableLayout detailLayout;
		private EditText startTweetEdit;
		private EditText endTweetEdit;
		private EditText kyosakuTweetEdit;
		private ToggleButton startTweetToggle;
		private ToggleButton endTweetToggle;
		private ToggleButton kyosakuTweetToggle;
		private Button defaultButton;

		public TwitterSettingComponent() {
			final View view = tabViews[2];
			accountText = (TextView)view.findViewById(R.id.accountText);
			authButton = (Button)view.findViewById(R.id.btnTwitterAuth);
			detailLayout = (TableLayout)view.findViewById(R.id.twitter_detail);
			startTweetToggle = (ToggleButton)view.findViewById(R.id.startTweetToggle);
			startTweetEdit = (EditText)view.findViewById(R.id.startTweetEdit);
			endTweetToggle = (ToggleButton)view.findViewById(R.id.endTweetToggle);
			endTweetEdit = (EditText)view.findViewById(R.id.endTweetEdit);
			kyosakuTweetToggle = (ToggleButton)view.findViewById(R.id.kyosakuTweetToggle);
			kyosakuTweetEdit = (EditText)view.findViewById(R.id.kyosakuTweetEdit);
			defaultButton = (Button)view.findViewById(R.id.defaultButton);

			authButton.setOnClickListener(this);
			defaultButton.setOnClickListener(this);
			startTweetEdit.setOnTouchListener(this);
			endTweetEdit.setOnTouchListener(this);
			kyosakuTweetEdit.setOnTouchListener(this);

			// Returning false leaves the scroll view's own touch handling in place.
			final ScrollView twitterScrollView = (ScrollView)view.findViewById(R.id.twitterScrollView);
			twitterScrollView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(final View view, final MotionEvent motionevent) {
					return false;
				}
			});

			// load() runs last because it reads both objects created here.
			twitterHelper = new TwitterHelper(CustomActivity.this);
			setting = new TwitterSetting(CustomActivity.this);

			load();
		}

		@Override
		public void onClick(final View v) {
			// An unauthorized account goes straight to OAuth. An authorized one must confirm
			// first, because re-authorizing resets the current authorization.
			if (v.getId() == R.id.btnTwitterAuth) {
				if (!twitterHelper.isAuthorized()) {
					transitionOAuthActivity();
				} else {
					showAlertDialog();
				}
			} else if (v.getId() == R.id.defaultButton) {
				showResetAlertDialog();
			}
		}

		public void load() {
			// The hidden fields are filled too, since save() on every pause writes them back.
			startTweetToggle.setChecked(setting.startTweet.tweetFlag);
			startTweetEdit.setText(setting.startTweet.tweetBody);
			endTweetToggle.setChecked(setting.endTweet.tweetFlag);
			endTweetEdit.setText(setting.endTweet.tweetBody);
			kyosakuTweetToggle.setChecked(setting.kyosakuTweet.tweetFlag);
			kyosakuTweetEdit.setText(setting.kyosakuTweet.tweetBody);
			// Twitter認証済みかどうかで画面表示を変更
			if (twitterHelper.isAuthorized()) {

				accountText.setText(setting.twitterAccount);
				detailLayout.setVisibility(View.VISIBLE);

			} else {

            	accountText.setText(getText(R.string.unavailable_twitter));
            	detailLayout.setVisibility(View.GONE);
			}
		}

		public void save() {

			// If the user name cannot be read, the error is printed and the previous
			// twitterAccount is kept; the tweet settings below are still saved.
			try {
				setting.twitterAccount = twitterHelper.getUserName();
			} catch (final Exception e) {
				e.printStackTrace();
			}
        	// Each tweet's flag and body are copied from its toggle and field, and setting.save
        	// then persists everything.
        	setting.startTweet.tweetFlag = startTweetToggle.isChecked();
        	setting.startTweet.tweetBody = startTweetEdit.getText().toString();
        	setting.endTweet.tweetFlag = endTweetToggle.isChecked();
        	setting.endTweet.tweetBody = endTweetEdit.getText().toString();
        	setting.kyosakuTweet.tweetFlag = kyosakuTweetToggle.isChecked();
        	setting.kyosakuTweet.tweetBody = kyosakuTweetEdit.getText().toString();
        	setting.save(CustomActivity.this);
		}

		private void transitionOAuthActivity() {
			String authURL;
			try {
				// If no authorization URL can be fetched, nothing is started and the user gets a
				// message.
				authURL = twitterHelper.getAuthorizationURL();
			} catch (final Exception e) {
				e.printStackTrace();
				Toast.makeText(CustomActivity.this, R.string.authorize_error, Toast.LENGTH_LONG).show();
				return;
			}

			final Intent intent = new Intent(CustomActivity.this, TwitterOAuthActivity.class);
			intent.putExtra("auth_url", authURL);
			// Request code 0 routes the answer to the OAuth branch of onActivityResult.
			startActivityForResult(intent, 0/*requestCode*/ );
		}

		/**
		 * Acts on the status from TwitterOAuthActivity. "cancel" changes nothing, "authorized"
		 * completes OAuth with the verifier, and "denied" reports the refusal. Any other status
		 * skips both calls but still saves. The helper's state is persisted first, then save()
		 * records the account name and page values.
		 */
		private void finishTwitterOAuth(final String status, final String verifier) {
			if (!status.equals("cancel")) {
				try {
					if (status.equals("authorized")) {
						twitterHelper.finishOAuth(verifier);
					} else if (status.equals("denied")) {
						twitterHelper.deniedOAuth();
					}
					twitterHelper.save(CustomActivity.this);
					save();
				} catch (final Exception e) {
					e.printStackTrace();
					final String message = getString(R.string.authorize_error);
					final Toast toast = Toast.makeText(
							CustomActivity.this, message,
							Toast.LENGTH_LONG);
					// load() below still runs after a failure, so the page shows whatever state
					// the helper ended in.
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				load();
			}

		}

		private void showAlertDialog() {
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomActivity.this);

			alertDialogBuilder.setTitle(getText(R.string.confirm));
			alertDialogBuilder.setMessage(getText(R.string.alert_message));
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Clears the current authorization before starting a new one.
				twitterHelper.reset();
				transitionOAuthActivity();
			}});
			// Cancel and the back key both just close the dialog, keeping the current
			// authorization.
			alertDialogBuilder.setNegativeButton(getText(R.string.cancel), null);

			alertDialogBuilder.setCancelable(true);

			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

		private void showResetAlertDialog() {
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CustomActivity.this);

			alertDialogBuilder.setTitle(getText(R.string.confirm));
			alertDialogBuilder.setMessage(getText(R.string.reset_alert_message));
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// save() comes first so unsaved toggle and text edits reach the model. load() then
				// rewrites every widget from the model, and without that first save it would drop
				// those edits.
				save();
				setting.resetTweetBody();
				load();
			}});
			alertDialogBuilder.setNegativeButton(getText(R.string.cancel), null);

			alertDialogBuilder.setCancelable(true);

			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}

		/**
		 * Edits a tweet body in a one-line dialog limited to 100 characters. The page's field
		 * changes only when the user presses OK.
		 */
		private void showInputDialog(final String title,
		        final EditText destination) {

			final EditText editText = new EditText(CustomActivity.this);
			editText.setText(destination.getText());
			editText.setMaxLines(1);
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });

			final AlertDialog.Builder builder = new AlertDialog.Builder(CustomActivity.this);
			builder.setTitle(title);
			builder.setView(editText);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
				        	destination.setText(editText.getText().toString());
				    		final InputMethodManager mgr =
				    				(InputMethodManager)getSystemService(
				    						INPUT_METHOD_SERVICE);
				    		// Both buttons hide the keyboard that the focus listener below forces
				    		// open.
				    		mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						}});
			builder.setNegativeButton(getText(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
				    		final InputMethodManager mgr = (InputMethodManager)getSystemService(
				    				INPUT_METHOD_SERVICE);
				    		mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
						}});
			builder.setCancelable(true);

			final AlertDialog alertDialog = builder.create();

		    // Shows the keyboard as soon as the dialog's field gains focus.
		    editText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(final View view, final boolean hasFocus) {
					if(hasFocus) {
						alertDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams
								.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});
			alertDialog.show();
		}

		/**
		 * Consumes every touch on the three tweet fields by returning true, so they never take
		 * focus or a cursor themselves. A finger lift opens the input dialog titled for that
		 * field.
		 */
		@Override
		public boolean onTouch(final View view, final MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP) {
				String title = null;
				if(view == startTweetEdit) {
					title = getText(R.string.start_tweet).toString();
				} else if(view == endTweetEdit) {
					title = getText(R.string.end_tweet).toString();
				} else if(view == kyosakuTweetEdit) {
					title = getText(R.string.kyosaku_tweet).toString();
				}
				// title stays null for any other view, and then nothing opens.
				if(title != null) {
					showInputDialog(title, (EditText)view);
				}
			}
			return true;
		}

	}

	@Override
	public void onPageScrolled(final int position, final float offset, final int offsetPixels) {
	}

	@Override
	public void onPageSelected(final int position) {
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		// Updating only when the pager is idle moves the icon once per swipe, to the page the
		// pager settled on.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			pagingControl.changePagingIcon(viewPager.getCurrentItem());
		}
	}
}
