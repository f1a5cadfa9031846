package com.lorletra.proptt.ui;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import com.lorletra.proptt.R;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;
import app.model.ProPttChannel;
import app.model.VideoChannelController;
import app.model2.FileNode;
import app.model2.PttPreferences;
import app.util2.ActivityTracker;

public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {
	/**
	 * Account level treated like the presenter when deciding whether push and toggle buttons are
	 * usable; it is public and not final, so changing it changes that check everywhere.
	 */
	public static int DEFAULT_LEVEL = 80;
	private TextView channelCLabel;
	private TextView channelOneLabel;
	private ImageButton coverLockButton;
	private TextView cameraLabel;
	private ImageButton multiLockButton;
	private ImageButton multiPushButton;
	private View coverUi;
	private ImageButton multiToggleButton;
	private ImageView channelImageView;
	private VideoView localVideoView;
	private ImageView networkIcon;
	private SurfaceView remoteSurface;
	private ImageView channelWindow;
	private DrawerLayout drawerLayout;
	private ImageView loadingIcon;
	private ImageView activeIndicator;
	private ImageView callIcon;
	private String currentChannelId;
	ImageView locationPinImage;
	private LinearLayout mainUi;
	private SensorManager sensorManager;
	private FrameLayout container;
	private ImageButton lockButton;
	private Sensor proximitySensor;
	private SensorEventListener sensorListener;
	private ProPttChannel activeChannel;
	private ImageButton cameraLockButton;
	private float scrollOffset;
	private TextView batteryLabel;
	private TextView coverInfoText3;
	private TextView coverInfoText4;
	private double chartMaxX;
	Runnable refreshTask;
	PollThread callbackHandler;

	// Updates the lock buttons, locker labels and video views from the channel's lock and master lock states.
	private void showLockerInfo(ProPttChannel currentChannel, int test) {
		DLog.log(logTag, "showLockerInfo");
		repository.setLockInfoMode(test);
		// Both states default to 0, so a null channel reads as unlocked; only the final else
		// branch is reached in that case, because both checks below need a non-null channel.
		int lockState = 0;
		int masterLockState = 0;

		if (currentChannel != null) {
			lockState = currentChannel.getLockState();
			masterLockState = currentChannel.getMasterLockState();
		}
		// A channel with flag "1" and fewer than two members cannot be locked; a lock this device
		// already holds (state 3) is released before lock availability is turned off, so the lock
		// state and the disabled buttons agree.
		if (currentChannel != null && currentChannel.getChannelFlag().equals("1")
				&& currentChannel.getMembers().size() < 2) {
			// Buttons and lock availability are changed only for the foreground channel; a
			// background channel of this kind is left as it is.
			if (currentChannel.isForeground()) {
				coverLockButton.setImageResource(R.drawable.cover_lock_disable);
				multiLockButton.setImageResource(R.drawable.multi_lock_disable);
				coverLockButton.setEnabled(false);
				multiLockButton.setEnabled(false);
				if (lockState == 3) {
					currentChannel.releaseLock();
				}
				currentChannel.setLockAvailable(false);
			}
		} else if (currentChannel != null && currentChannel.isActive()) {
			currentChannel.setLockAvailable(true);
			VideoChannelController channelController = (VideoChannelController) repository.getVideoControllers()
					.get(currentChannel.getChannelId());
			String presenterUid = "";
			if (channelController != null) {
				presenterUid = channelController.getPresenterUid();
			}

			DLog.log(logTag, "showLockerInfo lockState : " + lockState);
			// The first switch handles the channel's own lock state (3 held by this device, 2
			// requesting, 0 unlocked, 4 logged as locked by someone); the second switch then
			// handles the master lock state and may overwrite the same buttons and labels, so
			// order matters.
			switch (lockState) {
			case 3:
				if (currentChannel.isForeground()) {
					multiPushButton.setEnabled(false);
					multiToggleButton.setEnabled(false);
					multiPushButton.setTag(R.drawable.multi_push_disable);
					multiToggleButton.setTag(R.drawable.multi_toggle_disable);
					multiPushButton.setImageResource(R.drawable.multi_push_disable);
					multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
					lockButton.setVisibility(View.INVISIBLE);
					activeChannel = currentChannel;
					coverLockButton.setImageResource(R.drawable.cover_lock_by_me);
					multiLockButton.setImageResource(R.drawable.multi_lock_by_me);
					showLockedChannelSlot(currentChannel);
					batteryLabel.setTextColor(getResources().getColor(R.color.white));
					batteryLabel.setText(repository.getMyAccount().getName());
					channelCLabel.setText(repository.getMyAccount().getName());
					// Compares the stored currentChannelId against the presenter uid from the
					// video controller; when no controller is registered for this channel the uid
					// is empty, so the indicator is hidden unless currentChannelId is itself
					// empty.
					if (this.currentChannelId.equals(presenterUid)) {
						activeIndicator.setVisibility(View.VISIBLE);
					} else {
						activeIndicator.setVisibility(View.GONE);
					}
					channelImageView.setVisibility(View.VISIBLE);
					channelImageView.setImageBitmap(repository.getProfileBitmap(repository.getMyAccount().getUid(), true));
					if (currentChannel.isVideoLock()) {
						remoteSurface.setVisibility(View.VISIBLE);
					} else {
						remoteSurface.setVisibility(View.GONE);
					}
				}

				DLog.log(logTag, "videoPreview getVisibility : " + remoteSurface.getVisibility()
						+ " videoPlayView getVisibility : " + localVideoView.getVisibility());
				break;
			case 2:
				if (currentChannel.isForeground()) {
					showRequestingLock(currentChannel);
				}
				break;
			case 0:
				// The active channel is dropped only when it is this same channel and its locker
				// uid is currentChannelId, so a lock held on another channel keeps activeChannel
				// set and still drives the caller display below.
				if (activeChannel != null && activeChannel.getChannelId() == currentChannel.getChannelId()
						&& activeChannel.getLockerUid().equals(currentChannelId)) {
					activeChannel = null;
				}
				if (currentChannel.isForeground()) {
					remoteSurface.setVisibility(View.GONE);
					localVideoView.setVisibility(View.GONE);
				}
				callIcon.setVisibility(View.GONE);
				FileNode user = repository.getLastTalkInfo();
				// The proximity listener is released only when the master channel is absent or
				// also unlocked (state 0), because state 4 on the master channel is what registers
				// the listener further down.
				if (repository.getMasterChannel() == null || repository.getMasterChannel().getLockState() == 0) {
					repository.setProximityActive(false);
					sensorManager.unregisterListener(sensorListener);
				}
				if (currentChannel.getChannelType() == currentChannelType && currentChannel.isForeground()) {
					if (currentChannel.getRestrictedUsers() == null || (currentChannel.getRestrictedUsers() != null
							&& !currentChannel.getRestrictedUsers().containsKey(repository.getMyAccount().getUid()))) {
						if (!currentChannel.getChannelFlag().equals("1") || serverSettings.getLockFlag() == null
								|| (currentChannel.getChannelFlag().equals("1") && serverSettings.getLockFlag() != null
										&& serverSettings.getLockFlag().equals("1"))) {
							if (preferences.isCoverLockDisabled()) {
								coverLockButton.setEnabled(false);
								coverLockButton.setImageResource(R.drawable.cover_lock_disable);
							} else {
								coverLockButton.setEnabled(true);
								coverLockButton.setImageResource(R.drawable.cover_lock_un);
							}
							multiLockButton.setEnabled(true);
							multiLockButton.setImageResource(R.drawable.multi_lock_un);
						}
						if (currentChannel.getChannelFlag().equals("1") && serverSettings.getLockFlag() != null
								&& serverSettings.getLockFlag().equals("0")) {
							coverLockButton.setImageResource(R.drawable.cover_lock_disable);
							multiLockButton.setImageResource(R.drawable.multi_lock_disable);
						}

						coverInfoText3.setText("");
						channelOneLabel.setText("");
						coverInfoText3.setVisibility(View.GONE);
						channelOneLabel.setVisibility(View.GONE);
					}
				}

				// While this device still holds a lock through activeChannel, and the master lock
				// is not held by this device, the caller area keeps showing this device's own name
				// instead of the last talker.
				if (activeChannel != null && masterLockState != 3) {
					if (activeChannel.getLockState() == 3) {
						batteryLabel.setTextColor(getResources().getColor(R.color.white));
						batteryLabel.setText(repository.getMyAccount().getName());
						if (this.currentChannelId.equals(presenterUid)) {
							activeIndicator.setVisibility(View.VISIBLE);
						} else {
							activeIndicator.setVisibility(View.GONE);
						}
						showLockedChannelSlot(activeChannel);
						channelImageView.setVisibility(View.VISIBLE);
						channelImageView.setImageBitmap(repository.getProfileBitmap(repository.getMyAccount().getUid(), true));
					} else {
						// With no last talk info the caller area is blanked; otherwise it shows
						// the last talker and their channel slot.
						if (user == null) {
							batteryLabel.setText("");
							networkIcon.setVisibility(View.INVISIBLE);
							channelImageView.setVisibility(View.INVISIBLE);
							lockButton.setVisibility(View.INVISIBLE);
							activeIndicator.setVisibility(View.GONE);
						} else {
							batteryLabel.setTextColor(getResources().getColor(R.color.white));
							batteryLabel.setText(user.getName());
							if (user.getUid().equals(presenterUid)) {
								activeIndicator.setVisibility(View.VISIBLE);
							} else {
								activeIndicator.setVisibility(View.GONE);
							}
							showLockedChannelSlot(user.getChannel());
							channelImageView.setVisibility(View.VISIBLE);
							channelImageView.setImageBitmap(repository.getProfileBitmap(user.getUid(), true));
							lockButton.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// Caller priority when no own lock applies: a master channel locked by someone
					// first, then the first channel in repository order with state 4, then the
					// last talker.
					ProPttChannel masterChannel = repository.getMasterChannel();
					if (masterChannel != null && masterChannel.getLockState() == 4) {
						// test selects which name is shown: 0 shows the locker name in white, any
						// other value the master locker name in the master-lock colour.
						if (test == 0) {
							batteryLabel.setTextColor(getResources().getColor(R.color.white));
							batteryLabel.setText(masterChannel.getLockerName());
						} else {
							batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
							batteryLabel.setText(masterChannel.getMasterLockerName());
						}

						activeIndicator.setVisibility(View.GONE);
						showLockedChannelSlot(masterChannel);
						channelImageView.setVisibility(View.VISIBLE);
						channelImageView.setImageBitmap(repository.getProfileBitmap(masterChannel.getLockerUid(), true));
					} else {
						boolean hasChannel = false;
						SparseArray channels = repository.getChannels();
						// Stops at the first channel locked by someone, so with several such
						// channels the one with the lowest SparseArray index is shown.
						for (int i = 0; i < channels.size(); i++) {
							ProPttChannel channel = (ProPttChannel) channels.valueAt(i);
							if (channel.getLockState() == 4) {
								if (test == 0) {
									batteryLabel.setTextColor(getResources().getColor(R.color.white));
									batteryLabel.setText(channel.getLockerName());
								} else {
									batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
									batteryLabel.setText(channel.getMasterLockerName());
								}
								if (channel.getLockerUid().equals(presenterUid)) {
									activeIndicator.setVisibility(View.VISIBLE);
								} else {
									activeIndicator.setVisibility(View.GONE);
								}
								showLockedChannelSlot(channel);
								channelImageView.setVisibility(View.VISIBLE);
								channelImageView.setImageBitmap(repository.getProfileBitmap(channel.getLockerUid(), true));
								hasChannel = true;
								break;
							}
						}
						if (!hasChannel) {
							if (user == null) {
								batteryLabel.setText("");
								networkIcon.setVisibility(View.INVISIBLE);
								channelImageView.setVisibility(View.INVISIBLE);
								lockButton.setVisibility(View.INVISIBLE);
								activeIndicator.setVisibility(View.GONE);
							} else {
								// Lock type 0 on the last talk entry uses white text; any other
								// lock type uses the master-lock colour.
								if (user.getLockType() == 0) {
									batteryLabel.setTextColor(getResources().getColor(R.color.white));
								} else {
									batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
								}
								batteryLabel.setText(user.getName());
								if (user.getUid().equals(presenterUid)) {
									activeIndicator.setVisibility(View.VISIBLE);
								} else {
									activeIndicator.setVisibility(View.GONE);
								}
								showLockedChannelSlot(user.getChannel());
								channelImageView.setVisibility(View.VISIBLE);
								channelImageView.setImageBitmap(repository.getProfileBitmap(user.getUid(), true));
								lockButton.setVisibility(View.VISIBLE);
							}
						}
					}
				}

				// With the cover UI visible, presenter information replaces the active indicator;
				// nothing changes here when the channel has no video controller.
				if (coverUi.getVisibility() == View.VISIBLE) {
					activeIndicator.setVisibility(View.GONE);
					if (channelController != null) {
						if (repository.isPresenterMode()) {
							channelCLabel.setText(channelController.getPresenterName());
							showChannelWindow(currentChannel);
							activeIndicator.setVisibility(View.VISIBLE);
						} else if (channelController.isPresenting()) {
							channelCLabel.setText(channelController.getPresenterName());
							showChannelWindow(currentChannel);
							activeIndicator.setVisibility(View.VISIBLE);
						} else {
							channelCLabel.setText(null);
							channelWindow.setVisibility(View.INVISIBLE);
							activeIndicator.setVisibility(View.INVISIBLE);
						}
					}
				}
				break;
			case 4:
				DLog.log(logTag, "LOCK_STATE_LOCKED_BY_SOMEONE channel.isRequestLockWhenLocking() : "
						+ currentChannel.isRequestLockWhenLocking());
				// A pending lock request takes over the display while someone else holds the lock;
				// the locker details below are skipped in that case.
				if (currentChannel.isRequestLockWhenLocking()) {
					if (currentChannel.isForeground()) {
						showRequestingLock(currentChannel);
					}
				} else {
					lockButton.setVisibility(View.INVISIBLE);
					// The proximity listener is removed before it is registered again so repeated
					// calls never leave two registrations of the same listener.
					if (repository.isProximityEnabled() && repository.getMasterChannel() != null
							&& repository.getMasterChannel().getLockState() == 4) {
						Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
						// Registration happens only when MainActivity is the current activity, so
						// the sensor is not turned on while another screen is showing.
						if (currentActivity != null && currentActivity instanceof MainActivity) {
							repository.setProximityActive(true);
							sensorManager.unregisterListener(sensorListener);
							sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
						}
					}
					// Locker names, pins and label layout are updated only when this channel is
					// the one currently selected for currentChannelType.
					if (repository.getChannelByType(currentChannelType) != null
							&& currentChannel.getChannelId() == repository.getChannelByType(currentChannelType).getChannelId()) {
						String lockerLocation = currentChannel.getLockerLocation().trim();
						String masterLocation = currentChannel.getMasterLockerLocation().trim();
						if (lockerLocation.length() > 0) {
							// A location is expected as two parts split on "|", for example
							// "37.5|127.0"; any other number of parts leaves the pin images and
							// labels as they were.
							String[] data = lockerLocation.split("\\|");
							if (data != null && data.length == 2) {
								coverLockButton.setImageResource(R.drawable.cover_lock_by_other_pin);
								multiLockButton.setImageResource(R.drawable.multi_lock_by_other_pin);
								// The "empty" images replace the pin images only when both this
								// channel and the master channel are locked by someone, the
								// channel is a video reporter with all video allowed, and both
								// locations are non-empty.
								if (lockState == 4 && masterLockState == 4 && currentChannel.isVideoReporter()
										&& currentChannel.isVideoAllAllowed() && lockerLocation.length() > 0
										&& masterLocation.length() > 0) {
									coverLockButton.setImageResource(R.drawable.cover_lock_by_other_empty);
									multiLockButton.setImageResource(R.drawable.multi_lock_by_other_empty);
								}

								loadingIcon.setVisibility(View.VISIBLE);
								String lat = data[0];
								String lng = data[1];
								// Malformed coordinates throw here
								Double.parseDouble(lat);
								Double.parseDouble(lng);
								// The locker name is underlined through HTML markup; a name
								// containing markup characters is read as markup too.
								Spanned text = Html.fromHtml("<u>" + currentChannel.getLockerName() + "</u>");

								coverInfoText3.setVisibility(View.VISIBLE);
								channelOneLabel.setVisibility(View.VISIBLE);
								coverInfoText3.setText(text);
								channelOneLabel.setText(text);

								RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								// Margins are fractions of the lock button's measured height;
								// before the first layout pass that height is 0 and every margin
								// is 0. Example: height 200 gives 50, 110 and 70 pixels for the
								// 0.25, 0.55 and 0.35 factors.
								int lockMeasureHeight = coverLockButton.getMeasuredHeight();
								int multiLockMeasureHeight = multiLockButton.getMeasuredHeight();
								// When the master locker text is showing, the two text rows are
								// stacked at 0.25 and 0.55 of the height; otherwise both share
								// 0.35.
								if (coverInfoText4.getVisibility() == View.VISIBLE) {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.55), 0, 0);
									layoutParams3.setMargins(0, 0, 0, 0);
									layoutParams4.setMargins(0, (int) (multiLockMeasureHeight * 0.55), 0, 0);
								} else {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
								}
								coverInfoText3.setLayoutParams(layoutParams1);
								coverInfoText4.setLayoutParams(layoutParams2);
								channelOneLabel.setLayoutParams(layoutParams3);
								cameraLabel.setLayoutParams(layoutParams4);
							}
						} else {
							coverLockButton.setImageResource(R.drawable.cover_lock_by_other);
							multiLockButton.setImageResource(R.drawable.multi_lock_by_other);
							loadingIcon.setVisibility(View.GONE);
							coverInfoText3.setText("");
							coverInfoText3.setVisibility(View.GONE);
							channelOneLabel.setVisibility(View.GONE);
							channelOneLabel.setText("");
							coverInfoText4.setText("");
							coverInfoText4.setVisibility(View.GONE);
							cameraLabel.setText("");
							cameraLabel.setVisibility(View.GONE);
							// The locker name is shown only when the master lock is neither held
							// nor requested by this device and no lock request is pending.
							if (masterLockState != 3 && masterLockState != 2 && !currentChannel.isRequestLockWhenLocking()) {
								coverInfoText3.setText(currentChannel.getLockerName());
								channelOneLabel.setText(currentChannel.getLockerName());
								channelOneLabel.setVisibility(View.VISIBLE);
								coverInfoText3.setVisibility(View.VISIBLE);
							}

							RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
							layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
							layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
							layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
							layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
							int lockMeasureHeight = coverLockButton.getMeasuredHeight();
							int multiLockMeasureHeight = multiLockButton.getMeasuredHeight();
							if (coverInfoText4.getVisibility() == View.VISIBLE) {
								layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
								layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.55), 0, 0);
								layoutParams3.setMargins(0, 0, 0, 0);
								layoutParams4.setMargins(0, (int) (multiLockMeasureHeight * 0.55), 0, 0);
							} else {
								layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
								layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
							}
							coverInfoText3.setLayoutParams(layoutParams1);
							coverInfoText4.setLayoutParams(layoutParams2);
							channelOneLabel.setLayoutParams(layoutParams3);
							cameraLabel.setLayoutParams(layoutParams4);
						}
					}
					showLockedChannelSlot(currentChannel);
					batteryLabel.setTextColor(getResources().getColor(R.color.white));
					batteryLabel.setText(currentChannel.getLockerName());
					channelCLabel.setText(currentChannel.getLockerName());
					if (currentChannel.getLockerUid().equals(presenterUid)) {
						activeIndicator.setVisibility(View.VISIBLE);
					} else {
						activeIndicator.setVisibility(View.GONE);
					}
					channelImageView.setImageBitmap(repository.getProfileBitmap(currentChannel.getLockerUid(), true));
					channelImageView.setVisibility(View.VISIBLE);

					DLog.log(logTag, "channel.isForeground() : " + currentChannel.isForeground() + " channel.isVideoLock() : "
							+ currentChannel.isVideoLock() + " preferences.isReceiveOnlyVoiceWhenPushToTalk() : "
							+ preferences.isReceiveOnlyVoiceWhenPushToTalk());

					// Foreground only: local video is shown for a video lock unless the preference
					// asks for voice only; in that case the call icon stands in for the video.
					if (currentChannel.isForeground()) {
						remoteSurface.setVisibility(View.GONE);
						if (currentChannel.isVideoLock() && !preferences.isReceiveOnlyVoiceWhenPushToTalk()) {
							localVideoView.setVisibility(View.VISIBLE);
							callIcon.setVisibility(View.GONE);
						} else {
							localVideoView.setVisibility(View.GONE);
							if (currentChannel.isVideoLock()) {
								callIcon.setVisibility(View.VISIBLE);
							} else {
								callIcon.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}

			DLog.log(logTag, "showLockerInfo masterLockState : " + masterLockState);
			// Runs after the lock-state switch and uses the same views, so for a given channel the
			// master lock result wins wherever both write to a view.
			switch (masterLockState) {
			case 0:
				// Unlock handling applies only to the selected channel type in the foreground, and
				// only when this account is not in the channel's restricted users.
				if (currentChannel.getChannelType() == currentChannelType && currentChannel.isForeground()
						&& (currentChannel.getRestrictedUsers() == null || (currentChannel.getRestrictedUsers() != null
								&& !currentChannel.getRestrictedUsers().containsKey(repository.getMyAccount().getUid())))) {
					// Lock buttons are enabled unless the channel flag is "1" and the server lock
					// flag is present and not "1"; a missing server flag counts as allowed.
					if (!currentChannel.getChannelFlag().equals("1") || serverSettings.getLockFlag() == null
							|| (currentChannel.getChannelFlag().equals("1") && serverSettings.getLockFlag() != null
									&& serverSettings.getLockFlag().equals("1"))) {
						multiLockButton.setEnabled(true);
						if (preferences.isCoverLockDisabled()) {
							coverLockButton.setEnabled(false);
							coverLockButton.setImageResource(R.drawable.cover_lock_disable);
						} else {
							coverLockButton.setEnabled(true);
						}
					}
					coverInfoText4.setText("");
					cameraLabel.setText("");
					coverInfoText4.setVisibility(View.GONE);
					cameraLabel.setVisibility(View.GONE);

					RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					int lockMeasureHeight = coverLockButton.getMeasuredHeight();
					multiLockButton.getMeasuredHeight();
					String lockerLocation = currentChannel.getLockerLocation().trim();
					// With the locker text showing, its margin is 0.35 of the height when a locker
					// location exists and 0.25 when it does not; without it all margins stay 0.
					if (coverInfoText3.getVisibility() == View.VISIBLE) {
						layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
						if (lockerLocation.length() > 0) {
							layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
						} else {
							layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
						}
					}
					coverInfoText3.setLayoutParams(layoutParams1);
					coverInfoText4.setLayoutParams(layoutParams2);
					channelOneLabel.setLayoutParams(layoutParams3);
					cameraLabel.setLayoutParams(layoutParams4);

					FileNode talkInfo = repository.getLastTalkInfo();
					// The talker colour is only reset when neither this channel nor the master
					// channel is locked.
					if (lockState == 0 && masterLockState == 0 && talkInfo != null) {
						if (talkInfo.getLockType() == 0) {
							batteryLabel.setTextColor(getResources().getColor(R.color.white));
						} else {
							batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
						}
					}

					// Push and toggle buttons need this account to be the presenter or at
					// DEFAULT_LEVEL; flag "1", PTT turned off, or a held or requested own lock
					// disables them anyway.
					boolean presented = repository.getMyAccount().getUid().equals(currentChannel.getPresenterUid())
							|| repository.getMyAccount().getLevel() == DEFAULT_LEVEL;
					if (!presented || currentChannel.getChannelFlag().equals("1") || !repository.isPttEnabled()
							|| lockState == 3 || lockState == 2) {
						multiPushButton.setEnabled(false);
						multiToggleButton.setEnabled(false);
						multiPushButton.setTag(R.drawable.multi_push_disable);
						multiToggleButton.setTag(R.drawable.multi_toggle_disable);
						multiPushButton.setImageResource(R.drawable.multi_push_disable);
						multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
					} else {
						multiPushButton.setEnabled(true);
						multiToggleButton.setEnabled(true);
						// Enabled buttons use the "un" images in VOIP play mode and the "d" images
						// in any other mode; the tag always mirrors the image resource.
						if (preferences.getPlayMode() == PttPreferences.PlayMode.VOIP) {
							multiPushButton.setImageResource(R.drawable.multi_push_un);
							multiToggleButton.setImageResource(R.drawable.multi_toggle_un);
							multiPushButton.setTag(R.drawable.multi_push_un);
							multiToggleButton.setTag(R.drawable.multi_toggle_un);
						} else {
							multiPushButton.setImageResource(R.drawable.multi_push_d);
							multiToggleButton.setImageResource(R.drawable.multi_toggle_d);
							multiPushButton.setTag(R.drawable.multi_push_d);
							multiToggleButton.setTag(R.drawable.multi_toggle_d);
						}
					}
				}
				break;
			case 4:
				if (currentChannel.isRequestLockWhenLocking()) {
					if (currentChannel.isForeground()) {
						showRequestingLock(currentChannel);
					}
				} else {
					lockButton.setVisibility(View.INVISIBLE);
					if (repository.isProximityEnabled() && repository.getMasterChannel() != null
							&& repository.getMasterChannel().getLockState() == 4) {
						Activity currentActivity = ActivityTracker.getInstance().getCurrentActivity();
						if (currentActivity != null && currentActivity instanceof MainActivity) {
							repository.setProximityActive(true);
							sensorManager.unregisterListener(sensorListener);
							sensorManager.registerListener(sensorListener, proximitySensor, SensorManager.SENSOR_DELAY_UI);
						}
					}
					if (repository.getChannelByType(currentChannelType) != null
							&& currentChannel.getChannelId() == repository.getChannelByType(currentChannelType).getChannelId()) {
						String masterLocation = currentChannel.getMasterLockerLocation().trim();
						// The master locker location is used only when this device does not hold
						// the channel lock; otherwise the channel's own locker location decides
						// below.
						if (lockState != 3 && masterLocation.length() > 0) {
							if (lockState == 4 && masterLockState == 4 && currentChannel.isVideoReporter()
									&& currentChannel.isVideoAllAllowed()) {
								coverLockButton.setImageResource(R.drawable.cover_lock_by_other_empty);
								multiLockButton.setImageResource(R.drawable.multi_lock_by_other_empty);
							}

							String[] data = masterLocation.split("\\|");
							if (data != null && data.length == 2) {
								// Pin images on the "un" buttons are used only for a channel that
								// is not a video reporter and allows all video.
								if (!currentChannel.isVideoReporter() && currentChannel.isVideoAllAllowed()) {
									coverLockButton.setImageResource(R.drawable.cover_lock_un_pin);
									multiLockButton.setImageResource(R.drawable.multi_lock_un_pin);
								}
								loadingIcon.setVisibility(View.VISIBLE);
								String lat = data[0];
								String lng = data[1];
								// Malformed coordinates throw here
								Double.parseDouble(lat);
								Double.parseDouble(lng);
								Spanned text = Html.fromHtml("<u>" + currentChannel.getMasterLockerName() + "</u>");
								// The master locker name is hidden while this device holds or
								// requests its own lock or a lock request is pending.
								if (lockState != 3 && lockState != 2 && !currentChannel.isRequestLockWhenLocking()) {
									coverInfoText4.setText(text);
									cameraLabel.setText(text);
									cameraLabel.setVisibility(View.VISIBLE);
									coverInfoText4.setVisibility(View.VISIBLE);
								}

								RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								int lockMeasureHeight = coverLockButton.getMeasuredHeight();
								int multiLockMeasureHeight = multiLockButton.getMeasuredHeight();
								if (coverInfoText3.getVisibility() == View.VISIBLE) {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.55), 0, 0);
									layoutParams3.setMargins(0, 0, 0, 0);
									layoutParams4.setMargins(0, (int) (multiLockMeasureHeight * 0.55), 0, 0);
								} else {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
								}
								coverInfoText3.setLayoutParams(layoutParams1);
								coverInfoText4.setLayoutParams(layoutParams2);
								channelOneLabel.setLayoutParams(layoutParams3);
								cameraLabel.setLayoutParams(layoutParams4);
							}
						} else {
							String lockerLocation = currentChannel.getLockerLocation().trim();
							// This branch covers: own lock held, non-reporter channel, or no
							// locker location; only a reporter with a locker location gets the
							// pinned layout in the else branch.
							if (lockState == 3 || !currentChannel.isVideoReporter() || lockerLocation.length() <= 0) {
								if (lockState == 4 && masterLockState == 4 && currentChannel.isVideoReporter()
										&& currentChannel.isVideoAllAllowed()) {
									coverLockButton.setImageResource(R.drawable.cover_lock_by_other_empty);
									multiLockButton.setImageResource(R.drawable.multi_lock_by_other_empty);
								}
								loadingIcon.setVisibility(View.GONE);
								coverInfoText4.setText("");
								cameraLabel.setText("");
								coverInfoText4.setVisibility(View.GONE);
								cameraLabel.setVisibility(View.GONE);
								if (lockState != 3 && lockState != 2 && !currentChannel.isRequestLockWhenLocking()) {
									coverInfoText4.setText(currentChannel.getMasterLockerName());
									cameraLabel.setText(currentChannel.getMasterLockerName());
									cameraLabel.setVisibility(View.VISIBLE);
									coverInfoText4.setVisibility(View.VISIBLE);
								}

								RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.WRAP_CONTENT,
										RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
								int lockMeasureHeight = coverLockButton.getMeasuredHeight();
								int multiLockMeasureHeight = multiLockButton.getMeasuredHeight();
								if (coverInfoText3.getVisibility() == View.VISIBLE) {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.55), 0, 0);
									layoutParams3.setMargins(0, 0, 0, 0);
									layoutParams4.setMargins(0, (int) (multiLockMeasureHeight * 0.55), 0, 0);
								} else {
									layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
									// Unlike the other layouts, here the second text row uses 0.25
									// of the height when the locker text is hidden.
									layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
								}
								coverInfoText3.setLayoutParams(layoutParams1);
								coverInfoText4.setLayoutParams(layoutParams2);
								channelOneLabel.setLayoutParams(layoutParams3);
								cameraLabel.setLayoutParams(layoutParams4);
							} else {
								String[] data = lockerLocation.split("\\|");
								if (data != null && data.length == 2) {
									coverLockButton.setImageResource(R.drawable.cover_lock_by_other_pin);
									multiLockButton.setImageResource(R.drawable.multi_lock_by_other_pin);
									if (lockState == 4 && masterLockState == 4 && currentChannel.isVideoReporter()
											&& currentChannel.isVideoAllAllowed() && lockerLocation.length() > 0) {
										coverLockButton.setImageResource(R.drawable.cover_lock_by_other_empty);
										multiLockButton.setImageResource(R.drawable.multi_lock_by_other_empty);
									}

									loadingIcon.setVisibility(View.VISIBLE);
									String lat = data[0];
									String lng = data[1];
									// Malformed coordinates throw here
									Double.parseDouble(lat);
									Double.parseDouble(lng);
									Spanned text = Html.fromHtml("<u>" + currentChannel.getLockerName() + "</u>");

									coverInfoText3.setVisibility(View.VISIBLE);
									channelOneLabel.setVisibility(View.VISIBLE);
									coverInfoText3.setText(text);
									channelOneLabel.setText(text);
									coverInfoText4.setText(currentChannel.getMasterLockerName());
									cameraLabel.setText(currentChannel.getMasterLockerName());
									cameraLabel.setVisibility(View.VISIBLE);
									coverInfoText4.setVisibility(View.VISIBLE);

									RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
									layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
									layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
									layoutParams4.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
									int lockMeasureHeight = coverLockButton.getMeasuredHeight();
									int multiLockMeasureHeight = multiLockButton.getMeasuredHeight();
									if (coverInfoText4.getVisibility() == View.VISIBLE) {
										layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.25), 0, 0);
										layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.55), 0, 0);
										layoutParams3.setMargins(0, 0, 0, 0);
										layoutParams4.setMargins(0, (int) (multiLockMeasureHeight * 0.55), 0, 0);
									} else {
										layoutParams1.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
										layoutParams2.setMargins(0, (int) (lockMeasureHeight * 0.35), 0, 0);
									}
									coverInfoText3.setLayoutParams(layoutParams1);
									coverInfoText4.setLayoutParams(layoutParams2);
									channelOneLabel.setLayoutParams(layoutParams3);
									cameraLabel.setLayoutParams(layoutParams4);
								}
							}
						}

						// Here the presenter check uses currentChannelId rather than the account
						// uid used in the other branches.
						boolean presented = currentChannelId.equals(currentChannel.getPresenterUid())
								|| repository.getMyAccount().getLevel() == DEFAULT_LEVEL;
						if (presented) {
							multiPushButton.setImageResource(R.drawable.multi_push_lock_by_other);
							multiToggleButton.setImageResource(R.drawable.multi_toggle_lock_by_other);
							multiPushButton.setTag(R.drawable.multi_push_lock_by_other);
							multiToggleButton.setTag(R.drawable.multi_toggle_lock_by_other);
						}
					}
					showLockedChannelSlot(currentChannel);
					// Same test rule as above: 0 shows the locker in white, other values the
					// master locker in the master-lock colour.
					if (test == 0) {
						batteryLabel.setTextColor(getResources().getColor(R.color.white));
						batteryLabel.setText(currentChannel.getLockerName());
						channelCLabel.setText(currentChannel.getLockerName());
					} else {
						batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
						batteryLabel.setText(currentChannel.getMasterLockerName());
						channelCLabel.setText(currentChannel.getMasterLockerName());
					}
					if (currentChannel.getLockerUid().equals(presenterUid)) {
						activeIndicator.setVisibility(View.VISIBLE);
					} else {
						activeIndicator.setVisibility(View.GONE);
					}
					channelImageView.setImageBitmap(repository.getProfileBitmap(currentChannel.getLockerUid(), true));
					channelImageView.setVisibility(View.VISIBLE);
					DLog.log(logTag, "channel.isForeground() : " + currentChannel.isForeground() + " channel.isVideoLock() : "
							+ currentChannel.isVideoLock() + " preferences.isReceiveOnlyVoiceWhenPushToTalk() : "
							+ preferences.isReceiveOnlyVoiceWhenPushToTalk());
					if (currentChannel.isForeground()) {
						remoteSurface.setVisibility(View.GONE);
						if (currentChannel.isVideoLock() && !preferences.isReceiveOnlyVoiceWhenPushToTalk()) {
							localVideoView.setVisibility(View.VISIBLE);
							callIcon.setVisibility(View.GONE);
						} else {
							localVideoView.setVisibility(View.GONE);
							if (currentChannel.isVideoLock()) {
								callIcon.setVisibility(View.VISIBLE);
							} else {
								callIcon.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// When this device holds the master lock, both lock buttons are disabled; the
				// caller area shows this account unless someone else holds the channel lock.
				if (currentChannel.isForeground()) {
					multiLockButton.setImageResource(R.drawable.multi_lock_disable);
					multiLockButton.setEnabled(false);
					coverLockButton.setImageResource(R.drawable.cover_lock_disable);
					coverLockButton.setEnabled(false);

					if (lockState != 4) {
						lockButton.setVisibility(View.INVISIBLE);
						showLockedChannelSlot(currentChannel);
						batteryLabel.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
						batteryLabel.setText(repository.getMyAccount().getName());
						channelImageView.setVisibility(View.VISIBLE);
						channelImageView.setImageBitmap(repository.getProfileBitmap(repository.getMyAccount().getUid(), true));
					}

					boolean presented = repository.getMyAccount().getUid().equals(currentChannel.getPresenterUid())
							|| repository.getMyAccount().getLevel() == DEFAULT_LEVEL;

					// Lock images on push and toggle appear only for a presenter or DEFAULT_LEVEL
					// account, flag other than "1", VOIP play mode and PTT enabled; otherwise the
					// images set earlier stay.
					if (presented && !currentChannel.getChannelFlag().equals("1")
							&& preferences.getPlayMode() == PttPreferences.PlayMode.VOIP && repository.isPttEnabled()) {
						multiPushButton.setImageResource(R.drawable.multi_push_lock);
						multiPushButton.setTag(R.drawable.multi_push_lock);
						multiToggleButton.setImageResource(R.drawable.multi_toggle_lock);
						multiToggleButton.setTag(R.drawable.multi_toggle_lock);
					}
				}
				break;
			}
		} else {
			// Null or inactive channel: every control is disabled and all caller information is
			// cleared.
			coverLockButton.setImageResource(R.drawable.cover_lock_disable);
			multiLockButton.setImageResource(R.drawable.multi_lock_disable);
			multiPushButton.setImageResource(R.drawable.multi_push_disable);
			multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
			coverLockButton.setEnabled(false);
			multiLockButton.setEnabled(false);
			multiPushButton.setEnabled(false);
			multiToggleButton.setEnabled(false);
			lockButton.setVisibility(View.INVISIBLE);
			coverInfoText3.setText("");
			channelOneLabel.setText("");
			coverInfoText4.setText("");
			cameraLabel.setText("");
			channelOneLabel.setVisibility(View.GONE);
			coverInfoText3.setVisibility(View.GONE);
			coverInfoText4.setVisibility(View.GONE);
			batteryLabel.setText("");
			channelImageView.setVisibility(View.INVISIBLE);
			networkIcon.setVisibility(View.INVISIBLE);
			cameraLabel.setVisibility(View.GONE);
		}
	}

}
