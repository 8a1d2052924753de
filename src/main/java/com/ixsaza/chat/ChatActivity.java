/*
 * Runs a one-to-one chat screen between the signed-in user (mUserMe, from preferences) and a
 * partner (mUserOther, from the "user" intent extra). Stored history is loaded from the local DAOs
 * in pages. The user can send typed text with emoji, a gallery or camera photo, or a
 * press-and-hold voice recording. Each outgoing message is saved locally first, added to
 * mChatMessagesListAdapter, and then handed to ChatService through startService. Broadcasts then
 * append incoming messages or update send status. A per-activity DaoMaster session keeps
 * ChatInfoBean rows holding each conversation's draft and unread count. setupDatabase must run
 * before any getChatInfoBeanDao call.
 */
package com.ixsaza.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixsaza.adapter.ChatAddGridAdapter;
import com.ixsaza.adapter.ChatMessagesListAdapter;
import com.ixsaza.api.IxsazaAPI;
import com.ixsaza.greendao.model.ChatInfoBean;
import com.ixsaza.greendao.model.ChatInfoBeanDao;
import com.ixsaza.greendao.model.DaoMaster;
import com.ixsaza.model.Audio;
import com.ixsaza.model.ChatMessage;
import com.ixsaza.model.Photo;
import com.ixsaza.model.Preference;
import com.ixsaza.model.User;
import com.ixsaza.model.dao.DaoFactory;
import com.ixsaza.qingwanke.Manifest;
import com.ixsaza.util.DateUtil;
import com.ixsaza.util.FileUtils;
import com.ixsaza.util.LogUtil;
import com.ixsaza.util.Prefs;
import com.ixsaza.util.RecordHelper;
import com.ixsaza.util.SoftKeyboardStateHelper;
import com.ixsaza.util.TextUtil;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.ArrayList;

import org.lasque.tusdk.core.utils.hardware.CameraHelper;

/**
 * Serves as its own listener for recorder amplitude updates, message row clicks (resend and long
 * press), the resend and menu dialogs, and the emoji keyboard fragment. All of these callbacks
 * work on the shared view fields and the list adapter held below.
 */
