/*
 * Runs the watch's main screen, a one-row pager. Column 0 is the profile page and each later
 * column shows one slot from the repository's slot list. Once the stub inflates the layout, this
 * class builds the pager, the dot indicator and the menu callbacks, and starts WearableService.
 * Client events inherited from RootActivity refresh the adapter, then a post delayed by 400 ms
 * moves the pager to the foreground channel's column while a shared message overlay is shown with
 * a numeric type or hidden. Selecting a slot column changes the client's slot and makes that
 * channel the foreground, which later jumps read back.
 */
package com.lorletra.proptt.wearable.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.wearable.view.DotsPageIndicator;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.support.wearable.view.WatchViewStub;
import android.view.View;

import com.lorletra.proptt.wearable.R;
import com.lorletra.proptt.wearable.core.ProPTTChannel;
import com.lorletra.proptt.wearable.service.WearableService;
import com.lorletra.proptt.wearable.ui.fragments.MessageFragment;
import com.lorletra.proptt.wearable.ui.fragments.PresenceSubMenuFragment;
import com.lorletra.proptt.wearable.ui.fragments.ProfileFragment;
import com.lorletra.proptt.wearable.ui.fragments.SlotFragment;
import com.lorletra.proptt.wearable.ui.fragments.SubMenuFragment;
import com.lorletra.proptt.wearable.util.DLog;

import java.util.List;

public class MainActivity extends RootActivity {

    public static final int REQUEST_MIC_PERMISSION = 1000;
    private CustomViewPager pager;
    private DotsPageIndicator dotsIndicator;
    private FragmentGridPagerAdapter adapter;
    /**
     * Built when the layout is inflated and used again by onDestroy to stop the same service.
     */
    private Intent serviceIntent;
    private boolean isPage;

    /**
     * Created once per activity and reused. The adapter hands out this same profile fragment for
     * column 0, and the overlay and menus are added or removed rather than recreated.
     */
    private MessageFragment messageFragment = new MessageFragment();
    private SubMenuFragment subMenuFragment = new SubMenuFragment();
    private ProfileFragment profileFragment = new ProfileFragment();
    private PresenceSubMenuFragment presenceSubMenuFragment = new PresenceSubMenuFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // WatchViewStub inflates its layout later, so the pager and indicator exist only inside
        // this callback. Until it runs, pager, adapter and serviceIntent are null, which is why
        // several callbacks test the adapter first.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                pager = (CustomViewPager) stub.findViewById(R.id.pager);
                dotsIndicator = (DotsPageIndicator) stub.findViewById(R.id.indicator);
                setupUI();

