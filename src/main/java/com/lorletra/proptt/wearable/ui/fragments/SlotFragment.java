/*
 * Drives one channel slot page on the watch. It shows the channel name, the joined-user count, a
 * lock button whose icon reflects who holds the talk lock, the current locker names and a
 * countdown of remaining talk time. The fragment registers itself as a listener on its channel in
 * setChannel and unregisters in onDestroy, and channel callbacks such as onLocked, onUnLocked,
 * onJoined and onLeaved redraw the button and labels. Views exist only after the WatchViewStub
 * finishes inflating, and at that point the current channel state is replayed through those same
 * callbacks. Touches on the lock button go to the static key handlers, which lock or unlock after
 * a microphone permission check, and a one-second Timer drives the countdown on the UI thread.
 */
package com.lorletra.proptt.wearable.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lorletra.proptt.wearable.R;
import com.lorletra.proptt.wearable.core.ProPTTChannel;
import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.events.ProPTTChannelEvents;
import com.lorletra.proptt.wearable.ui.MainActivity;
import com.lorletra.proptt.wearable.util.DLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SlotFragment extends Fragment implements ProPTTChannelEvents {

    // Lock states: 0 free, 2 requesting, 3 held by me, 4 held by another user
    public static void handlePressAndHoldKeyDown(Activity activity, ProPTTChannel ch, int lockType) {
        // Press-and-hold key down. From free (0) it sets the requested lock type and locks. While
        // requesting (2) or holding (3) it unlocks instead. While another user holds the lock (4)
        // it marks a lock request with setRequestLockWhenLocking before calling lock.
        // micPermission returns true when RECORD_AUDIO is missing, so in that case locking is
        // skipped and only the permission request is made. Any other state does nothing.
        if(ch != null) {
            int lockState = ch.getLockState();

            switch (lockState)
            {
                case 0:
                {
                    if( !micPermission(activity) )
                    {
                        ch.setLockType(lockType);
                        ch.lock();
                    }
                    break;
                }
                case 2:
                case 3:
                {
                    ch.unlock();
                    break;
                }
                case 4:
                {
                    if( !micPermission(activity) )
                    {
                        ch.setRequestLockWhenLocking(true, lockType);
                        ch.lock();
                    }
                    break;
                }
            }
        }
    }
    /**
     * Toggle mode acts only on key release. States 0, 2 and 3 behave as in the press-and-hold key
     * down. In state 4 each release flips the pending request flag, so one tap tries to lock and
     * the next tap, while the other user still holds the lock, calls unlock.
     */
    public static void handleToggleKeyUp(Activity activity, ProPTTChannel ch, int lockType)
    {
        if(ch != null){
            int lockState = ch.getLockState();

            switch (lockState)
            {
                case 0:
                {
                    if( !micPermission(activity) )
                    {
                        ch.setLockType(lockType);
                        ch.lock();
                    }
                    break;
                }
                case 2:
                case 3:
                {
                    ch.unlock();
                    break;
                }
                case 4:
                {
                    // The flag is read back after being set, so the branch follows the new value:
                    // if it was false before, lock() is tried; if it was true before, unlock()
                    // runs.
                    ch.setRequestLockWhenLocking(!ch.isRequestLockWhenLocking(), lockType);
                    if(ch.isRequestLockWhenLocking()) {
                        if(!micPermission(activity)) {
                            ch.lock();
                        }
                    } else {
                        ch.unlock();
                    }
                    break;
                }
            }
        }
    }
    /**
     * Press-and-hold release clears any pending request for this lock type and calls unlock,
     * whatever the current state.
     */
    public static void handlePressAndHoldKeyUp(ProPTTChannel ch, int lockType)
    {
        if(ch != null) {
            ch.setRequestLockWhenLocking(false, lockType);
            ch.getLockState();
            ch.unlock();
        }
    }


    private ImageButton btnCoverLock;

    private TextView channelName;
    /**
     * Set in onAttach only when the context is a MainActivity; the paging calls below go through
     * it.
     */
    private MainActivity activity;
    private TextView textMainUsers;
    private View.OnLongClickListener onBackgroundLongClick;
    private TextView lockerText;
    private TextView bottomLockerText;
    private ProPTTChannel channel;
    /**
     * Ticks elapsed since the countdown started. Each timer tick adds one, and the label shows
     * curTot minus this value.
     */
    private int totProcess = 0;
    private TextView text_tot;
    /**
     * Non-null only while a countdown runs; startTOTTimer checks it so repeated lock events do not
     * start a second timer.
     */
    private Timer totTimer;
    /**
     * True while this user is the uploader of a shared video; it stops onUnLocked from re-enabling
     * paging.
     */
    private boolean isVideoShare = false;
    private boolean isCall = false;
    /**
     * Holds the emergency level given to onRequestLock. While above zero, it is counted down once
     * per tick in place of the normal talk-time countdown.
     */
    private int emergencyTOT;

    protected PTTRepository repository;

    private final String TAG = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fetched before inflation because the layout listener and every channel callback read the
        // user ID and the call state from it.
        repository = PTTRepository.getInstance(getActivity());

        View root = inflater.inflate(R.layout.fragment_channel, container, false);
        // WatchViewStub inflates its round or rectangular layout after this method returns, so
        // every view field stays null until the listener below runs; callbacks that arrive earlier
        // see null views.
        WatchViewStub stub2 = (WatchViewStub) root.findViewById(R.id.watch_view_stub2);
        stub2.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {

                btnCoverLock = (ImageButton) stub2.findViewById(R.id.btn_cover_lock);
                channelName = (TextView) stub2.findViewById(R.id.channel_name);
                textMainUsers = (TextView) stub2.findViewById(R.id.text_main_users);
                text_tot = (TextView) stub2.findViewById(R.id.text_tot);
                lockerText = (TextView) stub2.findViewById(R.id.locker_text);
                bottomLockerText = (TextView) stub2.findViewById(R.id.bottom_locker_text);
                // The long-click listener is read only here, so setOnBackgroundLongClick must be
                // called before the stub finishes inflating.
                stub2.findViewById(R.id.layout_channel_background).setOnLongClickListener(onBackgroundLongClick);

                if(channel != null)
                {
                    // Channel number "0" shows the bare name; any other number is prefixed, e.g.
                    // number 5 and name Ops gives "[5] Ops".
                    if(channel.getChannelNo().equals("0")) {
                        channelName.setText(channel.getChannelName());
                    } else {
                        channelName.setText("[" + channel.getChannelNo() + "] " + channel.getChannelName());
                    }
                    if(channel.isConnected()) {
                        textMainUsers.setText(Integer.toString(channel.getJoinedUserCount()));

                        // In slot type 3 the lock button is disabled while only one user has
                        // joined. Otherwise the current lock state is replayed through onLocked,
                        // onRequestLock or onUnLocked to draw the button and labels.
                        if(channel.getSlotType() == 3) {
                            if(channel.getJoinedUserCount() == 1) {
                                btnCoverLock.setEnabled(false);
                                btnCoverLock.setImageResource(R.drawable.wear_lock_disable);
                            } else {
                                int lockState = channel.getLockState();

                                if( lockState == 3 || lockState == 4 ) {
                                    onLocked(channel, channel.getLockIndex(), channel.getLockerID(), channel.getLastLockerName());
                                } else if( lockState == 2 ) {
                                    onRequestLock(channel, 0);
                                } else {
                                    onUnLocked(channel, channel.getLockIndex(), channel.getLockerID(), channel.getLockerName());
                                }
                            }
                        } else {
                            int lockState = channel.getLockState();
                            int masterLockState = channel.getMasterLockState();

                            if( lockState == 3 || lockState == 4 ) {
                                // Lock index 0 means the normal button holds the lock, so the last
                                // normal locker name is passed; any other index passes the last
                                // master locker name.
                                if(channel.getLockIndex() == 0) {
                                    onLocked(channel, channel.getLockIndex(), channel.getLockerID(), channel.getLastLockerName());
                                } else {
                                    onLocked(channel, channel.getLockIndex(), channel.getLockerID(), channel.getLastMasterLockerName());
                                }
                            } else if( lockState == 2 ) {
                                onRequestLock(channel, 0);
                            } else {
                                onUnLocked(channel, channel.getLockIndex(), channel.getLockerID(), channel.getLockerName());
                            }
                        }

                        // An active call overrides whatever the lock replay drew and leaves the
                        // button disabled.
                        if(repository.isCalling()) {
                            btnCoverLock.setEnabled(false);
                            btnCoverLock.setImageResource(R.drawable.wear_lock_disable);
                        }
                    } else {
                        // A disconnected channel shows "-" for the user count and a disabled
                        // button.
                        textMainUsers.setText("-");
                        btnCoverLock.setEnabled(false);
                        btnCoverLock.setImageResource(R.drawable.wear_lock_disable);
                    }

                    btnCoverLock.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // Touches are ignored entirely while the repository reports the UI as
                            // not clickable.
                            if( repository.isClickable()) {
                                if(channel != null) {
                                    // In toggle mode (push-to-talk type 1) key-down is ignored and
                                    // all work happens on release. In any other mode, down tries
                                    // to lock and up, outside or cancel releases. Lock type 2 is
                                    // passed for this on-screen button.
                                    if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
                                        if ((repository.getPushToTalkType() == 1)) {
                                            //toggle
                                        } else {
                                            handlePressAndHoldKeyDown(getActivity(), channel, 2);
                                        }

                                    } else if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_OUTSIDE) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                                        if ((repository.getPushToTalkType() == 1)) {
                                            handleToggleKeyUp(getActivity(), channel, 2);
                                        } else {
                                            handlePressAndHoldKeyUp(channel, 2);
                                        }
                                    }
                                }
                            }
                            // Returning false lets the button's own touch handling run as well.
                            return false;
                        }
                    });

                    // Paging between slots is disabled while this user holds the lock (3) or a
                    // video share is active, so the pager cannot be swiped away from this slot.
                    if( channel.getLockState() == 3 ) {
                        activity.setPagingDisabled();
                    }

                    if( channel.isVideoShare() ) {
                        isVideoShare = true;
                        activity.setPagingDisabled();
                    }

                } else{
                    // With no channel assigned, only a prompt string is shown and no touch
                    // listener is attached.
                    channelName.setText(R.string.ConnectChannel);
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(channel != null) {
            DLog.log(TAG, "onResume channel : " + channel.getChannelName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(channel != null) {
            DLog.log(TAG, "onPause channel : " + channel.getChannelName());
        }
    }

    public ProPTTChannel getChannel() {
        return channel;
    }

    /**
     * Removing before adding keeps this fragment registered once, even when the same channel is
     * set again. It must be called before the stub finishes inflating for the layout listener to
     * draw the initial state.
     */
    public void setChannel(ProPTTChannel ch) {
        channel = ch;

        if(ch != null) {
            channel.getEvents().remove(this);
            channel.getEvents().add(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity){
            activity = (MainActivity) context;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the channel so callbacks stop reaching this fragment's views.
        super.onDestroy();
        if(channel != null) {
            channel.getEvents().remove(this);
        }
    }

    @Override
    public void onPTTChannelError(ProPTTChannel ch, int reasonCode, String receiverName){
    }

    @Override
    public void onRequestLock(ProPTTChannel ch, int emergencyLevel) {
        // The emergency level is stored as the starting value of the emergency countdown shown by
        // handleTOT. A level above zero picks the urgent icon and SOS text colour; zero picks the
        // requesting icon and white text.
        setEmergencyTOT(emergencyLevel);
        if(emergencyLevel > 0) {
            btnCoverLock.setImageResource(R.drawable.wear_lock_by_urgent);

            // getResources throws when the fragment is not attached, so the colour is changed only
            // while it is added.
            if(getActivity() != null && isAdded()) {
                text_tot.setTextColor(getResources().getColor(R.color.sos_color, null));
            }
        } else {
            btnCoverLock.setImageResource(R.drawable.wear_lock_by_requesting);

            if(getActivity() != null && isAdded()) {
                text_tot.setTextColor(getResources().getColor(R.color.white, null));
            }
        }
    }

    @Override
    public void onRequestLockCanceled(ProPTTChannel ch) {
        // Clears the emergency countdown, then restores the icon from the lock state: another user
        // still holding (4) shows the other-locker icon, and anything else shows the free icon.
        setEmergencyTOT(0);

        if(getActivity() != null && isAdded()) {
            text_tot.setTextColor(getResources().getColor(R.color.white, null));
        }

        if( ch.getLockState() == 4 )
        {
            btnCoverLock.setImageResource(R.drawable.wear_lock_by_other);
        }
        else
        {
            btnCoverLock.setImageResource(R.drawable.wear_lock_un);
        }
    }

    @Override
    public void onLocked(ProPTTChannel ch, int lockIndex, String lockerID, String lockerName){
        // Channel events can arrive before the stub inflates its views; this early return avoids
        // touching null views.
        if(btnCoverLock == null) {
            return;
        }

        // When neither the normal nor the master lock is in state 3 or 4, the button is drawn free
        // and enabled.
        if( ch.getLockState() != 3 &&
                ch.getLockState() != 4 &&
                ch.getMasterLockState() != 3 &&
                ch.getMasterLockState() != 4 )
        {
            btnCoverLock.setImageResource(R.drawable.wear_lock_un);

            btnCoverLock.setEnabled(true);
        }
        else
        {
            btnCoverLock.setEnabled(true);

            if(lockIndex == 0)  //일반 버튼으로부터 Locked 이벤트!!
            {
                // This user holds the lock: no locker name is shown, and paging stays disabled
                // until the unlock event.
                if (lockerID.equals(repository.getMyID()))
                {
                    lockerText.setText("");
                    btnCoverLock.setImageResource(R.drawable.wear_lock_by_me);
                    activity.setPagingDisabled();
                }
                else
                {
                    // Remembered so later redraws, such as the layout replay or a master unlock,
                    // can show this locker's name.
                    ch.setLastLockerName(lockerName);

                    btnCoverLock.setImageResource(R.drawable.wear_lock_by_other);

                    int lockState = channel.getLockState();
                    int masterLockState = channel.getMasterLockState();

                    // Names are drawn only when this user is neither holding (3) nor requesting
                    // (2). When both the normal and master locks are held by others, the normal
                    // locker appears on top in white and the master locker below in the master
                    // colour.
                    if (lockState != 3 && lockState != 2)
                    {
                        if (lockState == 4 && masterLockState == 4)
                        {
                            lockerText.setText(lockerName);
                            lockerText.setTextColor(lockerText.getResources().getColor(R.color.white));
                            bottomLockerText.setText(channel.getLastMasterLockerName());
                            bottomLockerText.setTextColor(bottomLockerText.getResources().getColor(R.color.master_lock_receive_text));
                        }
                        else
                        {
                            lockerText.setText(lockerName);
                            lockerText.setTextColor(lockerText.getResources().getColor(R.color.white));
                        }
                    }
                }

                // Both this user's and others' normal locks start the talk-time countdown;
                // startTOTTimer does nothing if one is already running.
                startTOTTimer();
            }
            else //마스터버튼으로 인한 Locked 이벤트!!
            {
                // A master lock held by this user shows no name.
                if(ch.getMasterLockState() == 3)
                {
                    lockerText.setText("");
                }
                else if(ch.getMasterLockState() == 4)
                {
                    // Stored so a later normal lock or unlock can still show the master locker in
                    // the bottom or main label.
                    ch.setLastMasterLockerName(lockerName);

                    int lockState = channel.getLockState();
                    int masterLockState = channel.getMasterLockState();

                    if (lockState != 3 && lockState != 2)
                    {
                        // With both locks held by others, the same two-line layout as the normal
                        // branch is drawn and the countdown starts. With only the master lock
                        // held, the master locker takes the main label in the master colour.
                        if (lockState == 4 && masterLockState == 4)
                        {
                            btnCoverLock.setImageResource(R.drawable.wear_lock_by_other);

                            startTOTTimer();

                            lockerText.setText(this.channel.getLastLockerName());
                            lockerText.setTextColor(lockerText.getResources().getColor(R.color.white));
                            bottomLockerText.setText(lockerName);
                            bottomLockerText.setTextColor(bottomLockerText.getResources().getColor(R.color.master_lock_receive_text));
                        }
                        else
                        {
                            lockerText.setText(lockerName);
                            lockerText.setTextColor(lockerText.getResources().getColor(R.color.master_lock_receive_text));
                        }
                    }

                    // A master lock alone leaves the normal lock free, so the button stays enabled
                    // with the free icon.
                    if( ch.getLockState() == 0 )
                    {
                        btnCoverLock.setImageResource(R.drawable.wear_lock_un);
                        btnCoverLock.setEnabled(true);
                    }
                }
            }
        }

        // Runs after every branch: if this user has an entry in the channel's receiver users, the
        // button is disabled and keeps whatever icon was drawn.
        if(this.channel.getReceiverUsers() != null && this.channel.getReceiverUsers().opt(repository.getMyID()) != null){
            btnCoverLock.setEnabled(false);
        }
    }

    @Override
    public void onUnLocked(ProPTTChannel ch, int lockIndex, String lockerID, String lockerName) {

        // The bottom label holds a second name only while both locks are held, so it is cleared on
        // any unlock.
        bottomLockerText.setText("");

        int lockState = channel.getLockState();
        int masterLockState = channel.getMasterLockState();

        // Index 0 is the release of the normal lock. It clears the emergency countdown, restores
        // the button unless a call is active, and stops the talk-time countdown. Paging is
        // re-enabled only when the foreground channel exists, is not sharing video and is not held
        // by this user, and no video share of this user's is flagged.
        if(lockIndex == 0)
        {
            setEmergencyTOT(0);

            if(getActivity() != null && isAdded()) {
                text_tot.setTextColor(getResources().getColor(R.color.white, null));
            }

            if(!repository.isCalling()) {
                btnCoverLock.setImageResource(R.drawable.wear_lock_un);
                btnCoverLock.setEnabled(true);
            }

            stopTOTTimer();

            if(repository.getForegroundChannel() != null && !repository.getForegroundChannel().isVideoShare() && repository.getForegroundChannel().getLockState() != 3 && !isVideoShare)
            {
                activity.setPagingEnabled();
            }

            // changeUi can disable the button again right after it was enabled, when this user is
            // listed as a receiver.
            changeUi(ch);

            // If a master lock by another user remains, that locker's name moves into the main
            // label.
            if(masterLockState == 4)
            {
                lockerText.setText(channel.getLastMasterLockerName());
                lockerText.setTextColor(lockerText.getResources().getColor(R.color.master_lock_receive_text));
            }
            else
            {
                lockerText.setText("");

            }
        }
        else
        {
            // A master lock release: if a normal lock by another user remains, its last locker
            // name is shown in white.
            if(lockState == 4)
            {
                lockerText.setText(channel.getLastLockerName());
                lockerText.setTextColor(lockerText.getResources().getColor(R.color.white));
            }
            else
            {
                lockerText.setText("");
            }
        }
    }

    @Override
    public void onJoined(ProPTTChannel ch, String sessionID, String senderName, int selectedChannelMembers) {
        // Views are null until the stub inflates, so the count update and everything below are
        // skipped until then.
        if(textMainUsers == null) {
            return;
        }
        textMainUsers.setText(Integer.toString(selectedChannelMembers));

        // Slot type 3 re-evaluates the button as the layout replay does, though onLocked receives
        // the current locker name rather than the last one.
        if(channel.getSlotType() == 3) {
            if(channel.getJoinedUserCount() == 1) {
                btnCoverLock.setEnabled(false);
                btnCoverLock.setImageResource(R.drawable.wear_lock_disable);
            } else {
                int lockState = channel.getLockState();

                if( lockState == 3 || lockState == 4 ) {
                    onLocked(channel, channel.getLockIndex(), channel.getLockerID(), channel.getLockerName());
                } else if( lockState == 2 ) {
                    onRequestLock(channel, 0);
                } else {
                    onUnLocked(channel, channel.getLockIndex(), channel.getLockerID(), channel.getLockerName());
                }
            }
        } else {
            // Other slot types react only when this user is a receiver (disable) or the joining
            // session is this user (enable with the free icon).
            if(ch.getReceiverUsers() != null && ch.getReceiverUsers().opt(repository.getMyID()) != null) {
                btnCoverLock.setEnabled(false);
                btnCoverLock.setImageResource(R.drawable.wear_lock_disable);
            } else if(sessionID.equals(repository.getMyID())) {
                btnCoverLock.setEnabled(true);
                btnCoverLock.setImageResource(R.drawable.wear_lock_un);
            }
        }
    }

    @Override
    public void onLeaved(ProPTTChannel ch, String sessionID, String senderName, int selectedChannelMembers) {
        // A leave by this user disables the button and replaces the count just written with "-".
        // In slot type 3, a leave by someone else re-runs the one-user check and the lock replay.
        textMainUsers.setText(Integer.toString(selectedChannelMembers));

        if(channel.getSlotType() == 3) {
            if(sessionID.equals(repository.getMyID())) {
                btnCoverLock.setEnabled(false);
                btnCoverLock.setImageResource(R.drawable.wear_lock_disable);
                textMainUsers.setText("-");
            } else {
                if(channel.getJoinedUserCount() == 1) {
                    btnCoverLock.setEnabled(false);
                    btnCoverLock.setImageResource(R.drawable.wear_lock_disable);
                } else {
                    int lockState = channel.getLockState();

                    if( lockState == 3 || lockState == 4 ) {
                        onLocked(channel, channel.getLockIndex(), channel.getLockerID(), channel.getLockerName());
                    } else if( lockState == 2 ) {
                        onRequestLock(channel, 0);
                    } else {
                        onUnLocked(channel, channel.getLockIndex(), channel.getLockerID(), channel.getLockerName());
                    }
                }
            }
        } else {
            if(sessionID.equals(repository.getMyID())) {
                btnCoverLock.setEnabled(false);
                btnCoverLock.setImageResource(R.drawable.wear_lock_disable);
                textMainUsers.setText("-");
            }
        }
    }

    @Override
    public void onCallStart(){
        // The talk lock is blocked for the whole call; onCallEnd decides how to restore it.
        btnCoverLock.setEnabled(false);
        btnCoverLock.setImageResource(R.drawable.wear_lock_disable);
    }

    @Override
    public void onCallEnd() {

        // If another user holds the lock when the call ends, only the icon changes, and the
        // enabled flag stays as onCallStart left it.
        if(channel.getLockState() != 4) {
            btnCoverLock.setEnabled(true);
            btnCoverLock.setImageResource(R.drawable.wear_lock_un);
        } else {
            btnCoverLock.setImageResource(R.drawable.wear_lock_by_other);
        }
    }

    @Override
    public void onVideoShared(ProPTTChannel ch) {
        DLog.log(TAG,"onVideoShared : " + channel.getVideoUploader() + " " + repository.getMyID());
        // Paging is disabled only when this user is the uploader of the shared video.
        if(channel.getVideoUploader().equals(repository.getMyID())) {
            isVideoShare = true;
            activity.setPagingDisabled();
        }
    }

    @Override
    public void onVideoUnshared(ProPTTChannel ch) {
        // Clears the flag and enables paging for any unshare, without checking the lock state.
        isVideoShare = false;
        activity.setPagingEnabled();
    }

    public void setOnBackgroundLongClick(View.OnLongClickListener onBackgroundLongClick) {
        this.onBackgroundLongClick = onBackgroundLongClick;
    }

    private void startTOTTimer() {
        if( channel != null ) {
            // A null timer means no countdown is running. The first tick fires after one second
            // and then every second on the Timer's own thread. A current TOT of 0 is reset to the
            // full TOT, e.g. tot 60 shows 60 at once and 59 after the first tick.
            if(totTimer == null) {
                totTimer = new Timer();
                totTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handleTOT();
                    }
                }, 1000, 1000);

                if(channel.getCurTot() == 0) {
                    channel.setCurTot(channel.getTot());
                }
                text_tot.setText("" + channel.getCurTot());

                totProcess = 0;
            }
        }
    }

    /**
     * Cancels the timer, clears the label, and resets both the elapsed count and the channel's
     * current TOT to its full value, so the next start counts down from the top again.
     */
    private void stopTOTTimer() {
        if( channel != null ) {
            if(totTimer != null) {
                totTimer.cancel();
                totTimer = null;
            }
            text_tot.setText("");
            totProcess = 0;
            channel.setCurTot(channel.getTot());
        }
    }

    private void handleTOT() {

        if(getActivity() != null) {
            // Timer callbacks run off the main thread, so each tick posts its view work to the UI
            // thread; ticks are dropped while the fragment has no activity.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (channel != null) {
                        // The elapsed count advances on every tick, including ticks where the
                        // label is blank because the lock is free.
                        totProcess++;

                        if (channel.getLockState() == 0) {
                            text_tot.setText("");
                        } else {
                            // The repository's channel map is checked on each tick to detect that
                            // this channel has been removed.
                            ProPTTChannel ch = repository.getChannels().get(channel.getChannelID());

                            if (ch != null) {
                                // An emergency countdown replaces the normal one: level 10 shows
                                // 9, 8, 7 on successive ticks. Otherwise the label shows curTot
                                // minus elapsed, e.g. 60 after 3 ticks shows 57.
                                if (getEmergencyTOT() > 0) {
                                    emergencyTOT--;
                                    text_tot.setText("" + emergencyTOT);
                                } else {
                                    text_tot.setText("" + (channel.getCurTot() - totProcess));
                                }
                            } else {
                                // The channel is gone from the repository: disable the slot and refresh the list
                                btnCoverLock.setEnabled(false);
                                btnCoverLock.setImageResource(R.drawable.wear_lock_disable);

                                textMainUsers.setText("-");

                                stopTOTTimer();

                                // The ID is removed first, so the slot list handed to the activity
                                // is read after the removal.
                                repository.getChannels().remove(channel.getChannelID());

                                List<ProPTTChannel> list = repository.getSlotList();
                                activity.onSlotLists(list, 0);
                            }
                        }
                    }
                }
            });
        }
    }

    private static boolean micPermission(Activity activity)
    {
        // Returns true when RECORD_AUDIO is not yet granted, after asking for it. Callers skip
        // locking in that case, so the user must press again once permission is granted.
        boolean result = false;

        int microPhonePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        if (microPhonePermission != PackageManager.PERMISSION_GRANTED) {
            getMicCameraPermission(activity, microPhonePermission);
            result = true;
        }

        return result;
    }

    private static void getMicCameraPermission(Activity activity, int permissions) {
        if (permissions != PackageManager.PERMISSION_GRANTED) {
            String[] permissionsReq = new String[]{Manifest.permission.RECORD_AUDIO};
            // Request code 1000 identifies this request in the activity's permission result
            // callback.
            ActivityCompat.requestPermissions(activity, permissionsReq, 1000);
        }
    }

    private void setEmergencyTOT(int emergencyTOT) {
        this.emergencyTOT = emergencyTOT;
    }

    private int getEmergencyTOT() {
        return emergencyTOT;
    }

    public void changeUi(ProPTTChannel ch) {
        // Disables the button when this user has an entry in the channel's receiver users;
        // otherwise the button is left as it is.
        if(ch.getReceiverUsers() != null && ch.getReceiverUsers().opt(repository.getMyID()) != null){
            btnCoverLock.setEnabled(false);
            btnCoverLock.setImageResource(R.drawable.wear_lock_disable);
        }
    }
}