public class ChatActivity extends CameraIntentHelperOutActivity
		implements RecordHelper.OnAmplitudeUpdateListener,
		ChatMessagesListAdapter.OnMessageInteractionListener,
		SimpleDialogFragment.OnDialogButtonClickedListener,
		MenuDialogFragment.SelectionListener,
		EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	private static final String TAG = "ChatActivity";

	/**
	 * Upper limit on one voice clip. startCountDown turns it into 1 * 60 * 1000 = 60000 ms.
	 */
	private static final int MAX_SPEAK_MINUTES = 1;
	private PullToRefreshListView mMessagesPtrlv;
	private ChatMessagesListAdapter mChatMessagesListAdapter;
	private ChatAddGridAdapter mChatAddGridAdapter;

	private User mUserMe;
	private User mUserOther;

	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder mNotificationBuilder;

	private ImageView mAudioIv;
	private EmojiconEditText mTextEt;
	private TextView mSpeakTv;

	private ImageView mEmotionIv;
	private ImageView mAddIv;
	private View mEmojiEv;
	private GridView mAddGv;
	private TextView mSendTv;

	private ImageView mSpeakCD;
	private ImageView mSpeakIv;
	private TextView mSpeakDurationTv;
	private RelativeLayout mSpeakFl;

	private RecordHelper mRecordHelper;

	/**
	 * Wall-clock start of the current recording. Zero means no recording is in progress, so the
	 * release and move branches of onTouchEvent do nothing. The value also names the clip file,
	 * <filesDir>/<millis>.amr, which is rebuilt from it when recording stops.
	 */
	private long mStartRecordTimeMills;
	/**
	 * Latest soft keyboard height reported by SoftKeyboardStateHelper, or 0 while the keyboard is
	 * closed. Panel toggles call hideSoftKeyboard only when it is above 0.
	 */
	private int mKeyboardHeight;

	/**
	 * Countdown for the active recording. It is null when no recording runs, and startCountDown
	 * and stopCountDown keep it so.
	 */
	private RecordCountDownTimer mRecordCountDownTimer;

	private AudioManager mAudioManager;

	/**
	 * Message chosen through a row's resend action. It is kept until the resend dialog's positive
	 * button reads it in onClicked, then cleared.
	 */
	private ChatMessage mToResendMessage;
	/**
	 * Message chosen by a long press. copy and deleteMessage read it after the menu dialog reports
	 * a choice.
	 */
	private ChatMessage mSelectedMessage;

	private RelativeLayout mRootRl;

	private MyBroadCastReceiver mReceiver;
	private TextView backMsg;

	/**
	 * Refreshes the unread count in the back label. It is registered in onResume and unregistered
	 * in onPause, so it only runs while the screen is in the foreground.
	 */
	BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("view", "F5");
			updateUnReadCount();
		}
	};

	/**
	 * True while the finger is in the slide-up cancel zone during recording. onAmplitudeUpdate
	 * skips icon changes then, so the trash icon set in ACTION_MOVE is not overwritten.
	 */
	boolean isUp = false;
	private TextView slide2cancel;

	/**
	 * Opened in setupDatabase and closed in onDestroy. Every ChatInfoBeanDao session made here
	 * sits on this connection.
	 */
	private SQLiteDatabase db;
	private DaoMaster daoMaster;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls that follow.
		setContentView(R.layout.activity_chat);

		// Opens the database before anything else, because updateUnReadCount, clearUnread and the
		// draft lookup at the end of onCreate all need daoMaster.
		setupDatabase();

		Log.v("view", "ChatActivity onCreate");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.oola.app.oola_broadcast_action_new_message");
		filter.addAction("com.oola.app.oola_broadcast_action_send_status");
		filter.addAction("com.oola.app.oola_new_login");

		mReceiver = new MyBroadCastReceiver();
		// Delivered only from senders that hold the app's RECEIVE_MSG permission. Unlike
		// unreadCountReceiver, this one stays registered until onDestroy, so messages arriving
		// while the activity is paused still reach the list.
		registerReceiver(mReceiver, filter, Manifest.permission.RECEIVE_MSG, null);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		ImageView chat_bg = (ImageView)findViewById(R.id.chat_bg);
		// A saved custom image path wins. Otherwise the stored index, default 1, selects one of
		// ChatBgSettingActivity.photos.
		String path = Prefs.with(this).getString("CHAT_BG_IMAGE_PATH", null);
		if(path != null){
			Bitmap image = BitmapFactory.decodeFile(path);
			chat_bg.setImageBitmap(image);
		}else{
			int position = Prefs.with(this).getInt("CHAT_BG_POSITION", 1);
			chat_bg.setImageResource(ChatBgSettingActivity.photos[position]);
		}

		mUserMe = Preference.getUser(this);
		// mUserOther stays null when there are no extras, yet much of the code below reads
		// mUserOther.getId(), so a "user" extra is expected.
		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			mUserOther = intent.getExtras().getParcelable("user");
		}

		findViewById(R.id.v_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.user_info).setVisibility(View.GONE);
		backMsg = (TextView)findViewById(R.id.tv_back_text);
		slide2cancel = (TextView)findViewById(R.id.slide2cancel);
		findViewById(R.id.v_user).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a package-prefixed USER_PAGE broadcast carrying the partner id as "fmid".
				// The button is then disabled so repeated taps send nothing more, and onResume
				// enables it again.
				Intent intent = new Intent(getPackageName()+".USER_PAGE");
				intent.putExtra("fmid", mUserOther.getId());
				sendBroadcast(intent);
				Log.v("view", intent.getAction() + "  " + mUserOther.getId());
				v.setEnabled(false);
			}
		});

		if (mUserOther != null && !TextUtils.isEmpty(mUserOther.getNickname())) {
			((TextView) findViewById(R.id.tv_title)).setText(mUserOther.getNickname());
		}

		mRootRl = (RelativeLayout) findViewById(R.id.chat_root_rl);
		mAudioIv = (ImageView) findViewById(R.id.chat_audio_iv);
		mTextEt = (EmojiconEditText) findViewById(R.id.chat_text_et);
		mSpeakTv = (TextView) findViewById(R.id.chat_speak_tv);
		mEmotionIv = (ImageView) findViewById(R.id.chat_emotion_iv);
		mAddIv = (ImageView) findViewById(R.id.chat_add_iv);
		mSendTv = (TextView) findViewById(R.id.chat_send_tv);
		mEmojiEv = findViewById(R.id.chat_emoji_ev);
		mEmojiEv.setVisibility(View.GONE);
		mAddGv = (GridView) findViewById(R.id.chat_add_gv);

		mSpeakFl = (RelativeLayout) findViewById(R.id.chat_speak_fl);
		mSpeakDurationTv = (TextView) findViewById(R.id.chat_speak_duration_tv);
		mSpeakIv = (ImageView) findViewById(R.id.chat_speak_iv);
		mSpeakCD = (ImageView) findViewById(R.id.chat_speak_count);

		mMessagesPtrlv = (PullToRefreshListView) findViewById(R.id.chat_messages_ptrlv);

		SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(mRootRl);
		// Only one bottom area is shown at a time. When the keyboard opens, the emoji panel and
		// the add grid are both closed and their icons reset.
		softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
			@Override
			public void onSoftKeyboardOpened(int keyboardHeightInPx) {
				mKeyboardHeight = keyboardHeightInPx;
				if (mEmojiEv.getVisibility() == View.VISIBLE) {
					mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
					mEmojiEv.setVisibility(View.GONE);
				}
				if (mAddGv.getVisibility() == View.VISIBLE) {
					mAddIv.setImageResource(R.drawable.ic_chat_add);
					mAddGv.setVisibility(View.GONE);
				}
			}

			@Override
			public void onSoftKeyboardClosed() {
				mKeyboardHeight = 0;
			}
		});

		mRecordHelper = new RecordHelper();
		mRecordHelper.setOnAmplitudeUpdateListener(this);

		// Switches between text mode and hold-to-speak mode. Going to voice closes whichever of
		// emoji panel, add grid or keyboard is open, then swaps the text field for the speak
		// button. Going back to text reopens the keyboard. mIsAudio records the mode, and
		// onTouchEvent only records audio while it is true.
		mAudioIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTextEt.getVisibility() == View.VISIBLE) {
					if (mEmojiEv.getVisibility() == View.VISIBLE) {
						mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
						mEmojiEv.setVisibility(View.GONE);
						mAudioIv.setImageResource(R.drawable.ic_chat_keyboard);
						mTextEt.setVisibility(View.GONE);
						mSpeakTv.setVisibility(View.VISIBLE);
					} else if (mAddGv.getVisibility() == View.VISIBLE) {
						mAddIv.setImageResource(R.drawable.ic_chat_add);
						mAddGv.setVisibility(View.GONE);
						mAudioIv.setImageResource(R.drawable.ic_chat_keyboard);
						mTextEt.setVisibility(View.GONE);
						mSpeakTv.setVisibility(View.VISIBLE);
					} else {
						if (mKeyboardHeight > 0) {
							hideSoftKeyboard();
						}
						mAudioIv.setImageResource(R.drawable.ic_chat_keyboard);
						mTextEt.setVisibility(View.GONE);
						mSpeakTv.setVisibility(View.VISIBLE);
					}
					// The send button is hidden in voice mode even if a draft exists, so the add
					// icon takes its place.
					if (mSendTv.getVisibility() == View.VISIBLE) {
						mAddIv.setVisibility(View.VISIBLE);
						mSendTv.setVisibility(View.GONE);
					}

					mIsAudio = true;
				} else {
					mAudioIv.setImageResource(R.drawable.ic_chat_audio);
					mTextEt.setVisibility(View.VISIBLE);
					mSpeakTv.setVisibility(View.GONE);
					mTextEt.requestFocus();
					showSoftKeyboard();
					// Add and send are mutually exclusive. For example, a field holding "hi" shows
					// send and hides add, while an empty field does the reverse.
					mAddIv.setVisibility((mTextEt.getText().length() > 0) ? View.GONE : View.VISIBLE);
					mSendTv.setVisibility((mTextEt.getText().length() > 0) ? View.VISIBLE : View.GONE);

					mIsAudio = false;
				}
			}
		});


		// Gaining focus re-runs the same add/send rule, because focus can come back after a mode
		// or panel change.
		mTextEt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mAddIv.setVisibility((mTextEt.getText().length() > 0) ? View.GONE : View.VISIBLE);
					mSendTv.setVisibility((mTextEt.getText().length() > 0) ? View.VISIBLE : View.GONE);
				}
			}
		});
		mTextEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					mAddIv.setVisibility(View.GONE);
					mSendTv.setVisibility(View.VISIBLE);
				} else {
					mAddIv.setVisibility(View.VISIBLE);
					mSendTv.setVisibility(View.GONE);
				}
			}
		});

		mSpeakTv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;
			}
		});

		// Four-state toggle. From voice mode it returns to text and opens emoji. With nothing open
		// it opens emoji after hiding the keyboard. With the add grid open it swaps that grid for
		// emoji. With emoji already open it closes it and raises the keyboard.
		mEmotionIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSpeakTv.getVisibility() == View.VISIBLE) {
					mAudioIv.setImageResource(R.drawable.ic_chat_audio);
					mSpeakTv.setVisibility(View.GONE);
					mTextEt.setVisibility(View.VISIBLE);
					mTextEt.requestFocus();
					mEmotionIv.setImageResource(R.drawable.ic_chat_keyboard);

					mEmojiEv.setVisibility(View.VISIBLE);
				} else if (mEmojiEv.getVisibility() == View.GONE && mAddGv.getVisibility() == View.GONE) {
					if (mKeyboardHeight > 0) {
						hideSoftKeyboard();
					}
					mEmotionIv.setImageResource(R.drawable.ic_chat_keyboard);
					mEmojiEv.setVisibility(View.VISIBLE);
				} else if (mEmojiEv.getVisibility() == View.GONE && mAddGv.getVisibility() == View.VISIBLE) {
					mAddIv.setImageResource(R.drawable.ic_chat_add);
					mEmotionIv.setImageResource(R.drawable.ic_chat_keyboard);
					mEmojiEv.setVisibility(View.VISIBLE);
					mAddGv.setVisibility(View.GONE);
				} else {
					mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
					mEmojiEv.setVisibility(View.GONE);
					mTextEt.requestFocus();
					showSoftKeyboard();
				}
			}
		});

		// Sets the initial add/send state for any text already present before the listeners fire.
		mAddIv.setVisibility((mTextEt.getText().length() > 0) ? View.GONE : View.VISIBLE);
		// Mirrors the emoji toggle for the photo grid. From voice mode it returns to text, clears
		// focus and opens the grid. From emoji it swaps panels. From the open grid it closes the
		// grid and raises the keyboard. If both panels were somehow visible, no branch matches and
		// nothing changes.
		mAddIv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSpeakTv.getVisibility() == View.VISIBLE) {
					mAudioIv.setImageResource(R.drawable.ic_chat_audio);
					mSpeakTv.setVisibility(View.GONE);
					mTextEt.setVisibility(View.VISIBLE);
					mTextEt.clearFocus();
					mAddIv.setImageResource(R.drawable.ic_chat_keyboard);

					mAddGv.setVisibility(View.VISIBLE);
				} else if (mEmojiEv.getVisibility() == View.GONE && mAddGv.getVisibility() == View.GONE) {
					if (mKeyboardHeight > 0) {
						hideSoftKeyboard();
					}
					mAddIv.setImageResource(R.drawable.ic_chat_keyboard);
					mAddGv.setVisibility(View.VISIBLE);
				} else if (mEmojiEv.getVisibility() == View.VISIBLE && mAddGv.getVisibility() == View.GONE) {
					mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
					mAddIv.setImageResource(R.drawable.ic_chat_keyboard);
					mEmojiEv.setVisibility(View.GONE);
					mAddGv.setVisibility(View.VISIBLE);
				} else if (mEmojiEv.getVisibility() == View.GONE && mAddGv.getVisibility() == View.VISIBLE) {
					mAddIv.setImageResource(R.drawable.ic_chat_add);
					mAddGv.setVisibility(View.GONE);
					mTextEt.requestFocus();
					showSoftKeyboard();
				}
			}
		});

		mSendTv.setVisibility((mTextEt.getText().length() > 0) ? View.VISIBLE : View.GONE);
		mSendTv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the trimmed text of the field.
				sendText(mTextEt.getText().toString().trim());
			}
		});

		mChatAddGridAdapter = new ChatAddGridAdapter(this);
		mAddGv.setAdapter(mChatAddGridAdapter);
		mAddGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid position 0 opens the gallery and any other position opens the camera. The
				// camera intent starts only when showAlertIfNotSupportCamera returns false.
				if (position == 0) {
					startGalleryIntent();
				} else {
					if (!CameraHelper.showAlertIfNotSupportCamera(ChatActivity.this)) {
						startCameraIntent();
					}
				}
			}
		});

		mMessagesPtrlv.getLoadingLayoutProxy().setPullLabel("下拉加载以前的消息…");
		mMessagesPtrlv.getLoadingLayoutProxy().setReleaseLabel("放开以加载…");
		// Pulling down loads the next older page through loadMore, using the current row count as
		// the offset.
		mMessagesPtrlv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();
			}
		});

		mChatMessagesListAdapter = new ChatMessagesListAdapter(this, this, mUserMe, mUserOther);
		mMessagesPtrlv.getRefreshableView().setAdapter(mChatMessagesListAdapter);
		// A touch landing on the message list closes the keyboard and any open panel. It returns
		// false so the list still scrolls and its rows still receive clicks.
		mMessagesPtrlv.getRefreshableView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideSoftKeyboard();
					mTextEt.clearFocus();
					if (mEmojiEv.getVisibility() == View.VISIBLE) {
						mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
						mEmojiEv.setVisibility(View.GONE);
					}
					if (mAddGv.getVisibility() == View.VISIBLE) {
						mAddIv.setImageResource(R.drawable.ic_chat_add);
						mAddGv.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});

		// refresh marks the conversation read and loads the newest page. getUserInfo then applies
		// the cached avatar and fetches fresh profile data.
		refresh();

		getUserInfo();

		// A ChatInfoBean of type 3 is the draft that onPause saves. Its text is restored with the
		// cursor placed at the end.
		ChatInfoBean bean = ChatInfoBean.queryByUid(getChatInfoBeanDao(), mUserOther.getId());
		if(bean != null){
			if(bean.getType()==3){
				mTextEt.setText(bean.getLast_message());
				mTextEt.setSelection(mTextEt.getText().length());
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			// For a NEW_MESSAGE intent about the current partner, the list is cleared before
			// refresh, so the first page is not inserted twice. For another partner, this screen
			// finishes and a fresh ChatActivity opens for that user. Any exception here is
			// swallowed.
			if ("com.ixsaza.chat.NEW_MESSAGE".equals(intent.getAction())) {// 交互事件
				Log.v("view", "com.ixsaza.chat.NEW_MESSAGE");
				if (intent.getExtras() != null) {
					User user = intent.getExtras().getParcelable("user");
					if (user.getId() == mUserOther.getId()) {
						mChatMessagesListAdapter.clear();
						refresh();
					} else {
						finish();
						Intent fw = new Intent(this, ChatActivity.class);
						fw.putExtra("user", user);
						startActivity(fw);

					}

				}

			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears every notification the app has posted once the chat is visible.
		mNotificationManager.cancelAll();

		// Starts ChatService again on each resume with the chat_start action and the signed-in
		// user.
		Intent chatService = new Intent(this, ChatService.class);
		chatService.setAction("com.oola.app.oola_chat_start");
		chatService.putExtra("user", Preference.getUser(this));
		startService(chatService);

		findViewById(R.id.v_user).setEnabled(true);

		updateUnReadCount();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ixsaza.shike.F5");
		intentFilter.addCategory(getPackageName());
		registerReceiver(unreadCountReceiver, intentFilter);

	}

	/**
	 * Shows "消息" when there are no unread messages and "消息(n)" otherwise, so 3 unread gives
	 * "消息(3)". The count comes from ChatInfoBean.queryAllUnread with the partner id.
	 */
	private void updateUnReadCount(){
		int unread = ChatInfoBean.queryAllUnread(getChatInfoBeanDao(), mUserOther.getId());
		if(unread == 0)
			backMsg.setText("消息");
		else
			backMsg.setText("消息("+unread+")");
	}

	private void setupDatabase() {
		// Opens a writable "notes-db" through DaoMaster.DevOpenHelper and wraps it in a DaoMaster.
		// Each later DAO access starts a session from this object.
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "notes-db", null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
	}

	private ChatInfoBeanDao getChatInfoBeanDao(){
		// Makes a new DAO session on every call, so no session object is kept between calls.
		return daoMaster.newSession().getChatInfoBeanDao();
	}

	private void clearUnread(){
		ChatInfoBean.clearUnread(getChatInfoBeanDao(), mUserOther.getId());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks the partner's messages read in both the message store and the chat message store
		// before the screen leaves, matching what refresh does on entry.
		DaoFactory.getMessageDao(this).updateUserMessagesAllRead(mUserOther.getId(), mUserMe.getId());
		DaoFactory.getChatMessageDao(this).updateUserMessagesToRead(mUserOther.getId(), mUserMe.getId());

		// If the recording overlay is still showing, the user left mid-recording. The UI is reset,
		// the recorder stopped, audio focus released and the countdown cancelled, so none of them
		// outlive the screen.
		if (mSpeakFl.getVisibility() == View.VISIBLE) {
			mSpeakTv.setBackgroundResource(R.drawable.bg_speak_tv);
			mSpeakTv.setText(R.string.press_to_speak);
			mSpeakDurationTv.setText("0:00");
			mSpeakIv.setImageResource(R.drawable.ic_speak4);
			mSpeakFl.setVisibility(View.INVISIBLE);

			mRecordHelper.stop(null);
			mAudioManager.abandonAudioFocus(null);
			stopCountDown();
		}
		mChatMessagesListAdapter.clearPlay();

		// A non-blank draft is saved as a type-3 ChatInfoBean, which the end of onCreate restores
		// later. With no draft, the conversation's unread state is cleared.
		if(!TextUtils.isEmpty(mTextEt.getText().toString().trim())) {
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setType(3);
			chatMessage.setText(mTextEt.getText().toString().trim());
			ChatService.saveChatInfo(this, getChatInfoBeanDao(), mUserOther, chatMessage, true);
		}else{
			clearUnread();
		}


		// Matches the registration in onResume. Every onPause follows an onResume, so the receiver
		// is registered at this point.
		unregisterReceiver(unreadCountReceiver);

	}

	@Override
	public void onBackPressed() { // 按下监听实现

		if (mEmojiEv.getVisibility() == View.VISIBLE || mAddGv.getVisibility() == View.VISIBLE) {
			if (mEmojiEv.getVisibility() == View.VISIBLE) {
				mEmotionIv.setImageResource(R.drawable.ic_chat_emotion);
				mEmojiEv.setVisibility(View.GONE);
			}
			if (mAddGv.getVisibility() == View.VISIBLE) {
				mAddIv.setImageResource(R.drawable.ic_chat_add);
				mAddGv.setVisibility(View.GONE);
			}
		}else {
			finish(); // finish Activity
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log(Log.DEBUG, TAG, "onDestroy");
		// Removes the receiver registered in onCreate.
		if (mReceiver != null)
			unregisterReceiver(mReceiver);

		// When BaseActivity.ACTIVITIES reports no open activities, the app sets its login flag and
		// launches the main activity through an explicit component, so closing the chat does not
		// leave the task empty.
		if(BaseActivity.ACTIVITIES.size() == 0) {
			((OolaChatApp) getApplication()).setLogin(true);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.ixsaza.qingwanke", "com.ixsaza.shike.activities.MainActivity"));
			startActivity(intent);
		}


		try {
			// Closes the connection opened in setupDatabase. A failure while closing is ignored.
			db.close();
		}catch (Exception e){

		}
	}

	/**
	 * True in voice mode. Set by the audio toggle and read by onTouchEvent.
	 */
	private boolean mIsAudio;
	/**
	 * Activity-level press-and-hold recording, active only in voice mode. Screen bounds of the
	 * speak button and the overlay are read fresh on each event. Up and cancel are handled before
	 * the switch, so a release stops the clip before any new press starts one.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mIsAudio) {//用来控制 收录音
			if (!Environment.getExternalStorageDirectory().exists()) {
				Toast.makeText(this, "找不到SD卡", Toast.LENGTH_LONG).show();
				return false;
			}
			int[] speakTvLocation = new int[2];
			mSpeakTv.getLocationInWindow(speakTvLocation);
			int speakTvX = speakTvLocation[0];
			int speakTvY = speakTvLocation[1];
			int speakTvWidth = mSpeakTv.getWidth();
			int speakTvHeight = mSpeakTv.getHeight();

			int[] speakFlLocation = new int[2];
			mSpeakFl.getLocationInWindow(speakFlLocation);
			int speakFlX = speakFlLocation[0];
			int speakFlY = speakFlLocation[1];
			int speakFlWidth = mSpeakFl.getWidth();
			int speakFlHeight = mSpeakFl.getHeight();

			int action = MotionEventCompat.getActionMasked(event);

			if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
				if (mStartRecordTimeMills > 0) {
					// Cancel zone: the finger is more than two button heights above the button's
					// top. For example, with the button at y=1700 and 100 px high, a release above
					// y=1500 discards the clip.
					if (event.getY() < speakTvY - speakTvHeight - speakTvHeight) {
						mSpeakTv.setBackgroundResource(R.drawable.bg_speak_tv);
						mSpeakTv.setText(R.string.press_to_speak);
						mSpeakDurationTv.setText("0:00");
						mSpeakIv.setImageResource(R.drawable.ic_speak4);
						mSpeakFl.setVisibility(View.INVISIBLE);
						stopCountDown();

						mRecordHelper.stop(getFilesDir().getAbsolutePath() + "/" + mStartRecordTimeMills + ".amr");

						mAudioManager.abandonAudioFocus(null);
					} else {
						// mAudioIsSend is reset on each press and set here, so a recording is sent
						// at most once. mStartRecordTimeMills is also zeroed below, so later up or
						// cancel events skip this block.
						if (!mAudioIsSend) {
							mAudioIsSend = true;

							mSpeakTv.setBackgroundResource(R.drawable.bg_speak_tv);
							mSpeakTv.setText(R.string.press_to_speak);
							mSpeakDurationTv.setText("0:00");
							mSpeakIv.setImageResource(R.drawable.ic_speak4);
							mSpeakFl.setVisibility(View.INVISIBLE);
							stopCountDown();

							long duration = System.currentTimeMillis() - mStartRecordTimeMills;
							String amrPath = getFilesDir().getAbsolutePath() + "/" + mStartRecordTimeMills + ".amr";
							// Clips of 1000 ms or less are not sent. Longer ones are sent with
							// whole seconds, for example 3450 ms gives 3.
							if (duration > 1000) {
								mRecordHelper.stop(null);

								mAudioManager.abandonAudioFocus(null);
								sendAudio((int) ((System.currentTimeMillis() - mStartRecordTimeMills) / 1000), amrPath);
							} else {
								mRecordHelper.stop(amrPath);
								mAudioManager.abandonAudioFocus(null);
								Toast.makeText(this, "录音时间太短", Toast.LENGTH_SHORT).show();
							}
						}
					}
					mStartRecordTimeMills = 0;
				}
			}

			switch (action) {

				case MotionEvent.ACTION_DOWN:
					LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_DOWN");
					LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_DOWN_X" + event.getX());
					LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_DOWN_Y" + event.getY());
					// Recording only starts when the press falls strictly inside the speak
					// button's bounds.
					if (event.getX() > speakTvX && event.getX() < speakTvX + speakTvWidth && event.getY() > speakTvY && event.getY() < speakTvY + speakTvHeight) {
						// Checks RECORD_AUDIO for this process at runtime. If it is denied, a
						// toast is shown and the event is passed on without recording.
						int recordStatus = this.checkPermission(android.Manifest.permission.RECORD_AUDIO, android.os.Process.myPid(), android.os.Process.myUid());
						if (recordStatus == PackageManager.PERMISSION_DENIED) {
							Toast.makeText(this, "录音权限已被禁止", Toast.LENGTH_SHORT).show();
							return super.onTouchEvent(event);
						}

						LogUtil.log(Log.DEBUG, TAG, "按住说话");
						mAudioIsSend = false;
						// Stops any clip playing in the list before the microphone starts.
						mChatMessagesListAdapter.clearPlay();
						mSpeakTv.setBackgroundResource(R.drawable.bg_speak_tv);
						mSpeakTv.setText(R.string.release_to_stop);
						// The countdown starts before the recorder. If startRecord fails, it
						// zeroes the start time and sends a synthetic cancel event.
						startCountDown();
						startRecord();

						mSpeakFl.setVisibility(View.VISIBLE);
						isUp = false;
					}
					break;

				case MotionEvent.ACTION_MOVE:
					LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_MOVE");
					LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_MOVE_X" + event.getX());
					LogUtil.log(Log.DEBUG, TAG, "MotionEvent.ACTION_MOVE_Y" + event.getY());
					// Moves only matter while recording. Crossing the cancel line swaps the hint
					// and icon and sets isUp. Moving back restores them.
					if (mStartRecordTimeMills > 0) {
						if (event.getY() < speakTvY - speakTvHeight - speakTvHeight) {
							mSpeakIv.setImageResource(R.drawable.ic_trash_large);
							slide2cancel.setText("松开手指,取消发送");
							slide2cancel.setBackgroundResource(R.drawable.bg_corner_red);
							slide2cancel.setTextColor(Color.WHITE);
							isUp = true;
						} else {
							isUp = false;
							mSpeakIv.setImageResource(R.drawable.ic_speak1);
							slide2cancel.setText("手指上滑,取消发送");
							slide2cancel.setBackgroundColor(0);
							slide2cancel.setTextColor(0xffebebeb);
						}
					}
					break;
			}


		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onAmplitudeUpdate(double amp) {
		if(!isUp) {
			switch ((int) amp) {
				case 0:
				case 1:
				case 2:
					mSpeakIv.setImageResource(R.drawable.ic_speak1);
					break;
				case 3:
				case 4:
				case 5:
					mSpeakIv.setImageResource(R.drawable.ic_speak2);
					break;
				case 6:
				case 7:
				case 8:
					mSpeakIv.setImageResource(R.drawable.ic_speak3);
					break;
				case 9:
				case 10:
					mSpeakIv.setImageResource(R.drawable.ic_speak4);
					break;
				default:
					mSpeakIv.setImageResource(R.drawable.ic_speak5);
					break;
			}
		}
	}

	/**
	 * Guards against a second send of the same recording. It is cleared on each new press and set
	 * when the release is handled.
	 */
	private boolean mAudioIsSend;

	@Override
	public void onResendClicked(final ChatMessage chatMessage) {
		mToResendMessage = chatMessage;
		showResendDialog();
	}

	@Override
	public void onLongClicked(ChatMessage chatMessage) {
		mSelectedMessage = chatMessage;
		showMessageMenuDialog();
	}

	@Override
	public void onClicked(SimpleDialogFragment dialogFragment, DialogInterface dialog, int which, int position) {
		// The dialog tag tells which dialog fired. Only "ResendDialog", set in showResendDialog,
		// is handled here.
		if (dialogFragment.getTag().equals("ResendDialog")) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Resetting to status 0 (pending) touches both DAOs, the held message and the
					// adapter's row at its current position. The row then redraws before the
					// message goes out again through sendMessage.
					int messagePosition = mChatMessagesListAdapter.getPosition(mToResendMessage);
					DaoFactory.getChatMessageDao(this).updateMessageStatus(mToResendMessage, 0);
					DaoFactory.getMessageDao(this).updateChatMessageStatus(mToResendMessage, 0);
					mToResendMessage.setStatus(0);
					mChatMessagesListAdapter.getItem(messagePosition).setStatus(0);
					mChatMessagesListAdapter.notifyDataSetChanged();
					sendMessage(mToResendMessage);
					mToResendMessage = null;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
			}
		}
	}

	@Override
	public void selectItem(MenuDialogFragment dialogFragment, int position) {
		// The tags come from showMessageMenuDialog. Text messages list copy at 0 and delete at 1,
		// while other types list only delete at 0.
		if (dialogFragment.getTag().equals("TextMessageMenuDialog")) {
			switch (position) {
				case 0:
					copy();
					break;
				case 1:
					deleteMessage();
					break;
			}
		} else if (dialogFragment.getTag().equals("MessageMenuDialog")) {
			switch (position) {
				case 0:
					deleteMessage();
					break;
			}
		}
	}

	@Override
	protected void onPhotoUriFound() {

		String filePath = FileUtils.getPath(this, photoUri);

		if (filePath != null) {
			LogUtil.log(Log.DEBUG, TAG, filePath);
			File file = new File(filePath);
			if (file.exists()) {
				sendPhoto(filePath);
			} else {
				Toast.makeText(this, "找不到该图片文件", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "好像找不到这张图片哦", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPhotoUriNotFound() {
		super.onPhotoUriNotFound();
	}

	/**
	 * Selects the last row after a 100 ms delay, by which time the newly added message is in the
	 * adapter.
	 */
	private void scrollToBottom() {
		mMessagesPtrlv.postDelayed(new Runnable() {
			@Override
			public void run() {
				mMessagesPtrlv.getRefreshableView().setSelection(mChatMessagesListAdapter.getCount() - 1);
			}
		}, 100);
	}

	private void startCountDown() {
		// Any earlier timer is cancelled first, so at most one countdown runs. The timer lasts
		// 60000 ms and ticks every 1000 ms.
		stopCountDown();
		mRecordCountDownTimer = new RecordCountDownTimer(MAX_SPEAK_MINUTES * 60 * 1000, 1000);
		mRecordCountDownTimer.start();
	}

	private void stopCountDown() {
		if (mRecordCountDownTimer != null) {
			mRecordCountDownTimer.cancel();
			mRecordCountDownTimer = null;
		}
	}

	/**
	 * Drives the recording overlay once per second and forces the recording to end when time runs
	 * out. Its constructor resets the overlay so the amplitude icon shows and the countdown digit
	 * is hidden.
	 */
	private class RecordCountDownTimer extends CountDownTimer {
		private boolean mHasVibrated = false;
		private long mMillisInFuture;

		public RecordCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			this.mMillisInFuture = millisInFuture;
			mSpeakIv.setVisibility(View.VISIBLE);
			mSpeakCD.setVisibility(View.GONE);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (millisUntilFinished < 10000) {
				mSpeakCD.setVisibility(View.VISIBLE);
				mSpeakIv.setVisibility(View.GONE);
				mSpeakCD.setImageResource(cdRes[(int) (millisUntilFinished / 1000)]);
				mSpeakDurationTv.setText(getString(R.string.chat_can_speak_prefix) + (millisUntilFinished / 1000) + getString(R.string.second));
				if (!mHasVibrated) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// 定义震动
					if (vibrator != null) {
						// The pattern alternates off and on durations in ms. A repeat index of -1
						// plays it once.
						long[] pattern = {100, 200, 100, 200}; // 停止 开启 停止 开启
						vibrator.vibrate(pattern, -1);

					}
					mHasVibrated = true;
				}
			} else {
				mSpeakCD.setVisibility(View.GONE);
				mSpeakIv.setVisibility(View.VISIBLE);
				mSpeakDurationTv.setText(TextUtil.getReadableSpeakDuration(mMillisInFuture - millisUntilFinished));
			}
		}

		/**
		 * Ten entries, indexed 0–9 by whole seconds left. Under 10000 ms, millis/1000 stays in
		 * that range. Index 0 reuses num1, so the last partial second still shows a digit.
		 */
		int[] cdRes = {
				R.drawable.num1,
				R.drawable.num1,
				R.drawable.num2,
				R.drawable.num3,
				R.drawable.num4,
				R.drawable.num5,
				R.drawable.num6,
				R.drawable.num7,
				R.drawable.num8,
				R.drawable.num9
		};

		@Override
		public void onFinish() {
			long uptimeMillis = SystemClock.uptimeMillis();
			MotionEvent upEvent = MotionEvent.obtain(
					uptimeMillis,
					uptimeMillis + 100,
					MotionEvent.ACTION_CANCEL,
					0,
					100000,
					0
			);
			dispatchTouchEvent(upEvent);
		}
	}

	private void startRecord() {
		// Requests transient audio focus on the music stream for the recording, and takes the
		// timestamp that names the .amr file in the app's files directory.
		mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		mStartRecordTimeMills = System.currentTimeMillis();
		boolean start = mRecordHelper.start(getFilesDir().getAbsolutePath() + "/" + String.valueOf(mStartRecordTimeMills) + ".amr");
		// If the recorder cannot start, the start time is zeroed before the synthetic cancel is
		// dispatched. The up/cancel branch of onTouchEvent then finds no recording to stop or
		// send.
		if (!start) {
			long uptimeMillis = SystemClock.uptimeMillis();
			MotionEvent upEvent = MotionEvent.obtain(
					uptimeMillis,
					uptimeMillis + 100,
					MotionEvent.ACTION_CANCEL,
					0,
					100000,
					0
			);
			mStartRecordTimeMills = 0;
			mSpeakFl.setVisibility(View.INVISIBLE);
			dispatchTouchEvent(upEvent);
		}
	}

	private void getUserInfo(){
		// Applies any locally stored avatar right away, then asks the server for fresh partner
		// data in the background.
		User u = DaoFactory.getUserDao(this).getUserByUserId(mUserOther.getId());
		if(u != null) {
			mUserOther.setAvatar(u.getAvatar());
		}

		Ion.with(this)
		.load(IxsazaAPI.YOUSHIKE_URL+"?c=Mb&a=userChatInfo")
						.setTimeout(10 * 1000)
						.setMultipartParameter("ffapi",
								new IxsazaAPI().getFFapi(this, "Mb", "userChatInfo", ""+mUserMe.getId()))
						.setMultipartParameter("data","{\"uids\":\""+mUserOther.getId()+"\"}")
						.asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e, JsonObject result) {
								// Results with a non-null exception are ignored, and so are codes
								// other than 1, 22 and 42.
								if(e==null){
									Log.v("view",result.toString());
									int code = -1;
									if(result.has("code"))
										code = result.get("code").getAsInt();
									if(code==1) {
										// Reads the first element of "body". "time" arrives in
										// seconds and is multiplied by 1000 for DateUtil. The user
										// row is updated if a cached copy existed and inserted
										// otherwise.
										JsonObject user_info = result.get("body").getAsJsonArray().get(0).getAsJsonObject();
										mUserOther.setAvatar(user_info.get("icon").getAsString());
										mUserOther.setNickname(user_info.get("nick").getAsString());
										String distance = user_info.get("dis").getAsString();
										long last_time = user_info.get("time").getAsLong()*1000;
										findViewById(R.id.user_info).setVisibility(View.VISIBLE);
										((TextView)findViewById(R.id.distance)).setText(distance);
										((TextView)findViewById(R.id.last_time)).setText(DateUtil.getReadableDateTime(last_time));

										if(u!=null){
											DaoFactory.getUserDao(ChatActivity.this).updateUser(mUserOther);
										}else{
											DaoFactory.getUserDao(ChatActivity.this).insertUser(mUserOther);
										}
										((TextView) findViewById(R.id.tv_title)).setText(mUserOther.getNickname());

										// Redraws the list so rows showing the partner pick up the
										// new avatar and nickname.
										mChatMessagesListAdapter.notifyDataSetChanged();

									}else if(code==42 || code==22){
										// Stores the offset between server and device clocks, then
										// retries the request. For example, a server time of 1000
										// s and a local time of 990 s gives time_diff 10.
										IxsazaAPI.time_diff = result.get("time").getAsLong() - System.currentTimeMillis()/1000;
										getUserInfo();
									}
								}
							}
						});
	}

	private void sendText(String string) {
		// Type 0 is text, 1 audio and 2 photo. Status 0 marks the message pending, and read is 1
		// because the user wrote it.
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setFromUser(mUserMe);
		chatMessage.setToUser(mUserOther);
		chatMessage.setText(string);
		chatMessage.setCreatedTime(System.currentTimeMillis() / 1000);
		chatMessage.setRead(1);
		chatMessage.setType(0);
		chatMessage.setStatus(0);

		// Saving first gives the message its local id. Send-status broadcasts are matched back to
		// rows through that id in updateMessageStatus.
		saveMessage(chatMessage);

		LogUtil.log(Log.DEBUG, TAG, "ChatMessageId:" + chatMessage.getId());
		// Clearing the field also fires afterTextChanged, which hides send and shows add.
		mTextEt.setText("");

		mChatMessagesListAdapter.add(chatMessage);
		scrollToBottom();

		sendMessage(chatMessage);
	}

	/**
	 * Same sequence as sendText: save, append, scroll, send. The payload is an Audio with the
	 * clip's whole-second duration and file path.
	 */
	private void sendAudio(int duration, String path) {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setFromUser(mUserMe);
		chatMessage.setToUser(mUserOther);
		Audio audio = new Audio();
		audio.setDuration(duration);
		audio.setPath(path);
		chatMessage.setAudio(audio);
		chatMessage.setCreatedTime(System.currentTimeMillis() / 1000);
		chatMessage.setRead(1);
		chatMessage.setType(1);
		chatMessage.setStatus(0);

		saveMessage(chatMessage);

		LogUtil.log(Log.DEBUG, TAG, "ChatMessageId:" + chatMessage.getId());

		mChatMessagesListAdapter.add(chatMessage);
		scrollToBottom();

		sendMessage(chatMessage);
	}

	private void sendPhoto(String originalPath) {
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setFromUser(mUserMe);
		chatMessage.setToUser(mUserOther);
		Photo photo = new Photo();
		photo.setOriginalPath(originalPath);
		try{
			// inJustDecodeBounds reads only the image size, without loading its pixels. If
			// decoding throws, width and height are simply left unset.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(originalPath, options);
			photo.setWidth(options.outWidth);
			photo.setHeight(options.outHeight);
		}catch (Exception e){
			e.printStackTrace();
		}
		chatMessage.setPhoto(photo);
		chatMessage.setCreatedTime(System.currentTimeMillis() / 1000);
		chatMessage.setRead(1);
		chatMessage.setType(2);
		chatMessage.setStatus(0);

		saveMessage(chatMessage);

		LogUtil.log(Log.DEBUG, TAG, "ChatMessageId:" + chatMessage.getId());

		mChatMessagesListAdapter.add(chatMessage);
		scrollToBottom();

		sendMessage(chatMessage);
	}

	private void sendMessage(ChatMessage chatMessage) {

		LogUtil.log(Log.DEBUG, TAG, "对方的Token:" + chatMessage.getToUser().getXgToken());

		Intent chatService = new Intent(this, ChatService.class);
		chatService.setAction("com.oola.app.oola_chat_send_message");
		chatService.putExtra("chat_message", chatMessage);
		startService(chatService);

		ChatService.saveChatInfo(this, getChatInfoBeanDao(), mUserOther, chatMessage, true);
	}

	/**
	 * The chat message DAO insert supplies the id. That id is set on the message before the second
	 * insert, so both stores keep the same id.
	 */
	private long saveMessage(ChatMessage chatMessage) {
		long id = DaoFactory.getChatMessageDao(this).insertMessage(chatMessage, mUserMe.getId());
		chatMessage.setId(id);
		DaoFactory.getMessageDao(this).insertChatMessage(chatMessage, mUserMe.getId());
		return id;
	}

	/**
	 * Routes the three actions registered in onCreate. Only messages from the current partner
	 * enter the list. Messages from anyone else become a system notification instead.
	 */
	private class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.oola.app.oola_broadcast_action_new_message")) {
				ChatMessage newChatMessage = intent.getExtras().getParcelable("chat_message");
				if (newChatMessage.getFromUser().getId() == mUserOther.getId()) {
					// Replaces the sender parsed from the broadcast with mUserOther, which holds
					// the fetched nickname and avatar. The stored messages are then updated with
					// that profile.
					newChatMessage.setFromUser(mUserOther);
					mChatMessagesListAdapter.add(newChatMessage);
					DaoFactory.getChatMessageDao(ChatActivity.this).updateMessageUserInfo(mUserOther);
					DaoFactory.getMessageDao(ChatActivity.this).updateMessageUserInfo(mUserOther);
					scrollToBottom();
				} else {
					showNotificationMessage(newChatMessage);
				}
			} else if (action.equals("com.oola.app.oola_broadcast_action_send_status")) {
				ChatMessage chatMessage = intent.getExtras().getParcelable("chat_message");
				int status = intent.getExtras().getInt("status");
				LogUtil.log(Log.DEBUG, TAG, "status" + status);
				updateMessageStatus(chatMessage, status);
			} else if (action.equals("com.oola.app.oola_new_login")) {

				onLogout();
			}
		}

	}

	/**
	 * Marks everything from the partner read in both stores, then loads the newest page at offset
	 * 0.
	 */
	private void refresh() {
		Log.v("view", "mUserOther:" + (mUserOther != null) + " mUserMe:" + (mUserMe != null));
		DaoFactory.getMessageDao(this).updateUserMessagesAllRead(mUserOther.getId(), mUserMe.getId());
		DaoFactory.getChatMessageDao(this).updateUserMessagesToRead(mUserOther.getId(), mUserMe.getId());
		getMessages(0);
	}

	/**
	 * Queries one page at the given offset off the main thread. Each returned row is inserted at
	 * index 0, which reverses the returned order and places the page above rows already shown.
	 */
	private void getMessages(final int offset) {
		new AsyncTask<Void, Void, ArrayList<ChatMessage>>() {

			@Override
			protected ArrayList<ChatMessage> doInBackground(Void... params) {
				return DaoFactory.getChatMessageDao(ChatActivity.this).getMessagesForUser(offset, mUserOther.getId(), mUserMe.getId());
			}

			@Override
			protected void onPostExecute(ArrayList<ChatMessage> messages) {
				super.onPostExecute(messages);

				mMessagesPtrlv.onRefreshComplete();

				// messages still sending after five minutes are marked as failed
				long current = System.currentTimeMillis() / 1000 - 5 * 60;
				for (ChatMessage message : messages) {
					if (current >= message.getCreatedTime() && message.getStatus() == 0) {
						message.setStatus(-1);
					}
					mChatMessagesListAdapter.insert(message, 0);
				}

				// Offset 0 jumps to the newest row. For an older page, the row that was on top
				// stays in view: 20 rows shown plus 20 loaded gives a count of 40, and index 40 −
				// 20 = 20.
				int last = offset == 0 ? (mChatMessagesListAdapter.getCount() - 1) : (mChatMessagesListAdapter.getCount() - offset);
				mMessagesPtrlv.getRefreshableView().setSelection(last);
				// A page shorter than 20 rows means there is no older history, so pull-to-refresh
				// is turned off.
				if (messages.size() < 20) {
					mMessagesPtrlv.setMode(PullToRefreshBase.Mode.DISABLED);
				}
			}
		}.execute();
	}

	/**
	 * The number of rows already shown is the offset for the next older page.
	 */
	private void loadMore() {
		getMessages(mChatMessagesListAdapter.getCount());
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTextEt.getWindowToken(), 0);
	}

	private void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard as a non-explicit request, targeting the text field.
		imm.showSoftInput(mTextEt, InputMethodManager.SHOW_IMPLICIT);
	}

	private void updateMessageStatus(ChatMessage updatedChatMessage, int status) {
		// Finds the row by local id. A message that is not among the loaded rows gives -1 and is
		// ignored.
		int position = mChatMessagesListAdapter.getPositionForId(updatedChatMessage.getId());

		if (position == -1) {
			return;
		}

		if (position < mChatMessagesListAdapter.getCount()) {
			// The broadcast carries its own instance of the message, so the new status and any
			// photo thumbnail path are copied onto the adapter's object before redrawing.
			ChatMessage chatMessage = mChatMessagesListAdapter.getItem(position);
			if (updatedChatMessage.getType() == 2) {
				if (updatedChatMessage.getPhoto().getThumbPath() != null) {
					chatMessage.getPhoto().setThumbPath(updatedChatMessage.getPhoto().getThumbPath());
				}
			}
			chatMessage.setStatus(status);
			mChatMessagesListAdapter.notifyDataSetChanged();
		}
	}

	private void showNotificationMessage(ChatMessage chatMessage) {
		LogUtil.log(Log.ERROR, TAG, "showNotificationMessage");
		Intent chatIntent = new Intent(this, ChatActivity.class);
		chatIntent.putExtra("user", chatMessage.getFromUser());
		// The sender id serves as both the PendingIntent request code and the notification id.
		// Each sender therefore gets a separate entry, and a newer message replaces that sender's
		// earlier one.
		PendingIntent chatPendIntent = PendingIntent.getActivity(this, chatMessage.getFromUser().getId(), chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String messageText = "";
		// Text messages show their text, while audio and photo show fixed labels. Any other type
		// leaves the text empty.
		switch (chatMessage.getType()) {
			case 0:
				messageText = chatMessage.getText();
				break;
			case 1:
				messageText = getString(R.string.message_audio);
				break;
			case 2:
				messageText = getString(R.string.message_photo);
				break;
		}

		int unreadCountForUser = DaoFactory.getMessageDao(this).getUnreadCountForUser(mUserMe.getId(), chatMessage.getFromUser().getId());
		String notifyMessage;
		// With more than one unread message, the line is prefixed with the count, for example
		// "[3条]<nickname>:<text>".
		if (unreadCountForUser > 1) {
			notifyMessage = "[" + unreadCountForUser + "条]" + chatMessage.getFromUser().getNickname() + ":" + messageText;
		} else {
			notifyMessage = chatMessage.getFromUser().getNickname() + ":" + messageText;
		}

		mNotificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(chatMessage.getFromUser().getNickname())
				.setContentText(notifyMessage)
				.setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(chatPendIntent)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setAutoCancel(true);

		Notification notification = mNotificationBuilder.build();

		mNotificationManager.notify(chatMessage.getFromUser().getId(), notification);
	}

	private void showResendDialog() {
		FragmentManager fm = getSupportFragmentManager();
		SimpleDialogFragment resendDialog = new SimpleDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("title", getString(R.string.tip));
		bundle.putString("message", getString(R.string.resend_message));
		bundle.putString("positive", getString(R.string.resend));
		bundle.putString("negative", getString(android.R.string.cancel));
		resendDialog.setArguments(bundle);
		// The "ResendDialog" tag is what onClicked checks before acting on a button.
		resendDialog.show(fm, "ResendDialog");
	}

	private void showMessageMenuDialog() {
		FragmentManager fm = getSupportFragmentManager();
		MenuDialogFragment menuDialog = new MenuDialogFragment();
		Bundle bundle = new Bundle();
		String[] menus = null;
		// Text messages get copy and delete, and every other type gets delete only. The two tags
		// tell selectItem which list was shown.
		if (mSelectedMessage.getType() == 0) {
			menus = new String[]{getString(R.string.copy), getString(R.string.delete)};
			bundle.putString("title", mSelectedMessage.getFromUser().getNickname());
			bundle.putStringArray("items", menus);
			menuDialog.setArguments(bundle);
			menuDialog.show(fm, "TextMessageMenuDialog");
		} else {
			menus = new String[]{getString(R.string.delete)};
			bundle.putString("title", mSelectedMessage.getFromUser().getNickname());
			bundle.putStringArray("items", menus);
			menuDialog.setArguments(bundle);
			menuDialog.show(fm, "MessageMenuDialog");
		}
	}

	private void intentToUser(User user) {
	}

	private void copy() {
		// Copies the selected message's text, shows a success or failure toast, then clears the
		// selection.
		boolean copy = TextUtil.copyToClipboard(this, mSelectedMessage.getText());
		if (copy) {
			Toast.makeText(this, R.string.copy_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.copy_failed, Toast.LENGTH_SHORT).show();
		}
		mSelectedMessage = null;
	}

	private void deleteMessage() {
		if (mChatMessagesListAdapter.isLastMessage(mSelectedMessage)) {

		}
		// Removes the selected message from the chat message store and from the list.
		DaoFactory.getChatMessageDao(this).deleteMessage(mSelectedMessage);
		mChatMessagesListAdapter.remove(mSelectedMessage);
	}

	private void onLogout() {

		LogUtil.log(Log.DEBUG, TAG, "==========Log Out");
		if (Preference.isSignedIn(this)) {

		}

		intentToMain();
	}

	private void intentToMain() {
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(mTextEt, emojicon);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(mTextEt);
	}
}