                serviceIntent = new Intent(MainActivity.this, WearableService.class);
                startService(serviceIntent);
            }
        });
        DLog.log(TAG, "onCreate");
    }

    /**
     * super.onDestroy runs first, which unregisters this activity from client events before the
     * cleanup below.
     */
    protected void onDestroy() {
        super.onDestroy();
        DLog.log(TAG, "onDestroy");
        ProPTTChannel foreground = repository.getForegroundChannel();
        if (foreground !=null) {
            // A foreground channel in lock state 3 is unlocked and the client destroyed, and the
            // service is left running. Any other lock state, or no foreground channel, stops the
            // service instead.
            if (foreground.getLockState() == 3) {
                foreground.unlock();
                client.destroy();
            } else {
                stopService(serviceIntent);
            }
        } else {
            stopService(serviceIntent);
        }
    }

    /**
     * Needs pager and dotsIndicator to be set, so it is called only from the stub callback. It
     * ends by showing overlay type 5, which stays up until a client callback hides it.
     */
    private void setupUI() {
        adapter = new MainViewPagerAdapter(getFragmentManager());
        pager.setAdapter(adapter);
        dotsIndicator.setPager(pager);
        dotsIndicator.setDotFadeWhenIdle(false);
        dotsIndicator.setDotColorSelected(Color.parseColor("#32b4c8"));
        // Page events arrive through the indicator, which was handed the pager just above.
        dotsIndicator.setOnPageChangeListener(new GridViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int row, int column, float rowOffset, float columnOffset, int rowOffsetPixels, int columnOffsetPixels) {
                DLog.log(TAG, "onPageScrolled");
            }

            @Override
            public void onPageSelected(int row, int column) {
                // Column 0 is the profile page, so column c maps to slot index c - 1; for example,
                // column 2 selects getSlotList().get(1). With an empty list the adapter still
                // shows one placeholder slot column, and the count test skips it.
                if (column > 0) {
                    int slotCount = repository.getSlotList().size();
                    DLog.log(TAG, "onPageSelected : " + column + " isPage : " + isPage + " slotCount : " + slotCount);
                    if (slotCount > 0) {
                        ProPTTChannel channel = repository.getSlotList().get(column - 1);
                        if (channel != null) {
                            DLog.log(TAG, "channel : " + channel.getChannelName() + " slotType : " + channel.getSlotType());
                            // The slot type goes to the client and the channel becomes the
                            // foreground, which the delayed jumps in later callbacks read to pick
                            // a column.
                            client.changeSlot(channel.getSlotType());
                            repository.setForegroundChannel(channel);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removes itself on the first layout change, so it fires only once.
                pager.removeOnLayoutChangeListener(this);
            }
        });

        subMenuFragment.setOnChatClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a foreground channel, the chat detail opens for that channel's room;
                // without one, the chat list opens instead.
                ProPTTChannel channel = repository.getForegroundChannel();

                Intent intent = null;
                if (channel != null) {
                    intent = new Intent(MainActivity.this, ChatDetailActivity.class);
                    // Slot type 3 channels pass getChannelID11 as the room ID. All others pass the
                    // numeric channel ID as a string, so ID 42 becomes "42".
                    if (channel.getSlotType() == 3) {
                        intent.putExtra("chatRoomID", channel.getChannelID11());
                    } else {
                        intent.putExtra("chatRoomID", Integer.toString(channel.getChannelID()));
                    }
                } else {
                    intent = new Intent(MainActivity.this, ChatListActivity.class);
                }
                startActivity(intent);
                // Passing zero for both resources turns off the activity transition animation.
                overridePendingTransition(0,0);

                hideSubMenuFragment();
            }
        });

        subMenuFragment.setOnCloseClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSubMenuFragment();
            }
        });

        subMenuFragment.setOnReplayClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replay leaves the sub-menu open, unlike the chat and close buttons.
                client.playLastPTT();
            }
        });

        presenceSubMenuFragment.setOnBusyClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile label is updated at once, without waiting for a client callback, and
                // then the presence menu closes.
                client.presence(ProfileFragment.PRESENCE_BUSY);
                profileFragment.setPresence(getString(R.string.Busy));
                hidePresenceSubMenuFragment();
            }
        });

        presenceSubMenuFragment.setOnCloseClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePresenceSubMenuFragment();
            }
        });

        
        presenceSubMenuFragment.setOnOnlineClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                client.presence(ProfileFragment.PRESENCE_ONLINE);
                profileFragment.setPresence(getString(R.string.Online));
                hidePresenceSubMenuFragment();
            }
        });
        showMessageFragment(5);


    }

    @Override
    public void onSlotLists(List<ProPTTChannel> channelList, int voicSlotCount) {
        // Does not call super, so RootActivity's per-channel logging is skipped here.
        DLog.log(TAG, "onSlotLists slotType : " + voicSlotCount +  " adapter : " + adapter.getColumnCount(0));

        adapter.notifyDataSetChanged();
        // The jump runs on the pager's UI thread 400 ms after the adapter refresh. The target
        // column is the slot type plus one for the profile page, so slot type 2 gives column 3.
        // With no foreground channel, voicSlotCount + 1 is used instead. Paging is turned on only
        // after the jump.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (repository.getForegroundChannel() != null) {
                    int slotType = repository.getForegroundChannel().getSlotType();
                    pager.setCurrentItem(0, slotType + 1, false);
                } else {
                    pager.setCurrentItem(0, voicSlotCount + 1, false);
                }
                setPagingEnabled();
            }
        }, 400);
    }

    @Override
    public void onSlotAdded(ProPTTChannel proPTTChannel) {
        // super only logs the added channel.
        super.onSlotAdded(proPTTChannel);
        if (adapter != null) {
            DLog.log(TAG, "onSlotAdded : " + proPTTChannel.getSlotType());
            adapter.notifyDataSetChanged();

            // The loop only ever breaks and changes no state, so it has no effect.
            for (ProPTTChannel channel : repository.getSlotList()) {
                if (channel.getChannelID() == proPTTChannel.getChannelID()
                        || !proPTTChannel.equals(repository.getForegroundChannel())) {
                    break;
                }
            }

            // Moves only when a foreground channel exists; otherwise the pager stays on its
            // current column.
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProPTTChannel foreground = repository.getForegroundChannel();
                    if (foreground != null) {
                        pager.setCurrentItem(0, foreground.getSlotType() + 1, false);
                    }
                }
            }, 400);

            hideMessageFragment();
        }

        hideMessageFragment();
        new SlotFragment().changeUi(proPTTChannel);
    }

    @Override
    public void onSlotRemoved(ProPTTChannel proPTTChannel) {
        // Losing the foreground slot records the first remaining slot as previous, shows message
        // type 6 and returns to the profile page. No previous slot is recorded if the list is empty.
        if (repository.getForegroundChannel() != null && proPTTChannel.getChannelID() == repository.getForegroundChannel().getChannelID()) {
            if (!repository.getSlotList().isEmpty()) {
                repository.setPreviousChannel(repository.getSlotList().get(0));
            }
            showMessageFragment(6);
            pager.setCurrentItem(0, 0, false);
        }

        // The adapter is null until the stub's layout is inflated, so the refresh is skipped
        // before then.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onConnected() {
        DLog.log(TAG, "onConnected");
        // No slots hides the overlay. Slots with no foreground channel record the first slot as
        // previous and show type 6. A foreground channel hides the overlay.
        if (repository.getSlotList().size() == 0) {
            hideMessageFragment();
        } else {
            if (repository.getForegroundChannel() == null) {
                repository.setPreviousChannel(repository.getSlotList().get(0));
                showMessageFragment(6);
            } else {
                hideMessageFragment();
            }
        }
    }

    @Override
    public void onDisconnected(int networkStatus) {
        DLog.log(TAG, "onDisconnected reason : " + networkStatus);
        // Status 2 and status 1 each show an overlay of the same number. Any other value,
        // including 0, shows type 3.
        if (networkStatus == 2) {
            showMessageFragment(2);
        } else if (networkStatus == 1) {
            showMessageFragment(1);
        } else {
            showMessageFragment(3);
        }
    }

    @Override
    public void onBluetoothConnected() {
        DLog.log(TAG, "onBluetoothConnected");
    }

    @Override
    public void onBluetoothDisConnected() {
        DLog.log(TAG, "onBluetoothDisConnected");

        // Bluetooth loss shows overlay type 4, and onBluetoothConnected only logs, so the overlay
        // stays until another callback hides it.
        showMessageFragment(4);
    }

    private void showMessageFragment(int type) {
        DLog.log(TAG, "showMessageFragment type: " + type);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        messageFragment.setCurrentType(type);
        // replace removes every fragment already in layout_root, so an open sub-menu or presence
        // menu closes with it.
        fragmentTransaction.replace(R.id.layout_root, messageFragment);
        fragmentTransaction.detach(messageFragment);
        // Commit may run after state is saved, since client callbacks can arrive at any time; the
        // overlay is then not restored on recreation. The detach runs before the attach is
        // committed: in one transaction the two cancel out and the old type's view stays.
        fragmentTransaction.commitAllowingStateLoss();
        // Runs the queued transaction now, so the attach below is applied as a separate, later
        // transaction.
        getFragmentManager().executePendingTransactions();
        getFragmentManager().beginTransaction().attach(messageFragment).commitAllowingStateLoss();

        // The repository stays not clickable while the overlay is up; hideMessageFragment sets it
        // back to true.
        repository.setClickable(false);
    }

    private void hideMessageFragment() {
        DLog.log(TAG, "hideMessageFragment messageFragment : " + messageFragment);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.remove(messageFragment);
        fragmentTransaction.commitAllowingStateLoss();

        repository.setClickable(true);
    }

    /**
     * Single-row adapter over the slot list. It reads the repository on every call, so
     * notifyDataSetChanged is enough to reflect slot changes.
     */
    public class MainViewPagerAdapter extends FragmentGridPagerAdapter {

        public MainViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        public int getColumnCount(int i) {
            // Counts the slots plus one profile column, with an empty list counted as one
            // placeholder slot: 3 slots give 4 columns, and 0 slots give 2. The row argument is
            // ignored.
            int pageCount = repository.getSlotList().size();

            if (pageCount == 0)
                pageCount = 1;

            return pageCount + 1;
        }

        @Override
        public Fragment getFragment(int row, int col) {
            // Column 0 returns the shared profileFragment instead, so the new slot fragment is
            // used only for slot columns.
            SlotFragment slotFragment = new SlotFragment();
            if (col == 0) {
                // The listener is set again each time column 0 is requested. A long press opens
                // the presence menu, and returning false reports the long click as not consumed.
                profileFragment.setOnBackgroundLongClick(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showPresenceSubMenuFragment();
                        return false;
                    }
                });

                return profileFragment;
            } else {
                DLog.log(TAG, "repository.getSlotList() : " + repository.getSlotList().size());

                // With an empty list, the placeholder column gets a slot fragment with no channel
                // set.
                if (repository.getSlotList().size() > 0) {
                    slotFragment.setChannel(repository.getSlotList().get(col - 1));
                }
            }

            // A long press on a slot page opens the sub-menu.
            slotFragment.setOnBackgroundLongClick(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showSubMenuFragment();
                    return false;
                }
            });
            return slotFragment;

        }
    }

    private void showSubMenuFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        // Uses add rather than replace, so the menu sits on top of whatever is already in
        // layout_root, including the overlay.
        fragmentTransaction.add(R.id.layout_root, subMenuFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showPresenceSubMenuFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        fragmentTransaction.add(R.id.layout_root, presenceSubMenuFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void hideSubMenuFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Fades the menu out on removal; showing it uses no animation.
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

        fragmentTransaction.remove(subMenuFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void hidePresenceSubMenuFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

        fragmentTransaction.remove(presenceSubMenuFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onAppIsRunning(boolean running) {
        DLog.log(TAG, "onAppIsRunning running : " + running);
        // Only a false report shows overlay type 0; true leaves the overlay as it is.
        if (running == false) {
            showMessageFragment(0);
        }
    }

    @Override
    public void onMyInfo(String userID, String userName, String presence) {
        // The profile fragment is updated on the calling thread; only the adapter and pager work
        // is moved to the UI thread.
        profileFragment.onMyInfo(userID, userName, presence);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                // After 400 ms the pager goes to column 0 and then, in the same run and without
                // animation, to the foreground slot type plus one. With no foreground channel it
                // goes to column 1. For example, slot type 0 ends on column 1 either way.
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(0, 0, false);

                        if (repository.getForegroundChannel() != null) {
                            int slotType = repository.getForegroundChannel().getSlotType();
                            pager.setCurrentItem(0, slotType + 1, false);

                        } else {
                            pager.setCurrentItem(0, 1, false);
                        }
                    }
                }, 400);
            }
        });


    }

    @Override
    public void onProfileImageReceived(final Bitmap profileImage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike onMyInfo and onProfileUpdate, the profile fragment here is updated inside
                // the UI-thread runnable.
                profileFragment.onProfileImageReceived(profileImage);

                adapter.notifyDataSetChanged();
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(0, 0, false);
                        if (repository.getForegroundChannel() != null) {
                            int slotType = repository.getForegroundChannel().getSlotType();
                            pager.setCurrentItem(0, slotType + 1, false);

                        } else {
                            pager.setCurrentItem(0, 1, false);
                        }
                    }
                }, 400);
            }
        });
    }

    @Override
    public void onProfileUpdate(String userName, String presence) {
        profileFragment.onProfileUpdate(userName, presence);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pager.setCurrentItem(0, 0, false);
                        if (repository.getForegroundChannel() != null) {
                            int slotType = repository.getForegroundChannel().getSlotType();
                            pager.setCurrentItem(0, slotType + 1, false);

                        } else {
                            pager.setCurrentItem(0, 1, false);
                        }
                    }
                }, 400);
            }
        });
    }

    @Override
    public void onSlotChanged(ProPTTChannel channel) {
        // Paging is enabled before the null check, so it happens for a null channel too.
        setPagingEnabled();
        if (channel != null) {
            DLog.log(TAG, "onSlotChanged channel.getSlotType() : " + channel.getSlotType());
            // The column comes from the channel's position in the slot list, matched by channel
            // ID, rather than from its slot type. A channel at index 1 gives column 2.
            int slotType = 1;
            for (ProPTTChannel ch : repository.getSlotList()) {
                if (ch.getChannelID() == channel.getChannelID()) {
                    break;
                }
                slotType ++;
            }

            // This call omits the false flag that the other jumps in this class pass.
            pager.setCurrentItem(0, slotType);
            hideMessageFragment();
        } else {
            // A null channel shows overlay type 6 and records the current foreground channel,
            // possibly null, as the previous channel.
            showMessageFragment(6);
            repository.setPreviousChannel(repository.getForegroundChannel());
        }
    }

    @Override
    public void onChannelUpdate(ProPTTChannel channel) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // The log dereferences channel, so a null channel throws here.
            DLog.log(TAG, "onChannelUpdate : " + channel.getSlotType() + " isPage : " + isPage);
            for (ProPTTChannel ch : repository.getSlotList()) {
                if (ch.getChannelID() == channel.getChannelID()
                        || repository.getForegroundChannel() != channel) {
                    break;
                }
            }
            // Same jump as the profile callbacks: column 0 first, then the foreground slot type
            // plus one, or column 1 with no foreground channel.
            pager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(0, 0, false);
                    if (repository.getForegroundChannel() != null) {
                        int slotType = repository.getForegroundChannel().getSlotType();
                        pager.setCurrentItem(0, slotType + 1, false);

                    } else {
                        pager.setCurrentItem(0, 1, false);
                    }
                }
            }, 400);
            hideMessageFragment();

        }
    }

    /**
     * Called after the jump in onSlotLists and at the start of onSlotChanged; the flag is passed
     * on to CustomViewPager.
     */
    public void setPagingEnabled() {
        pager.setPagingEnabled(true);
    }

    public void setPagingDisabled() {
        pager.setPagingEnabled(false);
    }
}
