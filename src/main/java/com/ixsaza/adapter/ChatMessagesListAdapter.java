/*
 * Binds a list of chat messages to list rows, choosing one of six row layouts by whether the
 * current user received or sent each message and whether it carries text, a voice clip or a photo.
 * getItemViewType picks the layout, and getView inflates or recycles it through a holder for that
 * layout. getView then fills in the time, avatar, nickname, body and send state. Click handlers
 * lead to playAudio, stopPlayAudio, viewPhoto or the host's OnMessageInteractionListener. Voice
 * playback keeps one MediaPlayer and the URI being played, and every playback change calls
 * notifyDataSetChanged so rows can redraw their icons. Remote voice clips are downloaded to local
 * files as rows bind, and a shared image listener fades in first loads and crops images with
 * extreme aspect ratios.
 */
package com.ixsaza.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.ixsaza.api.IxsazaAPI;
import com.ixsaza.chat.PhotoViewActivity;
import com.ixsaza.chat.R;
import com.ixsaza.model.ChatMessage;
import com.ixsaza.model.Photo;
import com.ixsaza.model.Preference;
import com.ixsaza.model.User;
import com.ixsaza.model.dao.DaoFactory;
import com.ixsaza.util.DateUtil;
import com.ixsaza.util.ImageUtil;
import com.ixsaza.util.LogUtil;
import com.ixsaza.view.ChatImageView;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ChatMessagesListAdapter extends ArrayAdapterCompat<ChatMessage> {

	private static final String TAG = "ChatMessagesListAdapter";
	/**
	 * View type ids returned by getItemViewType. They must stay in the range 0 to TYPES_COUNT - 1,
	 * because the list keeps a separate pool of recycled views per type and sizes those pools from
	 * getViewTypeCount.
	 */
	private static final int TYPE_TEXT_OTHER = 0;
	private static final int TYPE_TEXT_ME = 1;
	private static final int TYPE_AUDIO_OTHER = 2;
	private static final int TYPE_AUDIO_ME = 3;
	private static final int TYPE_PHOTO_OTHER = 4;
	private static final int TYPE_PHOTO_ME = 5;
	private static final int TYPES_COUNT = 6;
	
	/**
	 * Id of the signed-in user, read once from Preference in the constructor. A message whose
	 * recipient has this id gets an incoming layout; every other message gets an outgoing one.
	 */
	private int mUserId;

	private Context mContext;
	private LayoutInflater mLayoutInflater;	
	private DisplayImageOptions mAvatarOptions;
	private DisplayImageOptions mPhotoOtherOptions;
	private DisplayImageOptions mPhotoMeOptions;
	private ImageLoadingListener mAnimateFirstListener;
	private OnMessageInteractionListener mOnMessageInteractionListener;
	/**
	 * Single player shared by all voice rows. playAudio replaces it and clearPlay releases it, so
	 * only one clip plays at a time.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Avatars come from these two users, not from the message: every outgoing row shows mUserMe's
	 * avatar and every incoming row shows mUserOther's. The nickname, by contrast, is read from
	 * each message's sender.
	 */
	private User mUserMe;
	private User mUserOther;
	
	/**
	 * URI of the clip now playing. It is set only when the player reports prepared and is cleared
	 * on completion or stop. getView compares each voice row's URI with it to pick the animated
	 * icon, and the click handlers compare it to choose between stopping and playing.
	 */
	private String mCurrentPlayingAudioUri;
	
	public ChatMessagesListAdapter(Context context, OnMessageInteractionListener onMessageInteractionListener, User userMe, User userOther) {
		super(context, 0);
		mContext = context;
		mUserMe = userMe;
		mUserOther = userOther;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUserId = Preference.getUserId(mContext);
		// Avatars get rounded corners. All three option sets use one placeholder for loading, for
		// an empty URI and for failure, and cache both in memory and on disk.
		mAvatarOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_avatar_round_medium).showImageForEmptyUri(R.drawable.default_avatar_round_medium).showImageOnFail(R.drawable.default_avatar_round_medium)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)		
		.displayer(new RoundedBitmapDisplayer(mContext.getResources().getDimensionPixelSize(R.dimen.grid_item_hot_user_avatar_corner_size))).build();
		mPhotoOtherOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_chat_photo_other).showImageForEmptyUri(R.drawable.default_chat_photo_other).showImageOnFail(R.drawable.default_chat_photo_other)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		mPhotoMeOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_chat_photo_me).showImageForEmptyUri(R.drawable.default_chat_photo_me).showImageOnFail(R.drawable.default_chat_photo_me)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		// The same listener instance is passed for both avatar loads and photo loads, so its
		// fade-in and crop apply to both.
		mAnimateFirstListener = new AnimateFirstDisplayListener();
		mOnMessageInteractionListener = onMessageInteractionListener;
	}
	
	/**
	 * Linear scan by message id that returns the first matching index, or -1 when no loaded
	 * message has that id. For ids [5, 9, 12], a lookup of 9 returns 1.
	 */
	public int getPositionForId(long messageId) {
		for (int i = 0; i < getCount(); i++) {
			if (messageId == getItem(i).getId()) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Compares the adapter's index for the message with the last index, getCount() - 1.
	 */
	public boolean isLastMessage(ChatMessage message) {
		return getPosition(message) == getCount() - 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPES_COUNT;
	}
	
	/**
	 * Direction depends only on the recipient id: a message to mUserId is incoming and any other
	 * is outgoing. Message type 0 maps to text, 1 to audio and 2 to photo. Any other type falls
	 * back to a text layout of the same direction, so an unknown type still renders its text
	 * field.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_TEXT_OTHER;
		ChatMessage message = getItem(position);
		if (message.getToUser().getId() == mUserId) {
			// received from the other user
			switch (message.getType()) {
			case 0:
				type = TYPE_TEXT_OTHER;
				break;
			case 1:
				type = TYPE_AUDIO_OTHER;
				break;
			case 2:
				type = TYPE_PHOTO_OTHER;
				break;
			default:
				type = TYPE_TEXT_OTHER;
				break;
			}
		} else {
			// sent by me
			switch (message.getType()) {
			case 0:
				type = TYPE_TEXT_ME;
				break;
			case 1:
				type = TYPE_AUDIO_ME;
				break;
			case 2:
				type = TYPE_PHOTO_ME;
				break;
			default:
				type = TYPE_TEXT_ME;
				break;
			}
		}
		return type;
	}
	
	/**
	 * Each case first recycles or inflates its layout. Because getItemViewType keeps all six
	 * layouts apart, a recycled convertView always carries the holder class its case expects, so
	 * the cast on getTag holds. Every field and listener is then set again, since a recycled row
	 * still holds the previous message's values.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		switch (type) {
		case TYPE_TEXT_ME:
			TextViewHolder textHolderMe;
			// Child views are looked up only when the row is inflated and are then cached in the
			// tag holder, so later binds skip findViewById.
			if (convertView == null) {
				textHolderMe = new TextViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_chat_text_me, parent, false);
				textHolderMe.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_text_me_created_time_tv);
				textHolderMe.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_text_me_user_avatar_iv);
				textHolderMe.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_text_me_user_nickname_tv);
				textHolderMe.textTv = (EmojiconTextView) convertView.findViewById(R.id.list_item_chat_text_me_tv);
				textHolderMe.sendingPb = (ProgressBar) convertView.findViewById(R.id.list_item_chat_text_me_sending_pb);
				textHolderMe.resendIv = (ImageView) convertView.findViewById(R.id.list_item_chat_text_me_resend_iv);
				convertView.setTag(textHolderMe);
			} else {
				textHolderMe = (TextViewHolder) convertView.getTag();
			}
			// Click handlers capture the position and read the item again when clicked, so they
			// act on whatever message sits at that index at click time.
			final int textPositionMe = position;
			ChatMessage message = getItem(position);
			// The created time is multiplied by 1000 to give the milliseconds DateUtil takes. The
			// long literal makes the multiplication long, so a seconds value near the int limit
			// cannot overflow.
			textHolderMe.createdTimeTv.setText(DateUtil.getReadableDateTime(message.getCreatedTime() * 1000L));
			textHolderMe.createdTimeTv.setVisibility(isShowTime(position) ? View.VISIBLE : View.GONE);
			// The avatar image comes from mUserMe, but the avatar's click handler passes the
			// message's sender.
			ImageLoader.getInstance().displayImage(mUserMe.getAvatar(), textHolderMe.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
			textHolderMe.userAvatarIv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					intentToUser(getItem(textPositionMe).getFromUser());					
				}
			});
			textHolderMe.userNicknameTv.setText(message.getFromUser().getNickname());
			textHolderMe.textTv.setText(message.getText());
			textHolderMe.textTv.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mOnMessageInteractionListener != null) {
						mOnMessageInteractionListener.onLongClicked(getItem(textPositionMe));
					}
					return true;
				}
			});			
			// Send state: -1 shows the resend icon, 0 shows the progress bar and 1 shows neither.
			// Any other value sets neither view, so the row keeps whatever visibility the recycled
			// view last had.
			switch (message.getStatus()) {
            case -1:
                textHolderMe.sendingPb.setVisibility(View.GONE);
                textHolderMe.resendIv.setVisibility(View.VISIBLE);
                break;
            case 0:
                textHolderMe.sendingPb.setVisibility(View.VISIBLE);
                textHolderMe.resendIv.setVisibility(View.GONE);
                break;
            case 1:
                textHolderMe.sendingPb.setVisibility(View.GONE);
                textHolderMe.resendIv.setVisibility(View.GONE);
                break;
		}
		// The resend icon only hands the message back to the host listener. The adapter itself
		// sends nothing.
		textHolderMe.resendIv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if (mOnMessageInteractionListener != null) {
                    mOnMessageInteractionListener.onResendClicked(getItem(textPositionMe));
                }				
			}
		});
			break;	
		
		// Incoming text rows have no progress bar or resend icon. Their holder leaves those fields
		// null, and this case never touches them.
		case TYPE_TEXT_OTHER:
			TextViewHolder textHolderOther;
			if (convertView == null) {
				textHolderOther = new TextViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_chat_text_other, parent, false);
				textHolderOther.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_text_other_created_time_tv);
				textHolderOther.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_text_other_user_avatar_iv);
				textHolderOther.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_text_other_user_nickname_tv);
				textHolderOther.textTv = (EmojiconTextView) convertView.findViewById(R.id.list_item_chat_text_other_tv);
				convertView.setTag(textHolderOther);				
			} else {
				textHolderOther = (TextViewHolder) convertView.getTag();
			}
			final int textPositionOther = position;
			ChatMessage textMessageOther = getItem(position);
			textHolderOther.createdTimeTv.setText(DateUtil.getReadableDateTime(textMessageOther.getCreatedTime() * 1000L));
			textHolderOther.createdTimeTv.setVisibility(isShowTime(position) ? View.VISIBLE : View.GONE);
			ImageLoader.getInstance().displayImage(mUserOther.getAvatar(), textHolderOther.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
			textHolderOther.userAvatarIv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					intentToUser(getItem(textPositionOther).getFromUser());					
				}
			});
			textHolderOther.userNicknameTv.setText(textMessageOther.getFromUser().getNickname());
			textHolderOther.textTv.setText(textMessageOther.getText());
			textHolderOther.textTv.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if (mOnMessageInteractionListener != null) {
						mOnMessageInteractionListener.onLongClicked(getItem(textPositionOther));
					}
					return true;
				}
			});		
			break;
		case TYPE_AUDIO_ME:
			AudioViewHolder audioHolderMe;
			if (convertView == null) {
				audioHolderMe = new AudioViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_chat_audio_me, parent, false);
				audioHolderMe.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_me_created_time_tv);
				audioHolderMe.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_audio_me_user_avatar_iv);
				audioHolderMe.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_me_user_nickname_tv);
				audioHolderMe.audioBackgroundFl = convertView.findViewById(R.id.list_item_chat_audio_me_background_fl);
				audioHolderMe.audioIv = (ImageView) convertView.findViewById(R.id.list_item_chat_audio_me_iv);
				audioHolderMe.audioDurationTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_me_duration_tv);
				audioHolderMe.sendingPb = (ProgressBar) convertView.findViewById(R.id.list_item_chat_audio_me_sending_pb);
				audioHolderMe.resendIv = (ImageView) convertView.findViewById(R.id.list_item_chat_audio_me_resend_iv);
				convertView.setTag(audioHolderMe);
			} else {
				audioHolderMe = (AudioViewHolder) convertView.getTag();
			}
			final int audioPositionMe = position;
			ChatMessage audioMessageMe = getItem(position);
			audioHolderMe.createdTimeTv.setText(DateUtil.getReadableDateTime(audioMessageMe.getCreatedTime() * 1000L));
			audioHolderMe.createdTimeTv.setVisibility(isShowTime(position) ? View.VISIBLE : View.GONE);	
			ImageLoader.getInstance().displayImage(mUserMe.getAvatar(), audioHolderMe.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
			audioHolderMe.userAvatarIv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					intentToUser(getItem(audioPositionMe).getFromUser());					
				}
			});
			audioHolderMe.userNicknameTv.setText(audioMessageMe.getFromUser().getNickname());
			// The bubble width grows with the clip duration, capped at 60: width =
			// chat_audio_default_width + spacing_xsmall × min(60, duration). A duration of 8 gives
			// the default width plus 8 spacings, while 90 is clamped to 60 spacings.
			LayoutParams params = audioHolderMe.audioBackgroundFl.getLayoutParams();
			int length = Math.min(60, audioMessageMe.getAudio().getDuration());	
			params.width = mContext.getResources().getDimensionPixelSize(R.dimen.chat_audio_default_width) + mContext.getResources().getDimensionPixelSize(R.dimen.spacing_xsmall) * length;
			audioHolderMe.audioBackgroundFl.setLayoutParams(params);
			audioHolderMe.audioBackgroundFl.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The URI is rebuilt at click time. A server URL gets OFFLINE_FILE_URL_PREFIX
					// in front, and a local path, when present, overrides it.
					String uri = null;
					if (getItem(audioPositionMe).getAudio() != null) {
						if (getItem(audioPositionMe).getAudio().getUrl() != null) {
							uri = IxsazaAPI.OFFLINE_FILE_URL_PREFIX + getItem(audioPositionMe).getAudio().getUrl();
						} 	
						if (getItem(audioPositionMe).getAudio().getPath() != null) {
							uri = getItem(audioPositionMe).getAudio().getPath();
						}
					}
					// Tapping the clip that is already playing stops it. Any other tap starts the
					// new clip, and playAudio releases the old player first.
					if (mCurrentPlayingAudioUri != null && mCurrentPlayingAudioUri.equals(uri)) {
						stopPlayAudio();
					} else {
						playAudio(uri);
					}			
				}
			});
			audioHolderMe.audioBackgroundFl.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if (mOnMessageInteractionListener != null) {
						mOnMessageInteractionListener.onLongClicked(getItem(audioPositionMe));
					}
					return true;
				}
			});
			// Same URI rule as the click handler, evaluated now for the download check and the
			// playing icon.
			String audioUriMe = null;
			if (getItem(audioPositionMe).getAudio() != null) {
				if (getItem(audioPositionMe).getAudio().getUrl() != null) {
					audioUriMe = IxsazaAPI.OFFLINE_FILE_URL_PREFIX + getItem(audioPositionMe).getAudio().getUrl();
				} 	
				if (getItem(audioPositionMe).getAudio().getPath() != null) {
					audioUriMe = getItem(audioPositionMe).getAudio().getPath();
				}
			}			
			// A clip that is only remote is downloaded into the app's files directory, under a
			// random unique name. On success the local path is stored on the message,
			// persisted through the DAO, and the list is refreshed. Later binds then
			// take the path branch and skip the download. Download errors are rethrown into the
			// catch and only printed.
			if (audioUriMe != null && audioUriMe.startsWith("http://")) {
				Ion.with(mContext).load(audioUriMe).write(new File(mContext.getFilesDir().getAbsolutePath() + "/" + UUID.randomUUID() + ".amr")).setCallback(new FutureCallback<File>() {

					@Override
					public void onCompleted(Exception e, File file) {
						try {
							if (e != null) {
								throw e;
							}
							LogUtil.log(Log.DEBUG, TAG, file.getAbsolutePath());
							if (file.exists()) {
								audioMessageMe.getAudio().setPath(file.getAbsolutePath());
								DaoFactory.getChatMessageDao(mContext).updateMessage(audioMessageMe);
								notifyDataSetChanged();
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}						
					}
				});
			}
			// The playing drawable is an AnimationDrawable, which has to be started explicitly
			// after setImageResource. Other rows get the static icon, which also stops the
			// animation on a recycled row that was showing it.
			if (mCurrentPlayingAudioUri != null && mCurrentPlayingAudioUri.equals(audioUriMe)) {
				audioHolderMe.audioIv.setImageResource(R.drawable.ic_audio_me_playing);
				AnimationDrawable frameAnimation = (AnimationDrawable) audioHolderMe.audioIv.getDrawable();
				frameAnimation.start();
            } else {
            	audioHolderMe.audioIv.setImageResource(R.drawable.ic_audio_me);
            }
			// The duration text is the raw duration value followed by a double quote mark.
			audioHolderMe.audioDurationTv.setText(audioMessageMe.getAudio().getDuration() + "\"");
			switch (audioMessageMe.getStatus()) {
            case -1:
            	audioHolderMe.sendingPb.setVisibility(View.GONE);
            	audioHolderMe.resendIv.setVisibility(View.VISIBLE);
                break;
            case 0:
            	audioHolderMe.sendingPb.setVisibility(View.VISIBLE);
            	audioHolderMe.resendIv.setVisibility(View.GONE);
                break;
            case 1:
            	audioHolderMe.sendingPb.setVisibility(View.GONE);
            	audioHolderMe.resendIv.setVisibility(View.GONE);
                break;
			}	
			audioHolderMe.resendIv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
	                if (mOnMessageInteractionListener != null) {
	                    mOnMessageInteractionListener.onResendClicked(getItem(audioPositionMe));
	                }				
				}
			});
			break;
		// Incoming voice rows bind like outgoing ones, with the same width formula, URI rule and
		// play toggle, but without send state or a resend icon.
		case TYPE_AUDIO_OTHER:
			AudioViewHolder audioHolderOther;
			if (convertView == null) {
				audioHolderOther = new AudioViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_chat_audio_other, parent, false);
				audioHolderOther.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_other_created_time_tv);
				audioHolderOther.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_audio_other_user_avatar_iv);
				audioHolderOther.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_other_user_nickname_tv);
				audioHolderOther.audioBackgroundFl = convertView.findViewById(R.id.list_item_chat_audio_other_background_fl);
				audioHolderOther.audioIv = (ImageView) convertView.findViewById(R.id.list_item_chat_audio_other_iv);
				audioHolderOther.audioDurationTv = (TextView) convertView.findViewById(R.id.list_item_chat_audio_other_duration_tv);
				convertView.setTag(audioHolderOther);
			} else {
				audioHolderOther = (AudioViewHolder) convertView.getTag();
			}
			final int audioPositionOther = position;
			ChatMessage audioMessageOther = getItem(position);
			audioHolderOther.createdTimeTv.setText(DateUtil.getReadableDateTime(audioMessageOther.getCreatedTime() * 1000L));
			audioHolderOther.createdTimeTv.setVisibility(isShowTime(position) ? View.VISIBLE : View.GONE);			
			ImageLoader.getInstance().displayImage(mUserOther.getAvatar(), audioHolderOther.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
			audioHolderOther.userAvatarIv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					intentToUser(getItem(audioPositionOther).getFromUser());					
				}
			});
			audioHolderOther.userNicknameTv.setText(audioMessageOther.getFromUser().getNickname());
			LayoutParams paramsOther = audioHolderOther.audioBackgroundFl.getLayoutParams();
			int lengthOther = Math.min(60, audioMessageOther.getAudio().getDuration());
			paramsOther.width = mContext.getResources().getDimensionPixelSize(R.dimen.chat_audio_default_width) + mContext.getResources().getDimensionPixelSize(R.dimen.spacing_xsmall) * lengthOther;
			audioHolderOther.audioBackgroundFl.setLayoutParams(paramsOther);
			audioHolderOther.audioBackgroundFl.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String uri = null;
					if (getItem(audioPositionOther).getAudio() != null) {
						if (getItem(audioPositionOther).getAudio().getUrl() != null) {
							uri = IxsazaAPI.OFFLINE_FILE_URL_PREFIX + getItem(audioPositionOther).getAudio().getUrl();
						} 	
						if (getItem(audioPositionOther).getAudio().getPath() != null) {
							uri = getItem(audioPositionOther).getAudio().getPath();
						}
					}				
					if (mCurrentPlayingAudioUri != null && mCurrentPlayingAudioUri.equals(uri)) {
						stopPlayAudio();
					} else {
						playAudio(uri);
					}
				}
			});
			audioHolderOther.audioBackgroundFl.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if (mOnMessageInteractionListener != null) {
						mOnMessageInteractionListener.onLongClicked(getItem(audioPositionOther));
					}
					return true;
				}
			});
			// Holds the same path-over-URL choice as the click handler; the local variable name
			// shadows nothing outside this case.
			String uri = null;
			if (getItem(audioPositionOther).getAudio() != null) {
				if (getItem(audioPositionOther).getAudio().getUrl() != null) {
					uri = IxsazaAPI.OFFLINE_FILE_URL_PREFIX + getItem(audioPositionOther).getAudio().getUrl();
				} 	
				if (getItem(audioPositionOther).getAudio().getPath() != null) {
					uri = getItem(audioPositionOther).getAudio().getPath();
				}
			}			
			if (uri != null && uri.startsWith("http://")) {
				Ion.with(mContext).load(uri).write(new File(mContext.getFilesDir().getAbsolutePath() + "/" + UUID.randomUUID() + ".amr")).setCallback(new FutureCallback<File>() {

					@Override
					public void onCompleted(Exception e, File file) {
						try {
							if (e != null) {
								throw e;
							}
							LogUtil.log(Log.DEBUG, TAG, file.getAbsolutePath());
							if (file.exists()) {
								audioMessageOther.getAudio().setPath(file.getAbsolutePath());
								DaoFactory.getChatMessageDao(mContext).updateMessage(audioMessageOther);
								notifyDataSetChanged();
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}	
						
					}
				});
			}	
			if (mCurrentPlayingAudioUri != null && mCurrentPlayingAudioUri.equals(uri)) {
				audioHolderOther.audioIv.setImageResource(R.drawable.ic_audio_other_playing);
				AnimationDrawable frameAnimation = (AnimationDrawable) audioHolderOther.audioIv.getDrawable();
				frameAnimation.start();
            } else {
            	audioHolderOther.audioIv.setImageResource(R.drawable.ic_audio_other);
            }
			audioHolderOther.audioDurationTv.setText(audioMessageOther.getAudio().getDuration() + "\"");			
			break;
		case TYPE_PHOTO_ME:
			PhotoViewHolder photoHolderMe;
			if (convertView == null) {
				photoHolderMe = new PhotoViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_chat_photo_me, parent, false);
				photoHolderMe.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_me_created_time_tv);
				photoHolderMe.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_photo_me_user_avatar_iv);
				photoHolderMe.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_me_user_nickname_tv);
				photoHolderMe.photoIv = (ChatImageView) convertView.findViewById(R.id.list_item_chat_photo_me_iv);
				photoHolderMe.photoProgressPb = (ProgressBar) convertView.findViewById(R.id.list_item_chat_photo_me_progress_pb);
				photoHolderMe.photoProgressTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_me_progress_tv);
				photoHolderMe.resendIv = (ImageView) convertView.findViewById(R.id.list_item_chat_photo_me_resend_iv);
				convertView.setTag(photoHolderMe);
			} else {
				photoHolderMe = (PhotoViewHolder) convertView.getTag();
			}
			final int photoPositionMe = position;
			ChatMessage photoMessageMe = getItem(position);
			photoHolderMe.createdTimeTv.setText(DateUtil.getReadableDateTime(photoMessageMe.getCreatedTime() * 1000L));
			photoHolderMe.createdTimeTv.setVisibility(isShowTime(position) ? View.VISIBLE : View.GONE);
			ImageLoader.getInstance().displayImage(mUserMe.getAvatar(), photoHolderMe.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
			photoHolderMe.userAvatarIv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					intentToUser(getItem(photoPositionMe).getFromUser());					
				}
			});
			photoHolderMe.userNicknameTv.setText(photoMessageMe.getFromUser().getNickname());
			// The photo view's height ratio is height / width, clamped at the extremes: below 0.5
			// it becomes 0.75, and above 2 it becomes 16/9. A 400×100 (width×height) photo gives
			// 0.25, which is replaced by 0.75. A 100×300 photo gives 3, which is replaced by about
			// 1.78. When either dimension is zero or negative the call is skipped, so the view
			// keeps its earlier ratio, which may come from a recycled row.
			if (photoMessageMe.getPhoto().getWidth() > 0 && photoMessageMe.getPhoto().getHeight() > 0) {
				float ratio = (float)photoMessageMe.getPhoto().getHeight() / (float)photoMessageMe.getPhoto().getWidth();
				if (ratio < 0.5f) {
					ratio = 0.75f;
				} else if (ratio > 2.0f) {
					ratio = 16f / 9f;
				}			
				photoHolderMe.photoIv.setHeightRatio(ratio);
			}
			photoHolderMe.photoIv.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					viewPhoto(getItem(photoPositionMe).getPhoto());					
				}
			});
			photoHolderMe.photoIv.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if (mOnMessageInteractionListener != null) {
						mOnMessageInteractionListener.onLongClicked(getItem(photoPositionMe));
					}
					return true;
				}
			});
			String photoUriMe = null;
			if (photoMessageMe.getPhoto() != null) {
				if (photoMessageMe.getPhoto().getUrl() != null) {
					photoUriMe = IxsazaAPI.OFFLINE_FILE_URL_PREFIX + photoMessageMe.getPhoto().getUrl();
				} 	
				if (photoMessageMe.getPhoto().getOriginalPath() != null) {
					photoUriMe = "file://" + photoMessageMe.getPhoto().getOriginalPath();
				}
				if (photoMessageMe.getPhoto().getThumbPath() != null) {
					photoUriMe = "file://" + photoMessageMe.getPhoto().getThumbPath();
				}
			}			
			// With no source at all the view shows a fixed drawable, so a recycled row never keeps
			// the previous message's image.
			if (photoUriMe != null) {
				ImageLoader.getInstance().displayImage(photoUriMe, photoHolderMe.photoIv, mPhotoMeOptions, mAnimateFirstListener);
			} else {
				photoHolderMe.photoIv.setImageResource(R.drawable.default_avatar_medium);
			}
			// Same send-state mapping as text rows, except that 0 shows the photo's progress bar.
			switch (photoMessageMe.getStatus()) {
            case -1:
            	photoHolderMe.photoProgressPb.setVisibility(View.GONE);
            	photoHolderMe.resendIv.setVisibility(View.VISIBLE);
                break;
            case 0:
            	photoHolderMe.photoProgressPb.setVisibility(View.VISIBLE);
            	photoHolderMe.resendIv.setVisibility(View.GONE);
                break;
            case 1:
            	photoHolderMe.photoProgressPb.setVisibility(View.GONE);
            	photoHolderMe.resendIv.setVisibility(View.GONE);
                break;			
			}	
			photoHolderMe.resendIv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
	                if (mOnMessageInteractionListener != null) {
	                    mOnMessageInteractionListener.onResendClicked(getItem(photoPositionMe));
	                }				
				}
			});
			break;
		// Same sizing and source rules as outgoing photos, but with the incoming placeholder
		// options and no send state or resend icon.
		case TYPE_PHOTO_OTHER:
			PhotoViewHolder photoHolderOther;
			if (convertView == null) {
				photoHolderOther = new PhotoViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.list_item_chat_photo_other, parent, false);
				photoHolderOther.createdTimeTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_other_created_time_tv);
				photoHolderOther.userAvatarIv = (ImageView) convertView.findViewById(R.id.list_item_chat_photo_other_user_avatar_iv);
				photoHolderOther.userNicknameTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_other_user_nickname_tv);
				photoHolderOther.photoIv = (ChatImageView) convertView.findViewById(R.id.list_item_chat_photo_other_iv);
				photoHolderOther.photoProgressPb = (ProgressBar) convertView.findViewById(R.id.list_item_chat_photo_other_progress_pb);
				photoHolderOther.photoProgressTv = (TextView) convertView.findViewById(R.id.list_item_chat_photo_other_progress_tv);
				convertView.setTag(photoHolderOther);
			} else {
				photoHolderOther = (PhotoViewHolder) convertView.getTag();
			}
			final int photoPositionOther = position;
			ChatMessage photoMessageOther = getItem(position);
			photoHolderOther.createdTimeTv.setText(DateUtil.getReadableDateTime(photoMessageOther.getCreatedTime() * 1000L));
			photoHolderOther.createdTimeTv.setVisibility(isShowTime(position) ? View.VISIBLE : View.GONE);
			ImageLoader.getInstance().displayImage(mUserOther.getAvatar(), photoHolderOther.userAvatarIv, mAvatarOptions, mAnimateFirstListener);
			photoHolderOther.userAvatarIv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					intentToUser(getItem(photoPositionOther).getFromUser());					
				}
			});
			photoHolderOther.userNicknameTv.setText(photoMessageOther.getFromUser().getNickname());
			if (photoMessageOther.getPhoto().getWidth() > 0 && photoMessageOther.getPhoto().getHeight() > 0) {
				float ratio = (float)photoMessageOther.getPhoto().getHeight() / (float)photoMessageOther.getPhoto().getWidth();
				if (ratio < 0.5f) {
					ratio = 0.75f;
				} else if (ratio > 2.0f) {
					ratio = 16f / 9f;
				}			
				photoHolderOther.photoIv.setHeightRatio(ratio);
			}
			photoHolderOther.photoIv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					viewPhoto(getItem(photoPositionOther).getPhoto());					
				}
			});
			photoHolderOther.photoIv.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					if (mOnMessageInteractionListener != null) {
						mOnMessageInteractionListener.onLongClicked(getItem(photoPositionOther));
					}
					return true;
				}
			});
			String photoUriOther = null;
			if (photoMessageOther.getPhoto() != null) {
				if (photoMessageOther.getPhoto().getUrl() != null) {
					photoUriOther = IxsazaAPI.OFFLINE_FILE_URL_PREFIX + photoMessageOther.getPhoto().getUrl();
				} 	
				if (photoMessageOther.getPhoto().getOriginalPath() != null) {
					photoUriOther = "file://" + photoMessageOther.getPhoto().getOriginalPath();
				}
				if (photoMessageOther.getPhoto().getThumbPath() != null) {
					photoUriOther = "file://" + photoMessageOther.getPhoto().getThumbPath();
				}
			}
			LogUtil.log(Log.DEBUG, "=============", photoUriOther);
			if (photoUriOther != null) {
				ImageLoader.getInstance().displayImage(photoUriOther, photoHolderOther.photoIv, mPhotoOtherOptions, mAnimateFirstListener);
			} else {
				photoHolderOther.photoIv.setImageResource(R.drawable.default_avatar_medium);
			}			
			break;		
		}
		return convertView;
	}
	
	/**
	 * The time header shows for the first row, for every position divisible by 6, and whenever
	 * more than 120 seconds separate this message from the one above. For example, position 7
	 * created 90 seconds after position 6 hides its time. Position 6 shows its time whatever the
	 * gap, and a 150-second gap shows the time at any position. A negative gap counts as close.
	 */
	private boolean isShowTime(int position) {
		boolean isShowTime = true;
		if (position != 0) {
			ChatMessage message = getItem(position);
			ChatMessage aboveMsg = getItem(position - 1);
			// created times are in seconds
			if (message.getCreatedTime() - aboveMsg.getCreatedTime() <= 60 * 2 && position % 6 != 0) {
				isShowTime = false;
			}
		}	
		return isShowTime;
	}
	
	private void intentToUser(User user) {
	}
	
	/**
	 * Replaces the sender and recipient of every message whose user id matches, then refreshes.
	 * Avatars are drawn from mUserMe and mUserOther rather than from messages, so the visible
	 * change in rows is the sender nickname.
	 */
	public void updateUserInfo(User user) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getToUser().getId() == user.getId()) {
				getItem(i).setToUser(user);
			}
			if (getItem(i).getFromUser().getId() == user.getId()) {
				getItem(i).setFromUser(user);
			}
		}
		notifyDataSetChanged();
	}
		
	/**
	 * Releases any existing player first, catching errors from a player in a bad state. It then
	 * requests transient focus on the music stream and builds a new player that prepares
	 * asynchronously. Playback starts only in onPrepared, which is also where
	 * mCurrentPlayingAudioUri is set, so no row shows as playing until then.
	 */
	private void playAudio(final String uri) {
		LogUtil.log(Log.DEBUG, TAG, "play:" + uri);
		if (mMediaPlayer != null) {
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mMediaPlayer = null;
			}			
		}
		final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Focus is requested with a null listener, and the completion handler abandons it with
		// null to match.
		am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		mMediaPlayer = new MediaPlayer();
		this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Setting the URI and then refreshing makes the matching row switch to the
				// animated icon on its next bind.
				mCurrentPlayingAudioUri = uri;
				mMediaPlayer.start();
				notifyDataSetChanged();
			}
		});
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				am.abandonAudioFocus(null);
				mCurrentPlayingAudioUri = null;
				notifyDataSetChanged();
			}
		});
		mMediaPlayer.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mContext != null) {
					if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
						Toast.makeText(mContext, "播放失败，未知错误", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "播放失败，播放器出错", Toast.LENGTH_SHORT).show();
					}
				}
				return false;
			}
		});
		// An IOException from setDataSource is reported with a toast and logged; prepareAsync
		// errors are caught separately below.
		try {
			mMediaPlayer.setDataSource(uri);
		} catch (IOException e) {
			e.printStackTrace();
			if (mContext != null) {
				Toast.makeText(mContext, "播放失败，语音文件出错", Toast.LENGTH_SHORT).show();
			}
		}
		try {
			mMediaPlayer.prepareAsync();	
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(mContext, "播放失败，语音文件出错", Toast.LENGTH_SHORT).show();
		}
		
	}
		
	/**
	 * Releases the player through clearPlay, then always clears the playing URI and refreshes.
	 * This covers the case where clearPlay leaves the URI set because the player had not started
	 * playing.
	 */
	private void stopPlayAudio() {
		LogUtil.log(Log.DEBUG, TAG, "stop:" + mCurrentPlayingAudioUri);
		clearPlay();
		mCurrentPlayingAudioUri = null;
		notifyDataSetChanged();
	}
	
	/**
	 * Public, so the host can release the player. It stops the player if it is playing and
	 * releases it, and the field is set to null even when release throws. The playing URI is
	 * cleared here only if the player was playing, and the list refreshes only when a player
	 * existed.
	 */
	public void clearPlay() {
		if (mMediaPlayer != null) {
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					mCurrentPlayingAudioUri = null;
				}
				mMediaPlayer.release();							
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mMediaPlayer = null;
			} 
			notifyDataSetChanged();
		}		
	}
	
	/**
	 * Gathers the photos of all messages in list order, finds the tapped photo's index with
	 * indexOf, and opens PhotoViewActivity with the list, that index and a fixed type of 1. With
	 * photos at rows 2, 5 and 9, tapping the photo in row 5 passes pos 1. Photo must be Parcelable
	 * for the array-list extra.
	 */
	private void viewPhoto(Photo photo) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		for (int i = 0; i < getCount(); i++) {
			ChatMessage message = getItem(i);
			if (message.getPhoto() != null) {
				Log.v("view", "photoPath:" + message.getPhoto().getThumbPath());
				photos.add(message.getPhoto());
			}
		}
		int pos = photos.indexOf(photo);
		Intent intent = new Intent(mContext, PhotoViewActivity.class);
		intent.putParcelableArrayListExtra("photos", photos);
		intent.putExtra("type", 1);
		intent.putExtra("pos", pos);
		mContext.startActivity(intent);
	}
	
	/**
	 * Cached child views of a text row. The progress bar and resend icon are looked up only for
	 * the outgoing layout.
	 */
	private static class TextViewHolder {
	    TextView createdTimeTv;
	    ImageView userAvatarIv;
	    TextView userNicknameTv;
	    EmojiconTextView textTv;
	    ProgressBar sendingPb;
	    ImageView resendIv;
	}
	
	/**
	 * audioBackgroundFl is the tappable bubble whose width getView sets from the clip duration.
	 * The send-state views are looked up only for the outgoing layout.
	 */
	private static class AudioViewHolder {
		TextView createdTimeTv;
		ImageView userAvatarIv;
	    TextView userNicknameTv;
	    View audioBackgroundFl;
	    ImageView audioIv;
	    TextView audioDurationTv;
	    ProgressBar sendingPb;
	    ImageView resendIv;
	}
	
	/**
	 * Cached child views of a photo row. photoIv is a ChatImageView, so getView can set its height
	 * ratio, and resendIv is looked up only for the outgoing layout.
	 */
	private static class PhotoViewHolder {
		TextView createdTimeTv;
		ImageView userAvatarIv;
	    TextView userNicknameTv;	
	    ChatImageView photoIv;
	    ProgressBar photoProgressPb;
	    TextView photoProgressTv;
	    ImageView resendIv;
	}
	
	/**
	 * Fades each image URI in only on its first completed load in the process. It also
	 * center-crops bitmaps whose aspect falls outside the range getView allows for the photo view.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so it is shared by every instance and filled from the loader's
		 * callbacks. It only grows, by one entry per distinct URI shown.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				// Applies the same ratio clamp as getView, but as a center crop. A 1000×200 bitmap
				// has ratio 0.2, so targetWidth = 200 / 0.75 = 266 and it is cropped to 266×200. A
				// 200×1000 bitmap has ratio 5, so targetHeight = 200 × 16/9 = 355 and it is
				// cropped to 200×355. Bitmaps inside the range are left as loaded.
				try {
					float ratio = (float)loadedImage.getHeight() / (float)loadedImage.getWidth();
					if (ratio < 0.5f) {
						ratio = 0.75f;
						int targetWidth = (int) (loadedImage.getHeight() / ratio);
						imageView.setImageBitmap(ImageUtil.scaleCenterCrop(loadedImage, targetWidth, loadedImage.getHeight()));
					} else if (ratio > 2.0f) {
						ratio = 16f / 9f;
						int targetHeight = (int) (loadedImage.getWidth() * ratio);
						imageView.setImageBitmap(ImageUtil.scaleCenterCrop(loadedImage, loadedImage.getWidth(), targetHeight));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
		}
	}
	
	 /**
	  * Implemented by the host. Both callbacks receive the message at the row's position at click
	  * time. Long clicks on the text, the voice bubble or the photo go to onLongClicked, and the
	  * resend icons of outgoing rows go to onResendClicked.
	  */
	 public static interface OnMessageInteractionListener {
	        void onLongClicked(ChatMessage message);

	        void onResendClicked(ChatMessage message);
	    }
	
}
