package com.lorletra.proptt.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.viewpager.widget.ViewPager;
import app.adapter.AlertPagerAdapter;
import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;
import java.util.ArrayList;
import java.util.Deque;
import app.model.ProPttChannel;
import app.model.VideoChannelController;
import app.model2.FileNode;
import app.model2.UserProfile;
import app.util2.FlowManager;
import app.util2.LocationCallback;

public class MainActivity extends RootActivity implements
		ProPttChannel.ChannelUpdateListener {
	public static int DEFAULT_LEVEL = 80;
	private ImageButton coverSpeakerButton;
	private ImageButton coverLockButton;
	private ImageButton multiLockButton;
	private LeftDrawerView leftDrawer;
	private RightDrawerView rightDrawer;
	private ViewPager pager;
	private AlertPagerAdapter pagerAdapter;
	private SurfaceView localSurface;
	private int videoState;
	public AudioManager audioManager2;
	private String currentChannelId;
	private ImageView pttIcon;
	public View contentView2;
	private ImageButton pttButton;
	private float mDownX;
	private FrameLayout channelLayout;
	private FrameLayout alertLayout;
	private ImageButton videoSourceButton;
	private Deque pendingQueue;
	public boolean childActivityLaunched;
	private long lastClickTime;
	private int bufferOffset;
	private long lastAudioTime;
	private ArrayList channelLog;
	String[] cachedMemberIds;
	Handler uiHandler3;


	@Override
	protected void openVideoShare(int position) {
		try {
			VideoChannelController info = mediaController.getItem(position);
			if(info != null) {
				ProPttChannel p = info.getVideoListener();
				if(p != null) {

                    // Everything below runs only when not recording, so the isRecording() branch
                    // further down can never be taken.
                    if (!info.isRecording()) {

                        if(prefs.isMediaViewOpen()) {

                            // Records the media by channel before the result is handled, so
                            // lookups by channel id find it.
                            prefs.getMediaByChannel().put(p.getChannelId(), info);
                            // The result is handled in both branches; a channel other than the
                            // current one also switches the screen to that channel's slot type.
                            if (prefs.getCurrentChannel() != null && prefs.getCurrentChannel().equals(p))
                                handleRequestResult(info);
                            else {
                                handleRequestResult(info);
                                switchScreenMode(p.getSlotType());
                            }
                        }
                        else {
                            if(info.isRecording()) {
                                switchScreenMode(p.getSlotType());
                                return;
                            }
                            handleRequestResult(info);
                        }
                    }

				}
			}
		}
		catch(Exception e) {
			e.getStackTrace();
		}
	}


	@Override
	public void onMemberStatus(ProPttChannel channel, String userId, String memberAlias, String message) {
		super.onMemberStatus(channel, userId, memberAlias, message);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateChatBadge();
			}
		});
	}

	@Override
	public void onMemberError(final ProPttChannel channel, final int domain, final String userId, final String memberAlias){
		super.onMemberError(channel, domain, userId, memberAlias);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateChatBadge();
			}
		});
	}


	@Override
	public void onAudioFrame(ProPttChannel channel, int channelId, int commnuType ,byte[] buff, int length, long frameNo) {
		super.onAudioFrame(channel, channelId, commnuType, buff, length, frameNo);
        // Only communication type 0 is handled; other types reach only the superclass.
        if( commnuType == 0 ){
			try{
				// Audio counts when it belongs to the current channel in the foreground with
				// current-channel audio enabled, or to a keep-alive background channel in lock
				// status 4 with background audio enabled.
				if((prefs.getCurrentChannel().getChannelId()== channel.getChannelId() && userInfo.isCurrentChannelAudioOn() && !channel.getKeepAlive())
						|| (channel.getNormalLockStatus() == 4 && channel.getKeepAlive() && userInfo.isBackgroundChannelAudioOn())){
					// When one of the normal and master locks is 3 and the other is 4, the frame
					// is ignored and the scroll does not advance.
					if((channel.getNormalLockStatus() == 3 && channel.getMasterLock() == 4) ||
							(channel.getMasterLock() == 3 && channel.getNormalLockStatus() == 4)) {
						;
					}
					else {
						advanceScroll(length);
					}
				}
			}catch(Exception e){
				e.getStackTrace();
			}
		}
	}
	@Override
	public void onVideoFrame(ProPttChannel channel, int channelId, int commnuType ,byte[] buff, int length, long frameNo) {
		super.onVideoFrame(channel, channelId, commnuType, buff, length, frameNo);

		if( commnuType == 0 ){
			try {

				ProPttChannel p = prefs.getCurrentChannel();
				if (p != null) {
					// Uses the same foreground/background rule as onAudioFrame, but without the
					// lock 3/4 exclusion, and guards against a null current channel first.
					if ((p.getChannelId() == channel.getChannelId() && userInfo.isCurrentChannelAudioOn() && !channel.getKeepAlive())
							|| (channel.getNormalLockStatus() == 4 && channel.getKeepAlive() && userInfo.isBackgroundChannelAudioOn())) {
						updateAudioLevel(buff, length);
					}
				}
			}
			catch(Exception e) {
				e.getStackTrace();

			}

		}
	}
	public void showAlertPages(final ProPttChannel item,String text) {
		try {
			// Strings are compared with != and == here, so this tests reference identity, not
			// content; a subtitle built at runtime that reads empty still counts as not "".
			if(item.getChannelSubtitle() != "" && item.getChannelAlias() == "" && item.equals(prefs.getCurrentChannel())){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								updateCtrlButtons(item);
								int size = item.getDateList().size();
								if (size > 0) {
									MainActivity.this.alertLayout.setVisibility(View.VISIBLE);
									// A new adapter is built on every call, so pager state from an
									// earlier call is dropped.
									pagerAdapter = new AlertPagerAdapter(getLayoutInflater(), getApplicationContext(), item, pager, MainActivity.this);
									pager.setAdapter(pagerAdapter);
									// Shows the last date entry first; with 3 entries the pager
									// opens at index 2.
									pager.setCurrentItem(size-1);

								}
								else MainActivity.this.alertLayout.setVisibility(View.GONE);
							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					});
			}
			else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (MainActivity.this.alertLayout != null) MainActivity.this.alertLayout.setVisibility(View.GONE);
					}
				});
			}
		}
		catch(Exception e) {
			e.getStackTrace();
		}
	}

	@Override
	public void onChannelError(ProPttChannel item, final int code, String desc) {
		super.onChannelError(item, code, desc);

		DLog.log(logTag, "onPTTChannelError errorCode : "+code+" errorMessage : "+desc);

		// The low 16 bits carry the error number and the high 16 bits a service id; for example
		// 0x001A0192 gives error 402 with service 26, which shows the not-paid dialog.
		if( ( code & 0xffff ) == 402 ){
			// Shift binds tighter than &, so this reads (code >> 16) & 0xffff; the mask keeps a
			// negative code from sign-extending into the service id.
			int svc = ( code>>16 & 0xffff) ;
			if( svc == 26 ){
				try {
					// This dialog is shown from the calling thread, unlike the progress dismissal
					// below, which is posted to the UI thread.
					showOkDialog(getString(R.string.AlertNotPaidUserForJoin), getString(R.string.OK), null);

				}catch (Exception e){
					e.getStackTrace();
				}
			}
		}

		runOnUiThread(new Runnable(){

			public void run() {
				try {
					dismissProgressDialog();
					// Code 10000 is compared whole, not masked, so it only matches when the high
					// 16 bits are zero.
					if( code == 10000 ){
						Toast.makeText(MainActivity.this,getString(R.string.ErrorMicCapture),Toast.LENGTH_SHORT).show();
					}
				}catch (Exception e){
					e.getStackTrace();
				}

			}});
	}
	@Override
	public void onMemberJoined(ProPttChannel channel) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showOkDialogWithContent("[" + channel.getChannelId() + "]" + channel.getDisplayName(), getString(R.string.VideoSharingServiceHasStopped), getString(R.string.OK), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissAlertDialog();
						}
					});
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}
	public void resetCurrentChannel(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					MainActivity.this.alertLayout.setVisibility(View.GONE);
					MainActivity.this.channelLayout.setVisibility(View.VISIBLE);
					prefs.getCurrentChannel().getDateList().clear();
					prefs.getCurrentChannel().setChannelSubtitle("");
					updateCoverState(prefs.getCurrentChannel());
					prefs.getCurrentChannel().markChatRead();
					updateChatBadge();

				}
				catch(Exception e) {
					e.getStackTrace();
				}
			}
		});
	}

	@Override
	public void onMemberMessage(final ProPttChannel channel,int chatIndex, int channelType, String activeUserId) {
		super.onMemberMessage(channel, chatIndex, channelType, activeUserId);

		try {
			if(prefs.isMediaViewOpen()) {
				// With the media view open, the media is looked up by chat index; otherwise it is
				// looked up by channel id. Only channel type 2 goes on to update the UI.
				VideoChannelController info = (VideoChannelController) prefs.getMediaByIndex().get(chatIndex);
				if(info == null || info.getChannelType() != 2) return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mediaController != null) {
								mediaController.notifyDataSetChanged();
								if (prefs.isMediaViewOpen()) {
									if(!channel.isConnected()){
										actionButton.setEnabled(false);
									}else{
										if(channel != null && channel.isConnected()) {
											// The action button is disabled when the share status
											// is "0" or "2" and enabled for any other non-null
											// status. A null status also enables it, because the
											// outer != null test fails first.
											if (pttManager.getVideoShareStatus() != null && (pttManager.getVideoShareStatus() == null || pttManager.getVideoShareStatus().equals("0") || pttManager.getVideoShareStatus().equals("2")))
												actionButton.setEnabled(false);
											else actionButton.setEnabled(true);
										}
									}
								} else {
									if(!channel.isConnected()){
										actionButton.setEnabled(false);
									}else{	if(info == null){
										if(channel != null && channel.isConnected()) {
											if (pttManager.getVideoShareStatus() != null && (pttManager.getVideoShareStatus() == null || pttManager.getVideoShareStatus().equals("0") || pttManager.getVideoShareStatus().equals("2")))
												actionButton.setEnabled(false);
											else actionButton.setEnabled(true);
										}
									}else actionButton.setEnabled(false);
									}

								}
							}
							// && binds tighter than ||, so the badge shows when the status is
							// null, when the user is at DEFAULT_LEVEL, or when the status is
							// neither "0" nor "3". The badge is never hidden here.
							if (pttManager.getVideoShareStatus() == null || prefs.getMyProfile().getLevel() == DEFAULT_LEVEL
									|| pttManager.getVideoShareStatus() != null && !pttManager.getVideoShareStatus().equals("0") && !pttManager.getVideoShareStatus().equals("3"))
								findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				});

			}
			else {
				VideoChannelController info = (VideoChannelController) prefs.getMediaByChannel().get(channel.getChannelId());
				if(info == null || info.getChannelType() != 2) return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (mediaController != null) {
								mediaController.notifyDataSetChanged();
								if (prefs.isMediaViewOpen()) {
									if(!channel.isConnected()){
										actionButton.setEnabled(false);
									}else{
										if(channel != null && channel.isConnected()) {
											if (pttManager.getVideoShareStatus() != null && (pttManager.getVideoShareStatus() == null || pttManager.getVideoShareStatus().equals("0") || pttManager.getVideoShareStatus().equals("2")))
												actionButton.setEnabled(false);
											else actionButton.setEnabled(true);
										}
									}
								} else {
									if(!channel.isConnected()){
										actionButton.setEnabled(false);
									}else{	if(info == null){
										if(channel != null && channel.isConnected()) {
											if (pttManager.getVideoShareStatus() != null && (pttManager.getVideoShareStatus() == null || pttManager.getVideoShareStatus().equals("0") || pttManager.getVideoShareStatus().equals("2")))
												actionButton.setEnabled(false);
											else actionButton.setEnabled(true);
										}
									}else actionButton.setEnabled(false);
									}

								}
							}
							if (pttManager.getVideoShareStatus() == null || prefs.getMyProfile().getLevel() == DEFAULT_LEVEL
									|| pttManager.getVideoShareStatus() != null && !pttManager.getVideoShareStatus().equals("0") && !pttManager.getVideoShareStatus().equals("3"))
								findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				});

			}

		}catch(Exception e){
			e.getStackTrace();
		}
	}

	@Override
	public void onMemberLeft(ProPttChannel channel, String videoManager)
	{
		super.onMemberLeft(channel, videoManager);

		try {

			rightDrawer.refreshChannelList();
			// currentChannelId is overwritten with the user's own id here, and onMessageStatus
			// later compares owner ids against it.
			currentChannelId = prefs.getMyProfile().getUserId();

			// When the leaving video manager is this user, the whole screen mode is redrawn;
			// otherwise only the level and lock info are refreshed, and only if the channel's slot
			// matches the mode shown.
			if(videoManager.equals(currentChannelId))
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							switchScreenMode(currentMode);
						}catch (Exception e){
							e.getStackTrace();
						}
					}
				});
			else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if(channel != null && currentMode == channel.getSlotType()) {
								showLevel(channel.getAllowedChannels().size());
								showLockerInfo(channel, prefs.getLockCode());
							}
						}
						catch (Exception e){
							e.getStackTrace();
						}

					}
				});



			}
		}catch (Exception e){
			e.getStackTrace();
		}


	}


	@Override
	public void onMemberUpdated(VideoChannelController info)
	{
		super.onMemberUpdated(info);
	}


	@Override
	public void onLockChanged(final ProPttChannel channel, final boolean lockChanged) {
		super.onLockChanged(channel, lockChanged);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showLockerInfo(channel, prefs.getLockCode());
					FileNode f = prefs.getTalker();
					boolean chatFlag = false ;
					boolean normalFlag = false ;


					if( f != null){

						// Reads the talker again through prefs; the null check on f covers only
						// the first read.
						String tmpId = prefs.getTalker().name;

						if(!tmpId.equals(""))
						{
							// Throws if the talker id is not in the user map, and the catch then
							// skips the urgent-lock update.
							UserProfile user = (UserProfile)prefs.getUserMap().get(tmpId);
							// Fewer unread messages than this user sets normalFlag, which allows
							// the urgent icon; more sets chatFlag, which blocks the invited-member
							// path.
							if (user.getUnreadMessages() < prefs.getMyProfile().getUnreadMessages()) normalFlag = true;
							else if(user.getUnreadMessages() > prefs.getMyProfile().getUnreadMessages()) chatFlag = true;
						}

					}


					// Urgent lock needs a busy handler, channel type other than "1", and urgent
					// lock enabled. The user must also be the owner, or be invited with no
					// chatFlag, or have normalFlag set.
					if (channel.isHandlerBusy() && (prefs.getMyProfile().getUserId().equals(channel.getOwnerId()) || (channel.getInviteMap().containsKey(prefs.getMyProfile().getUserId()) && !chatFlag) || normalFlag)
								&& !channel.getChannelType().equals("1") && userInfo.isUrgentLockEnabled()) {

						// Only ever switches the icons to urgent; nothing here restores them.
						coverLockButton.setImageResource(R.drawable.cover_lock_urgent);
						multiLockButton.setImageResource(R.drawable.multi_lock_request_urgent);
						multiLockButton.setEnabled(true);
					}

				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});
	}

	@Override
	public void onServerMessage(int code, String content) {
		super.onServerMessage(code, content);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if(leftDrawer != null)
						leftDrawer.refreshBuddyList();

				}
				catch (Exception e){
					e.getStackTrace();
				}

				// This toast shows for every server message code, even when the buddy refresh
				// threw.
				Toast.makeText(MainActivity.this,getString(R.string.BuddyDeletedMessage),Toast.LENGTH_SHORT).show();
			}
		});
	}
	@Override
	public void onConnected2() {
		updateChatBadge();
	}
	@Override
	public void onChannelUpdated2(ProPttChannel channel,String newChannelId, String oldChannelId)
	{
		super.onChannelUpdated2(channel, newChannelId, oldChannelId);
		// The log labels do not match the parameters; newChannelId is printed as memberID and
		// oldChannelId as memberName.
		DLog.log(logTag, "onSubscribeRequested => channelID : "+channel.getChannelId()+", memberID : "+newChannelId+", memberName : "+oldChannelId);
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(rightDrawer != null) {
					rightDrawer.refreshChannelList();
				}
			}});
	}

	@Override
	protected void onLocaleChanged() {
		try {
			// Inflating the layout again replaces every view, so initViews() must run afterwards
			// to rebind fields such as the buttons and layouts.
			setContentView(R.layout.main_activity);
			initViews();
		}catch (Exception e){
			e.getStackTrace();
		}
	}
	@Override
	public void onMessageStatus(VideoChannelController channel, final int domain, String peerId) {
		super.onMessageStatus(channel, domain, peerId);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
										// 21000 picks the share or player network-error text by
										// whether the channel owner is currentChannelId; 21001
										// reports that the server cannot be reached. Other domains
										// show nothing.
										if(domain == 21000) {
											if(channel.getOwnerId().equals(currentChannelId))
											showOkDialogWithContent(getString(R.string.VideoChannelShareNetworkError)
												, null
												, getString(R.string.OK)
												, new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														dismissAlertDialog();
													}
												});
											else showOkDialogWithContent(getString(R.string.VideoChannelPlayerNetworkError)
													, null
													, getString(R.string.OK)
													, new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															dismissAlertDialog();
														}
													});
										}
										else if(domain == 21001) {
											showOkDialogWithContent(getString(R.string.CannotConnectVideoChannelServer1)
													, null
													, getString(R.string.OK)
													, new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															dismissAlertDialog();
														}
													});
										}

									} catch (Exception e) {
										e.getStackTrace();
									}
								}
							});
	}
	@Override
	public void onSpeakingChanged(boolean isSpeaking) {
		try {
			if (!prefs.isBluetoothConnected()) {
				if (isSpeaking) {
					DLog.log(logTag, "MainActivity Earphone is plugged");

					// Both branches pick the icon the same way, by speakerphone state, and nothing
					// changes while Bluetooth is connected.
					if (audioManager2.isSpeakerphoneOn()) {
						coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
					} else coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);

				} else {
					DLog.log(logTag, "MainActivity Earphone is unPlugged");

					if (audioManager2.isSpeakerphoneOn()) {
						coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
					} else coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
				}
			}
		}
		catch (Exception e) {
			e.getStackTrace();
		}
	}
	public void openMap(String userName, String location) {
		// The map opens only after the location request is granted; the strings are passed through
		// unchanged.
		FlowManager.getInstance().request(this, new LocationCallback() {
			@Override
			public void onGranted() {
				Intent intent = new Intent(MainActivity.this, MapActivity.class);
				intent.putExtra("userName", userName);
				intent.putExtra("location", location);
				// Set before startActivity so that lifecycle handling in this activity can see
				// that a child screen was opened.
				childActivityLaunched = true;
				startActivity(intent);
			}
		});
	}
	@Override
	public void onSubscribeCanceled(ProPttChannel channel, String memberId) {
		super.onSubscribeCanceled(channel, memberId);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (channel != null) {
					DLog.log(logTag, "onSubscribeCanceled => channelID : " + channel.getChannelId() + ", memberID : " + memberId + ", memberID : " + memberId);
				}
				if (rightDrawer != null) {
					rightDrawer.refreshChannelList();
				}
			}
		});
	}
	protected void requestIgnoreBatteryOptimization() {

		try {
			// The battery-optimization exemption API exists only from Android M onward, and the
			// prompt is skipped if the exemption is already granted.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Intent intent = new Intent();
				String packageName = getPackageName();
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				if (!pm.isIgnoringBatteryOptimizations(packageName)) {
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + packageName));
					startActivity(intent);
				}
			}
		} catch (Exception e) {
			e.getStackTrace();
		}

	}

	@Override
	public void onChannelEvent(final ProPttChannel channel, int domain, String eventType, String joinId, String displayName, String failedId){
		try {
			// Events caused by this user are ignored; a null joinId throws and the catch drops the
			// event.
			if (!joinId.equals(prefs.getMyProfile().getUserId())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {

							onChannelChanged(channel, displayName);

						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				});

			}
		}
		catch (Exception e){
			e.getStackTrace();
		}

	}




}
