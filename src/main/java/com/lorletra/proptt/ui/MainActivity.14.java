package com.lorletra.proptt.ui;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import app.model2.FileNode;
import app.model2.PttPreferences;
import app.model2.UserProfile;
import app.data.NoticeDatabase;
import app.model.ProPttChannel;
import app.model.VideoChannelController;

import java.util.Deque;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Main screen. It reacts to results from child screens and to SDK callbacks, and keeps the
 * drawers, badges, video views and bottom-bar buttons in step with the foreground channel.
 */
public class MainActivity extends RootActivity
		implements ProPttChannel.ChannelUpdateListener {
	/**
	 * User level compared against the session's user level. An equal level unlocks multi
	 * push/toggle and the video share badge regardless of channel ownership.
	 */
	static public int DEFAULT_LEVEL = 80;

	private ImageButton speakerButton;
	private ImageButton coverLockButton;
	public View contentView;
	private View channelBarLayout;
	private ImageButton multiPushButton;
	private View videoContainer;
	private ImageButton multiToggleButton;
	private Button cancelButton;
	private LeftDrawerView leftDrawer;
	private RightDrawerView rightDrawer;
	private VideoView videoContainer2;
	private VideoView videoView;
	private SurfaceView remoteSurface;
	private ImageView avatarIcon;
	private ImageView videoRecordIcon;
	private ImageView channelIcon;
	public View bottomBar;
	private ImageButton menuButton;
	private ImageButton lockButton;
	private ImageButton cameraButton;
	private ImageButton talkButton;
	private float touchY;
	private ImageButton voxButton;
	private NoticeDatabase badgeState;
	private Deque pendingQueue;
	public boolean inviteLaunched;
	private ServiceConnection floatServiceConnection;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		DLog.log(logTag, "onActivityResult requestCode : " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				// Read once before the switch. Cases 1013 and 1014 both use this snapshot of the
				// foreground channel.
				final ProPttChannel channel = RootActivity.prefs.getForegroundChannel();
				switch (requestCode) {
					case 1000:
						showRightDrawer();
						rightDrawer.selectRightSegment();
						break;
					case 1001:
						leftDrawer.refreshBuddyList();
						break;
					case 1002:
						leftDrawer.refreshBuddyList();
						break;
					case 1003:
						leftDrawer.updateProfileHeader();
						break;
					case 1004:
						// Reads an extra from data without a null check, so this case depends on
						// the child screen always returning an Intent.
						boolean newRequesting = data.getBooleanExtra("NewRequesting", false);
						leftDrawer.setNewBadgeVisible(newRequesting);
						break;
					case 1010:
						updatePttBadge();
						break;
					case 1011:
						updateChatBadge();
						break;
					case 1012:
						rightDrawer.refreshChannelList();
						break;
					case 1013:
						// VOX and cancel stay enabled only when VOX is not off and the channel in
						// the current slot is connected. They show as selected only when that
						// channel also has VOX enabled. Every other path resets both to disabled
						// and unselected.
						if (RootActivity.userInfo.getVoxType() != PttPreferences.VoxType.VOX_OFF) {
							ProPttChannel channel2 = RootActivity.prefs.getChannelAt(RootActivity.currentMode);
							if (channel2 != null) {
								if (channel2.isConnected()) {
									voxButton.setEnabled(true);
									cancelButton.setEnabled(true);
									cancelButton.setTextColor(getResources().getColor(R.color.main_bottom_pressed));
									if (channel2.isVoxEnabled()) {
										voxButton.setSelected(true);
										cancelButton.setSelected(true);
										cancelButton.setTextColor(getResources().getColor(R.color.skyblue_color));
									}
								} else {
									voxButton.setEnabled(false);
									voxButton.setSelected(false);
									cancelButton.setEnabled(false);
									cancelButton.setSelected(false);
									cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
								}
							} else {
								voxButton.setEnabled(false);
								voxButton.setSelected(false);
								cancelButton.setEnabled(false);
								cancelButton.setSelected(false);
								cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
							}
						} else {
							voxButton.setEnabled(false);
							voxButton.setSelected(false);
							cancelButton.setEnabled(false);
							cancelButton.setSelected(false);
							cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
						}

						// Server address and account go through sqlEscapeString, which adds the
						// surrounding quotes, so the %s placeholders carry no quotes of their own.
						// KEY_READ is formatted with Locale.ENGLISH so the digit is always ASCII,
						// for example '0'.
						String query = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s = %s AND %s = %s AND %s = '%d'",
								"notices",
								"KEY_SERVER_ADDRESS", DatabaseUtils.sqlEscapeString(String.valueOf(RootActivity.prefs.getServerUrl())),
								"KEY_ACCOUNT", DatabaseUtils.sqlEscapeString(String.valueOf(RootActivity.prefs.getSessionRepository().getAccount())),
								"KEY_READ", 0);
						Cursor cursor = badgeState.rawQuery(query);

						rightDrawer.refreshChannelList();
						rightDrawer.updateNewBadge();

						// The cursor is only closed here, never read. Closing it before the next
						// steps keeps it from staying open while the drawers refresh.
						if (!cursor.isClosed()) {
							cursor.close();
						}

						if (data != null) {
							if (data.getBooleanExtra("AllPTTDeleted", false)) {
								// Hides the PTT count badge straight away when the child screen
								// reports every PTT was deleted. updatePttBadge runs after this.
								TextView pttCountBadge = findViewById(R.id.ptt_count_badge);
								pttCountBadge.setVisibility(View.INVISIBLE);
							}
						}

						updatePttBadge();
						leftDrawer.updateProfileHeader();

						// Multi push/toggle are available to the channel owner or an admin-level user
						if (channel != null
								&& (RootActivity.prefs.getSessionRepository().getAccount().equals(channel.getOwnerId()) || RootActivity.prefs.getSessionRepository().getUserLevel() == DEFAULT_LEVEL)
								&& !channel.getChannelType().equals("1") && RootActivity.prefs.isMultiPushAllowed()) {
							multiPushButton.setEnabled(true);
							multiToggleButton.setEnabled(true);

							if (RootActivity.userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP) {
								multiPushButton.setImageResource(R.drawable.multi_push_un);
								multiToggleButton.setImageResource(R.drawable.multi_toggle_un);
								// The tag mirrors the drawable that was set, so other code can
								// read the current button state from getTag. Each branch must keep
								// the tag and the image in step.
								multiPushButton.setTag(R.drawable.multi_push_un);
								multiToggleButton.setTag(R.drawable.multi_toggle_un);
							} else {
								multiPushButton.setImageResource(R.drawable.multi_push_d);
								multiToggleButton.setImageResource(R.drawable.multi_toggle_d);
								multiPushButton.setTag(R.drawable.multi_push_d);
								multiToggleButton.setTag(R.drawable.multi_toggle_d);
							}
						} else {
							multiPushButton.setEnabled(false);
							multiToggleButton.setEnabled(false);
							multiPushButton.setTag(R.drawable.multi_push_disable);
							multiToggleButton.setTag(R.drawable.multi_toggle_disable);
							multiPushButton.setImageResource(R.drawable.multi_push_disable);
							multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
						}

						if (channel != null) {
							// Cover lock is only touched when the user is not in the channel's
							// busy-user map. A null map counts as not busy.
							if(channel.getBusyUsers() == null || channel.getBusyUsers() != null && !channel.getBusyUsers().containsKey(RootActivity.prefs.getSessionRepository().getAccount())) {
								// For type "1" channels, a null screen-PTT permission or a
								// permission of "1" allows it. Other channel types always pass
								// this check.
								if(!channel.getChannelType().equals("1") || RootActivity.pttManager.getScreenPttPermission() == null || channel.getChannelType().equals("1") && RootActivity.pttManager.getScreenPttPermission() != null && RootActivity.pttManager.getScreenPttPermission().equals("1")) {
									if (RootActivity.userInfo.isDisableScreenPtt()) {
										coverLockButton.setEnabled(false);
										coverLockButton.setImageResource(R.drawable.cover_lock_disable);
									} else {
										coverLockButton.setEnabled(true);
										coverLockButton.setImageResource(R.drawable.cover_lock_un);
									}
								}
							}
						}
						break;
					case 1014:
						// Registers this activity as the SDK listener again on return from this
						// screen.
						RootActivity.sdkClient.registerListener(this);
						updateChatBadge();

						if (data != null) {
							if (data.getBooleanExtra("Minimize", false)) {
								if (channel != null) {
									SparseArray<VideoChannelController> sparseF = RootActivity.prefs.getVideoControllers();
									final VideoChannelController controller = sparseF.get(channel.getChannelId());
									if (controller != null) {
										if (controller.isForeground() && controller.isRecording()) {
											// Adds videoView back only when the container is not
											// already visible. This way the same view is not added
											// a second time.
											if (videoContainer2.getVisibility() != View.VISIBLE) {
												videoContainer2.setVisibility(View.VISIBLE);
												videoContainer2.removeAllViews();
												videoContainer2.addView(videoView);
											}
											// Rebinds playback to videoView on every return, even
											// when the container was already showing it.
											controller.setPlayView(videoView);

											videoContainer.setVisibility(View.VISIBLE);
											contentView.setVisibility(View.GONE);
											// Uses the system configuration, not the activity's,
											// to decide whether the channel bar is hidden in
											// portrait.
											if (Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
												channelBarLayout.setVisibility(View.GONE);
											}

											if (controller.isRecording()) {
												avatarIcon.setImageResource(R.drawable.video_ver_stop_n);
											}
											if (controller.isStreaming()) {
												videoRecordIcon.setImageResource(R.drawable.video_ver_rec_stop_n);
											} else {
												videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
											}
										}
									}
								}
							} else if (data.getBooleanExtra("StopVideo", false)) {
								// Camera is allowed when no camera permission is set or the
								// permission equals "1".
								if (RootActivity.pttManager.getCameraPermission() == null || RootActivity.pttManager.getCameraPermission() != null && RootActivity.pttManager.getCameraPermission().equals("1"))
									cameraButton.setEnabled(true);

								videoContainer.setVisibility(View.GONE);
								if (videoContainer2.getVisibility() != View.GONE) {
									videoContainer2.setVisibility(View.GONE);
								}

								contentView.setVisibility(View.VISIBLE);
								channelBarLayout.setVisibility(View.VISIBLE);
							} else if (data.getBooleanExtra("Unshare", false)) {

							}
							if (data.getBooleanExtra("StopRecord", false)) {
								String title = null;
								String str = null;
								String stopMessage = null;
								// A missing extra gives -1, so an absent RecordResult is shown as
								// the save-failed message.
								int recordResult = data.getIntExtra("RecordResult", -1);
								if (recordResult < 0) {
									title = getString(R.string.CannotSaveRecordVideoForTime);
									stopMessage = getString(R.string.OK);
								} else {
									title = getString(R.string.VideoRecordingCompleted1) + "\n" + getString(R.string.VideoRecordingCompleted2);
									stopMessage = getString(R.string.OK);
								}

								showOkDialogWithContent(title, str, stopMessage, null);
							}
							if (cameraButton.isSelected()) {
								// The restarting flag is set before the simulated click so the
								// camera button's click handler can see it.
								RootActivity.prefs.setRestartingCamera(true);
								cameraButton.callOnClick();
							}
							if (RootActivity.networkManager.isSpeakerOn()) {
								speakerButton.setImageResource(R.drawable.selector_cover_speaker);
							} else {
								speakerButton.setImageResource(R.drawable.selector_cover_headset);
							}
							ProPttChannel foreground = RootActivity.prefs.getForegroundChannel();
							if (foreground != null) {
								// Listeners are attached to the channel that is in the foreground
								// now. This can differ from the snapshot taken at the top of the
								// method.
								foreground.setStateListener(this);
								foreground.setLockListener(this);
								foreground.setUpdateListener(this);
							}
						}
						break;
				}
			} else {
				// When request 1002 ends without RESULT_OK, the PTT service restarts unless a
				// Bluetooth headset is on.
				if (requestCode == 1002) {
					if (RootActivity.networkManager.isBluetoothHeadsetOn() == false) {
						startPttService();
					}
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onAwakeChannelUser(final int channelId, final String userId) {
		super.onAwakeChannelUser(channelId, userId);
		// Runs on the UI thread because it may open a dialog. A join dialog is shown only for
		// non-"1" channels while the user is silenced. If the contact is unknown, the account
		// stays empty.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ProPttChannel channel = null;
					channel = RootActivity.prefs.getChannelMap().get(channelId);
					if (channel != null) {
						if (!channel.getChannelType().equals("1")) {
							String account = "";
							UserProfile buddy = RootActivity.prefs.getContactMap().get(userId);
							if (buddy != null) {
								account = buddy.getUserId();
							}
							if (RootActivity.userInfo.isSilenced()) {
								String channelName = channel.getDisplayName();
								showJoinDialog(account, channelName, channelId);
							}
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		try {
			DLog.log(logTag, "onBackPressed");
			if (isLeftDrawerOpen() == true) {
				closeLeftDrawer();
			} else if (isRightDrawerOpen() == true) {
				closeRightDrawer();
			} else {
				// Before going to the background, every recording controller stops its stream.
				// Type 1 controllers first unshare their video through the foreground channel.
				SparseArray<VideoChannelController> sparseF = RootActivity.prefs.getVideoControllers();
				for (int i = 0; i < sparseF.size(); ++i) {
					VideoChannelController controller = sparseF.valueAt(i);
					if (controller.isRecording() == true) {
						if (controller.getChannelType() == 1) {
							ProPttChannel channel = RootActivity.prefs.getForegroundChannel();
							if (channel != null) {
								channel.unshareVideo(controller.getChannelId());
							}
						}
						controller.stopStream();
					}
				}
				moveTaskToBack(true);
				// With floating PTT on, the float service is bound and the foreground channel
				// reports its state here.
				if (RootActivity.userInfo.isFloatingPtt() == true) {
					bindFloatService();
					ProPttChannel channel = RootActivity.prefs.getForegroundChannel();
					if (channel != null) {
						channel.setStateListener(this);
					}
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Last status that was handled. It starts at 0, so an initial status of 0 gives no UI update.
	 */
	int bluetoothStatus;
	@Override
	public void onBluetoothStatusChanged(int status) {
		super.onBluetoothStatusChanged(status);
		DLog.log(logTag, "onBluetoothStatusChanged bluetoothStatus : " + status);
		// Only a change in status triggers work. The update runs on a new thread, and the field is
		// set after that thread starts.
		if(bluetoothStatus!=status)
		{
			Thread rt=new Thread(new UiUpdateTask(this,status));
			rt.start();
			bluetoothStatus=status;
		}
	}

	@Override
	public void onBuddies(String buddies) {
		super.onBuddies(buddies);
		// Refreshes the buddy list only for a null payload and a non-zero server category.
		if (buddies == null && RootActivity.prefs.getServerCategory() != 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (leftDrawer != null) {
							leftDrawer.refreshBuddyList();
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onBuddyPhotoReceived(final String userId, final int width, final int height, final byte[] photo) {
		super.onBuddyPhotoReceived(userId, width, height, photo);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DLog.log(logTag, "onBuddyPhotoReceived : " + userId);
				try {
					if (leftDrawer != null) {
						// The user's own photo updates the profile header. Any other user's photo
						// updates that buddy's entry.
						if(RootActivity.prefs.getSessionRepository().getAccount().equals(userId)) {
							leftDrawer.updateProfileHeader();
						} else {
							leftDrawer.onProfileUpdated(userId);
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}

	@Override
	public void onBuddyRequested(final int connectionId, final String buddyId, final String message) {
		super.onBuddyRequested(connectionId, buddyId, message);
		DLog.log(logTag, "onBuddyRequested");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A request coming from the user's own account does not light the new badge.
					if (buddyId.equals(RootActivity.prefs.getSessionRepository().getAccount()) == false) {
						if (leftDrawer != null) {
							leftDrawer.setNewBadgeVisible(true);
						}
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}

	@Override
	public void onChannelCreated(final int channelId) {
		super.onChannelCreated(channelId);
		try {
			final ProPttChannel channel = RootActivity.prefs.getChannelMap().get(channelId);
			DLog.log(logTag, "onChannelCreated channel : " + channel);
			// Type "F" channels only refresh the list, with no slot assignment or invite screen.
			if (channel.getChannelType().equals("F")) {
				rightDrawer.refreshChannelList();
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (channel.getChannelType().equals("1")) {
								closeLeftDrawer();
								switchScreenMode(channel.getSlotType());
							} else {
								// In mode 3, the new channel takes the first empty slot out of 0,
								// 1 and 2. When all three are taken, it replaces slot 0. Each
								// channel is locked before it is stored and joined.
								if (RootActivity.currentMode == 3) {
									if(RootActivity.prefs.getChannelAt(0) == null) {
										channel.setLocked(true);
										RootActivity.prefs.setChannelAtSlot(0, channel);
										channel.joinChannel();
										switchScreenMode(0);
									} else if(RootActivity.prefs.getChannelAt(1) == null) {
										channel.setLocked(true);
										RootActivity.prefs.setChannelAtSlot(1, channel);
										channel.joinChannel();
										switchScreenMode(1);
									} else if(RootActivity.prefs.getChannelAt(2) == null) {
										channel.setLocked(true);
										RootActivity.prefs.setChannelAtSlot(2, channel);
										channel.joinChannel();
										switchScreenMode(2);
									} else {
										channel.setLocked(true);
										RootActivity.prefs.setChannelAtSlot(0, channel);
										channel.joinChannel();
										switchScreenMode(0);
									}
								} else {
									channel.setLocked(true);
									// In other modes the channel replaces the one in the current
									// slot without switching the screen mode.
									RootActivity.prefs.setChannelAtSlot(currentMode, channel);
									channel.joinChannel();
								}
								rightDrawer.refreshChannelList();
								Intent intent = new Intent(MainActivity.this, InviteActivity.class);
								intent.putExtra("ChannelID", channelId);
								intent.putExtra("From", "ChannelCreate");
								// Set before the invite screen starts, so the flag is already true
								// when this activity pauses.
								inviteLaunched = true;
								startActivity(intent);
							}
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				});
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onChannelDeleted(int channelId) {
		super.onChannelDeleted(channelId);
		try {
			if (RootActivity.prefs.getForegroundChannel() != null) {
				// The cached picture is keyed by the decimal channel id, for example "42". It is
				// only removed while some channel is in the foreground.
				String channelIdStr = Integer.toString(channelId);
				RootActivity.prefs.removeCachedPicture(channelIdStr);
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						rightDrawer.refreshChannelList();
						switchScreenMode(currentMode);
						updatePttBadge();
						updateChatBadge();

						RootActivity.userInfo.getSavedSlotList().size();

						FileNode fd = RootActivity.prefs.getActiveFileNode();
						if(fd != null) {
							ProPttChannel ch = fd.meta;
							if(ch != null) {
								if (ch.getCurrentUser() == null)
									lockButton.setVisibility(View.INVISIBLE);
							}
						}

						// The controller set depends on share mode, and an empty set hides the new
						// badge.
						SparseArray<VideoChannelController> sp = (RootActivity.prefs.isVideoShareMode() ? RootActivity.prefs.getSharedVideoControllers() : RootActivity.prefs.getVideoControllers());

						if (sp.size() == 0) {
							findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);
						}
						else {
							// The badge shows when share permission is null, the user has the
							// admin level, or the permission is neither "0" nor "3".
							if (RootActivity.pttManager.getVideoSharePermission() == null || RootActivity.prefs.getSessionRepository().getUserLevel() == DEFAULT_LEVEL || (RootActivity.pttManager.getVideoSharePermission() != null && !RootActivity.pttManager.getVideoSharePermission().equals("0") && !RootActivity.pttManager.getVideoSharePermission().equals("3")))
								findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
						}

						if (mediaController != null) {
							mediaController.notifyDataSetChanged();
							ProPttChannel channel = RootActivity.prefs.getForegroundChannel();
							if (channel != null) {
								if (RootActivity.prefs.isVideoShareMode()) {
									if (!channel.isConnected()) {
										actionButton.setEnabled(false);
									} else if (channel.isConnected()) {
										if (RootActivity.pttManager.getVideoSharePermission() != null && (RootActivity.pttManager.getVideoSharePermission() == null || RootActivity.pttManager.getVideoSharePermission().equals("0") || RootActivity.pttManager.getVideoSharePermission().equals("2"))) {
											actionButton.setEnabled(false);
										} else {
											actionButton.setEnabled(true);
										}
									}
								} else {
									// Outside share mode, the action button stays disabled while
									// this channel already has a video controller.
									VideoChannelController controller = sp.get(channel.getChannelId());
									if (!channel.isConnected() || controller != null) {
										actionButton.setEnabled(false);
									} else if (channel.isConnected()) {
										if (RootActivity.pttManager.getVideoSharePermission() != null && (RootActivity.pttManager.getVideoSharePermission() == null || RootActivity.pttManager.getVideoSharePermission().equals("0") || RootActivity.pttManager.getVideoSharePermission().equals("2"))) {
											actionButton.setEnabled(false);
										} else {
											actionButton.setEnabled(true);
										}
									}
								}
							}
						}
						if (remoteSurface.getVisibility() == View.VISIBLE) {
							remoteSurface.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onChannelUpdated(final String json) {
		super.onChannelUpdated(json);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject channelInfo = new JSONObject(json);
					// getInt throws when ChannelID is missing. The exception is caught below, and
					// then neither the list nor the channel info is refreshed.
					int channelId = channelInfo.getInt("ChannelID");
					ProPttChannel channel = null;
					channel = RootActivity.prefs.getChannelMap().get(channelId);

					rightDrawer.refreshChannelList();
					showForegroundChannelInfo(RootActivity.prefs.getForegroundChannel());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
