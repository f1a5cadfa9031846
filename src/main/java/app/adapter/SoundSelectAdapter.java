/*
 * Backs a list of selectable tones for one of eight modes, chosen by the int passed to the
 * constructor. The constructor fills the rows with built-in tones plus one trailing custom row,
 * and it marks the row that matches the tone now stored in PTTRepository2. Tapping a preset row
 * records its enum value and plays a preview through a shared MediaPlayer. Tapping the custom row
 * checks the storage-read permission and opens the system audio picker with a mode-specific
 * request code. The host Activity later calls applySelection to save the preset or the picked
 * file, and calls releasePlayer when it is done.
 */
package app.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorletra.proptt.R;

import app.model.PlayMode;
import app.model.ProPttClient;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.ArrayList;

/**
 * State is shared between the rows and the host: each row's click listener changes selectedIndex
 * and one of the tone fields, and applySelection reads both later to decide what to save.
 */
public class SoundSelectAdapter extends BaseAdapter {

    /**
     * Called on the host after a row click has updated selectedIndex. For the custom row it is
     * called only once the permission is already granted and the picker has been launched.
     */
    public interface OnSoundSelectedListener{
        public void onItemSelected(int pos);
    }

    /**
     * Rows in display order. first is the row's own position (0, 1, 2...) and second is {title,
     * description, enum ordinal as decimal text}. Presets have an empty description. In every mode
     * from 0 to 7 the last row is the custom entry, whose first equals items.size() - 1.
     */
    private ArrayList<Pair<Integer, String[]>> items = new ArrayList<Pair<Integer, String[]>>();


    /**
     * Highlighted row position, or -1 when no row is highlighted. The constructor sets it from
     * stored settings and clicks overwrite it. applySelection treats a value equal to the last
     * position as the custom choice.
     */
    private int selectedIndex = -1;

    /**
     * Besides choosing the row list, the mode decides which settings getter and setter are used,
     * the picker's request code, where the preview URI comes from and how long a preview may be.
     */
    private int mode;//0기본 전송 1기본 수신 2일대일 전송 3일대일 수신 4end알림음지정 5sos send 6sos receive 7일반알림음대

    private LayoutInflater inflater;
    private OnSoundSelectedListener listener;

    private PTTRepository2 settings;
    private Context context;

    /**
     * Every preview uses this one player, and playPreview resets it before each use. releasePlayer
     * frees it and sets the field to null, so no preview can run after that.
     */
    private MediaPlayer player = new MediaPlayer();

    /**
     * Filled only by a click on a preset row in modes 0, 1 and 4. applySelection passes it to the
     * send, receive or end setter.
     */
    private PTTRepository2.LockSound selectedTone;
    /**
     * Filled only by a click on a preset row in modes 2 and 3. The one-to-one setters in
     * applySelection read it.
     */
    private PTTRepository2.LockSound selectedOneToOneTone;
    /**
     * Filled only by a click on a preset row in modes 5 to 7. It holds an AlertSound, not a
     * LockSound, because those lists are built from the alert enum.
     */
    private PTTRepository2.AlertSound selectedSosTone;

    /**
     * context must be an Activity, because the click handlers cast it to start the picker and to
     * request permissions. A mode outside 0 to 7 matches no case, so the list stays empty and
     * selectedIndex stays at -1.
     */
    public SoundSelectAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        // The repository gives the stored selection read below, and later the labels, names and
        // URIs used when rows are drawn and clicked.
        settings = PTTRepository2.initInstance(context);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Modes that share a preset list fall through into one case. They are told apart only
        // where the trailing custom row and its stored selection are added.
        switch (mode){

            case 2:// 1대1 전송
            case 3:// 1대1 수신
                // Each preset keeps its enum ordinal as text in slot 2, so the click handler can
                // get the enum back with values()[Integer.parseInt(...)] without a separate lookup
                // table.
                items.add(new Pair<Integer, String[]>(0, new String[]{context.getString(R.string.default_send_one_to_one), "", Integer.toString(PTTRepository2.LockSound.DefaultSend.ordinal())}));
                items.add(new Pair<Integer, String[]>(1, new String[]{context.getString(R.string.default_receive_one_to_one), "", Integer.toString(PTTRepository2.LockSound.DefaultReceive.ordinal())}));
                items.add(new Pair<Integer, String[]>(2, new String[]{context.getString(R.string.break_suddenly), "", Integer.toString(PTTRepository2.LockSound.BreakSuddenly.ordinal())}));
                items.add(new Pair<Integer, String[]>(3, new String[]{context.getString(R.string.break_suddenly_high), "", Integer.toString(PTTRepository2.LockSound.BreakSuddenlyHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(4, new String[]{context.getString(R.string.break_suddenly_low), "", Integer.toString(PTTRepository2.LockSound.BreakSuddenlyLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(5, new String[]{context.getString(R.string.copy_that), "", Integer.toString(PTTRepository2.LockSound.CopyThat.ordinal())}));
                items.add(new Pair<Integer, String[]>(6, new String[]{context.getString(R.string.copy_that_high), "", Integer.toString(PTTRepository2.LockSound.CopyThatHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(7, new String[]{context.getString(R.string.copy_that_low), "", Integer.toString(PTTRepository2.LockSound.CopyThatLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(8, new String[]{context.getString(R.string.gentle_signal), "", Integer.toString(PTTRepository2.LockSound.GentleSignal.ordinal())}));
                items.add(new Pair<Integer, String[]>(9, new String[]{context.getString(R.string.gentle_signal_high), "", Integer.toString(PTTRepository2.LockSound.GentleSignalHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(10, new String[]{context.getString(R.string.gentle_signal_low), "", Integer.toString(PTTRepository2.LockSound.GentleSignalLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(11, new String[]{context.getString(R.string.off_road_radio), "", Integer.toString(PTTRepository2.LockSound.OffRoadRadio.ordinal())}));
                items.add(new Pair<Integer, String[]>(12, new String[]{context.getString(R.string.off_road_radio_high), "", Integer.toString(PTTRepository2.LockSound.OffRoadRadioHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(13, new String[]{context.getString(R.string.off_road_radio_low), "", Integer.toString(PTTRepository2.LockSound.OffRoadRadioLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(14, new String[]{context.getString(R.string.police_on_patrol), "", Integer.toString(PTTRepository2.LockSound.PoliceOnPatrol.ordinal())}));
                items.add(new Pair<Integer, String[]>(15, new String[]{context.getString(R.string.police_on_patrol_high), "", Integer.toString(PTTRepository2.LockSound.PoliceOnPatrolHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(16, new String[]{context.getString(R.string.police_on_patrol_low), "", Integer.toString(PTTRepository2.LockSound.PoliceOnPatrolLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(17, new String[]{context.getString(R.string.ring_check), "", Integer.toString(PTTRepository2.LockSound.RingCheck.ordinal())}));
                items.add(new Pair<Integer, String[]>(18, new String[]{context.getString(R.string.ring_check_high), "", Integer.toString(PTTRepository2.LockSound.RingCheckHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(19, new String[]{context.getString(R.string.ring_check_low), "", Integer.toString(PTTRepository2.LockSound.RingCheckLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(20, new String[]{context.getString(R.string.roger_that), "", Integer.toString(PTTRepository2.LockSound.RogerThat.ordinal())}));
                items.add(new Pair<Integer, String[]>(21, new String[]{context.getString(R.string.roger_that_high), "", Integer.toString(PTTRepository2.LockSound.RogerThatHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(22, new String[]{context.getString(R.string.roger_that_low), "", Integer.toString(PTTRepository2.LockSound.RogerThatLow.ordinal())}));
                // The custom row depends on direction: send uses DefaultSendCustom and receive
                // uses DefaultReceiveCustom. Each direction reads its own stored one-to-one
                // setting.
                if(mode == 2) {
                    items.add(new Pair<Integer, String[]>(23, new String[]{context.getString(R.string.UserSelect), context.getString(R.string.UserSelectDescription), Integer.toString(PTTRepository2.LockSound.DefaultSendCustom.ordinal())}));
                    // The stored enum ordinal is used directly as the row position. Only the
                    // custom value is remapped, because its row is the last one, position 23 here.
                    selectedIndex = settings.getOneToOneSendSoundType().ordinal();
                    if(settings.getOneToOneSendSoundType() == PTTRepository2.LockSound.DefaultSendCustom){
                        selectedIndex = items.size() - 1;
                    }
                }else if(mode == 3){
                    items.add(new Pair<Integer, String[]>(23, new String[]{context.getString(R.string.UserSelect), context.getString(R.string.UserSelectDescription), Integer.toString(PTTRepository2.LockSound.DefaultReceiveCustom.ordinal())}));
                    selectedIndex = settings.getOneToOneReceiveSoundType().ordinal();
                    if(settings.getOneToOneReceiveSoundType() == PTTRepository2.LockSound.DefaultReceiveCustom){
                        selectedIndex = items.size() - 1;
                    }
                }
                break;

            case 4:// End 알림음 지정
                // End tones use their own range of LockSound values, so row positions here are
                // offsets from DefaultEnd rather than raw ordinals.
                items.add(new Pair<Integer, String[]>(0, new String[]{context.getString(R.string.default_end), "", Integer.toString(PTTRepository2.LockSound.DefaultEnd.ordinal())}));
                items.add(new Pair<Integer, String[]>(1, new String[]{context.getString(R.string.end_signal), "", Integer.toString(PTTRepository2.LockSound.EndSignal.ordinal())}));
                items.add(new Pair<Integer, String[]>(2, new String[]{context.getString(R.string.end_signal_high), "", Integer.toString(PTTRepository2.LockSound.EndSignalHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(3, new String[]{context.getString(R.string.end_signal_low), "", Integer.toString(PTTRepository2.LockSound.EndSignalLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(4, new String[]{context.getString(R.string.high_beep), "", Integer.toString(PTTRepository2.LockSound.HighBeep.ordinal())}));
                items.add(new Pair<Integer, String[]>(5, new String[]{context.getString(R.string.high_beep_high), "", Integer.toString(PTTRepository2.LockSound.HighBeepHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(6, new String[]{context.getString(R.string.high_beep_low), "", Integer.toString(PTTRepository2.LockSound.HighBeepLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(7, new String[]{context.getString(R.string.mid_beep), "", Integer.toString(PTTRepository2.LockSound.MidBeep.ordinal())}));
                items.add(new Pair<Integer, String[]>(8, new String[]{context.getString(R.string.mid_beep_high), "", Integer.toString(PTTRepository2.LockSound.MidBeepHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(9, new String[]{context.getString(R.string.mid_beep_low), "", Integer.toString(PTTRepository2.LockSound.MidBeepLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(10, new String[]{context.getString(R.string.UserSelect), context.getString(R.string.UserSelectDescription), Integer.toString(PTTRepository2.LockSound.DefaultEndCustom.ordinal())}));

                PTTRepository2.LockSound selectedEndTone = settings.getEndSoundType();
                // Example: a stored tone whose ordinal is DefaultEnd.ordinal() + 3 gives row 3,
                // and DefaultEnd itself gives row 0.
                selectedIndex = selectedEndTone.ordinal() - PTTRepository2.LockSound.DefaultEnd.ordinal();
                // The custom end value is moved to the last row, position 10, whatever its ordinal
                // is.
                if(selectedEndTone == PTTRepository2.LockSound.DefaultEndCustom){
                    selectedIndex = items.size() - 1;
                }
                break;

            case 0:// 전송
            case 1:// 수신
                // This is the same preset list as modes 2 and 3, but with the group send and
                // receive titles in the first two rows.
                items.add(new Pair<Integer, String[]>(0, new String[]{context.getString(R.string.default_send), "", Integer.toString(PTTRepository2.LockSound.DefaultSend.ordinal())}));
                items.add(new Pair<Integer, String[]>(1, new String[]{context.getString(R.string.default_receive), "", Integer.toString(PTTRepository2.LockSound.DefaultReceive.ordinal())}));
                items.add(new Pair<Integer, String[]>(2, new String[]{context.getString(R.string.break_suddenly), "", Integer.toString(PTTRepository2.LockSound.BreakSuddenly.ordinal())}));
                items.add(new Pair<Integer, String[]>(3, new String[]{context.getString(R.string.break_suddenly_high), "", Integer.toString(PTTRepository2.LockSound.BreakSuddenlyHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(4, new String[]{context.getString(R.string.break_suddenly_low), "", Integer.toString(PTTRepository2.LockSound.BreakSuddenlyLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(5, new String[]{context.getString(R.string.copy_that), "", Integer.toString(PTTRepository2.LockSound.CopyThat.ordinal())}));
                items.add(new Pair<Integer, String[]>(6, new String[]{context.getString(R.string.copy_that_high), "", Integer.toString(PTTRepository2.LockSound.CopyThatHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(7, new String[]{context.getString(R.string.copy_that_low), "", Integer.toString(PTTRepository2.LockSound.CopyThatLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(8, new String[]{context.getString(R.string.gentle_signal), "", Integer.toString(PTTRepository2.LockSound.GentleSignal.ordinal())}));
                items.add(new Pair<Integer, String[]>(9, new String[]{context.getString(R.string.gentle_signal_high), "", Integer.toString(PTTRepository2.LockSound.GentleSignalHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(10, new String[]{context.getString(R.string.gentle_signal_low), "", Integer.toString(PTTRepository2.LockSound.GentleSignalLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(11, new String[]{context.getString(R.string.off_road_radio), "", Integer.toString(PTTRepository2.LockSound.OffRoadRadio.ordinal())}));
                items.add(new Pair<Integer, String[]>(12, new String[]{context.getString(R.string.off_road_radio_high), "", Integer.toString(PTTRepository2.LockSound.OffRoadRadioHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(13, new String[]{context.getString(R.string.off_road_radio_low), "", Integer.toString(PTTRepository2.LockSound.OffRoadRadioLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(14, new String[]{context.getString(R.string.police_on_patrol), "", Integer.toString(PTTRepository2.LockSound.PoliceOnPatrol.ordinal())}));
                items.add(new Pair<Integer, String[]>(15, new String[]{context.getString(R.string.police_on_patrol_high), "", Integer.toString(PTTRepository2.LockSound.PoliceOnPatrolHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(16, new String[]{context.getString(R.string.police_on_patrol_low), "", Integer.toString(PTTRepository2.LockSound.PoliceOnPatrolLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(17, new String[]{context.getString(R.string.ring_check), "", Integer.toString(PTTRepository2.LockSound.RingCheck.ordinal())}));
                items.add(new Pair<Integer, String[]>(18, new String[]{context.getString(R.string.ring_check_high), "", Integer.toString(PTTRepository2.LockSound.RingCheckHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(19, new String[]{context.getString(R.string.ring_check_low), "", Integer.toString(PTTRepository2.LockSound.RingCheckLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(20, new String[]{context.getString(R.string.roger_that), "", Integer.toString(PTTRepository2.LockSound.RogerThat.ordinal())}));
                items.add(new Pair<Integer, String[]>(21, new String[]{context.getString(R.string.roger_that_high), "", Integer.toString(PTTRepository2.LockSound.RogerThatHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(22, new String[]{context.getString(R.string.roger_that_low), "", Integer.toString(PTTRepository2.LockSound.RogerThatLow.ordinal())}));

                // The mapping is the same as in modes 2 and 3, but it reads the group send and
                // receive settings instead of the one-to-one ones.
                if(mode == 0) {
                    items.add(new Pair<Integer, String[]>(23, new String[]{context.getString(R.string.UserSelect), context.getString(R.string.UserSelectDescription), Integer.toString(PTTRepository2.LockSound.DefaultSendCustom.ordinal())}));
                    selectedIndex = settings.getSendSoundType().ordinal();
                    if(settings.getSendSoundType() == PTTRepository2.LockSound.DefaultSendCustom){
                        selectedIndex = items.size() - 1;
                    }
                }else if(mode == 1){
                    items.add(new Pair<Integer, String[]>(23, new String[]{context.getString(R.string.UserSelect), context.getString(R.string.UserSelectDescription), Integer.toString(PTTRepository2.LockSound.DefaultReceiveCustom.ordinal())}));
                    selectedIndex = settings.getReceiveSoundType().ordinal();
                    if(settings.getReceiveSoundType() == PTTRepository2.LockSound.DefaultReceiveCustom){
                        selectedIndex = items.size() - 1;
                    }
                }
                break;

            case 5:// SOS 전송
            case 6:// SOS 수신
            case 7:// 일반 Alert
                // Alert lists use AlertSound ordinals and have two more presets than the lock
                // lists, so their custom row lands at position 25.
                items.add(new Pair<Integer, String[]>(0, new String[]{context.getString(R.string.default_sos), "", Integer.toString(PTTRepository2.AlertSound.DefaultSOS.ordinal())}));
                items.add(new Pair<Integer, String[]>(1, new String[]{context.getString(R.string.default_alert), "", Integer.toString(PTTRepository2.AlertSound.DefaultAlert.ordinal())}));
                items.add(new Pair<Integer, String[]>(2, new String[]{context.getString(R.string.default_send), "", Integer.toString(PTTRepository2.AlertSound.DefaultSend.ordinal())}));
                items.add(new Pair<Integer, String[]>(3, new String[]{context.getString(R.string.default_receive), "", Integer.toString(PTTRepository2.AlertSound.DefaultReceive.ordinal())}));
                items.add(new Pair<Integer, String[]>(4, new String[]{context.getString(R.string.break_suddenly), "", Integer.toString(PTTRepository2.AlertSound.BreakSuddenly.ordinal())}));
                items.add(new Pair<Integer, String[]>(5, new String[]{context.getString(R.string.break_suddenly_high), "", Integer.toString(PTTRepository2.AlertSound.BreakSuddenlyHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(6, new String[]{context.getString(R.string.break_suddenly_low), "", Integer.toString(PTTRepository2.AlertSound.BreakSuddenlyLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(7, new String[]{context.getString(R.string.copy_that), "", Integer.toString(PTTRepository2.AlertSound.CopyThat.ordinal())}));
                items.add(new Pair<Integer, String[]>(8, new String[]{context.getString(R.string.copy_that_high), "", Integer.toString(PTTRepository2.AlertSound.CopyThatHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(9, new String[]{context.getString(R.string.copy_that_low), "", Integer.toString(PTTRepository2.AlertSound.CopyThatLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(10, new String[]{context.getString(R.string.gentle_signal), "", Integer.toString(PTTRepository2.AlertSound.GentleSignal.ordinal())}));
                items.add(new Pair<Integer, String[]>(11, new String[]{context.getString(R.string.gentle_signal_high), "", Integer.toString(PTTRepository2.AlertSound.GentleSignalHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(12, new String[]{context.getString(R.string.gentle_signal_low), "", Integer.toString(PTTRepository2.AlertSound.GentleSignalLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(13, new String[]{context.getString(R.string.off_road_radio), "", Integer.toString(PTTRepository2.AlertSound.OffRoadRadio.ordinal())}));
                items.add(new Pair<Integer, String[]>(14, new String[]{context.getString(R.string.off_road_radio_high), "", Integer.toString(PTTRepository2.AlertSound.OffRoadRadioHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(15, new String[]{context.getString(R.string.off_road_radio_low), "", Integer.toString(PTTRepository2.AlertSound.OffRoadRadioLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(16, new String[]{context.getString(R.string.police_on_patrol), "", Integer.toString(PTTRepository2.AlertSound.PoliceOnPatrol.ordinal())}));
                items.add(new Pair<Integer, String[]>(17, new String[]{context.getString(R.string.police_on_patrol_high), "", Integer.toString(PTTRepository2.AlertSound.PoliceOnPatrolHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(18, new String[]{context.getString(R.string.police_on_patrol_low), "", Integer.toString(PTTRepository2.AlertSound.PoliceOnPatrolLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(19, new String[]{context.getString(R.string.ring_check), "", Integer.toString(PTTRepository2.AlertSound.RingCheck.ordinal())}));
                items.add(new Pair<Integer, String[]>(20, new String[]{context.getString(R.string.ring_check_high), "", Integer.toString(PTTRepository2.AlertSound.RingCheckHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(21, new String[]{context.getString(R.string.ring_check_low), "", Integer.toString(PTTRepository2.AlertSound.RingCheckLow.ordinal())}));
                items.add(new Pair<Integer, String[]>(22, new String[]{context.getString(R.string.roger_that), "", Integer.toString(PTTRepository2.AlertSound.RogerThat.ordinal())}));
                items.add(new Pair<Integer, String[]>(23, new String[]{context.getString(R.string.roger_that_high), "", Integer.toString(PTTRepository2.AlertSound.RogerThatHigh.ordinal())}));
                items.add(new Pair<Integer, String[]>(24, new String[]{context.getString(R.string.roger_that_low), "", Integer.toString(PTTRepository2.AlertSound.RogerThatLow.ordinal())}));

                if(mode == 5) {
                    // Custom rows in modes 5 to 7 use the second description string. playPreview
                    // also uses that string as the error text for clips over its longer limit.
                    items.add(new Pair<Integer, String[]>(25, new String[]{context.getString(R.string.UserSelect), context.getString(R.string.UserSelectDescription2), Integer.toString(PTTRepository2.AlertSound.DefaultSOSSendCustom.ordinal())}));
                    selectedIndex = settings.getSosSendSoundType().ordinal();
                    if(settings.getSosSendSoundType() == PTTRepository2.AlertSound.DefaultSOSSendCustom){
                        selectedIndex = items.size() - 1;
                    }
                }else if(mode == 6){
                    items.add(new Pair<Integer, String[]>(25, new String[]{context.getString(R.string.UserSelect), context.getString(R.string.UserSelectDescription2), Integer.toString(PTTRepository2.AlertSound.DefaultSOSCustom.ordinal())}));
                    // Mode 6 reads its value through getSosSoundType, while mode 5 reads
                    // through getSosSendSoundType.
                    selectedIndex = settings.getSosSoundType().ordinal();
                    if(settings.getSosSoundType() == PTTRepository2.AlertSound.DefaultSOSCustom){
                        selectedIndex = items.size() - 1;
                    }
                }else{
                    // Only mode 7 reaches this branch, because cases 5, 6 and 7 are the only ways
                    // into this block.
                    items.add(new Pair<Integer, String[]>(25, new String[]{context.getString(R.string.UserSelect), context.getString(R.string.UserSelectDescription2), Integer.toString(PTTRepository2.AlertSound.DefaultAlertCustom.ordinal())}));
                    selectedIndex = settings.getAlertSoundType().ordinal();
                    if(settings.getAlertSoundType() == PTTRepository2.AlertSound.DefaultAlertCustom){
                        selectedIndex = items.size() - 1;
                    }
                }
                break;
        }
    }

    @Override
    public int getCount() {
        // Returns zero when the mode was unknown and no rows were added.
        return items.size();
    }

    @Override
    public Pair<Integer, String[]> getItem(int position) {
        // A position outside 0 to getCount() - 1 makes the list throw IndexOutOfBoundsException.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers must identify rows by position, not by id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Pair<Integer, String[]> item =  getItem(position);

        // A new row is inflated on every call and convertView is ignored. Each call therefore also
        // builds a new click listener bound to this position.
        final View view = inflater.inflate(R.layout.custom_push_to_talk_radio_button2, parent, false);

        final TextView title = (TextView) view.findViewById(R.id.ptt_setting_title2);
        final TextView explain = (TextView) view.findViewById(R.id.ptt_sub_explain2);

        View.OnClickListener onClickListener = null;
        // Finds the custom row by comparing the row's stored index with the last position. Presets
        // never pass this test because their index is always smaller.
        if(items.size() - 1 == item.first){
            if(item.second.length > 1) {
                title.setText(item.second[0]);
                explain.setVisibility(View.VISIBLE);
                String str = "";
                // Modes 0, 1 and 4 show the stored label, and the other modes show the stored
                // name. An empty result means no custom file has been stored for that mode yet.
                switch (mode){
                    case 0:str = settings.getLockSoundLabel(PTTRepository2.LockSound.DefaultSendCustom);break;
                    case 1:str = settings.getLockSoundLabel(PTTRepository2.LockSound.DefaultReceiveCustom);break;
                    case 2:str = settings.getLockSoundName(PTTRepository2.LockSound.DefaultSendCustom);break;
                    case 3:str = settings.getLockSoundName(PTTRepository2.LockSound.DefaultReceiveCustom);break;
                    case 4:str = settings.getLockSoundLabel(PTTRepository2.LockSound.DefaultEndCustom);break;
                    case 5:str = settings.getAlertSoundName(PTTRepository2.AlertSound.DefaultSOSSendCustom);break;
                    case 6:str = settings.getAlertSoundName(PTTRepository2.AlertSound.DefaultSOSCustom);break;
                    case 7:str = settings.getAlertSoundName(PTTRepository2.AlertSound.DefaultAlertCustom);break;
                }
                // Example: a stored name "ring.mp3" gives the name in colored text, then a line
                // break, then the description. An empty name gives the description alone.
                str = str.length() > 0 ? "<font color='#32b4c8'>" + str + "</font><br>" + item.second[1] : item.second[1];
                explain.setText(Html.fromHtml(str));
            }
            
            // The three branches by API level differ only in the permission they check:
            // READ_MEDIA_AUDIO from 33, READ_EXTERNAL_STORAGE from 23, and none below 23, where
            // permissions are granted at install.
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(Build.VERSION.SDK_INT >= 33){
                        if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED){
                        	// If the permission is missing, the tap only asks for it with request
                        	// code 0. The selection, the picker and the listener all wait for
                        	// another tap after the permission is granted.
                        	ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.READ_MEDIA_AUDIO}, 0);
                        }else{
                            // The highlight moves before the picker opens. A later applySelection
                            // then sees the custom row as chosen, even though the file only
                            // arrives in the activity's result.
                            selectedIndex = position;
                            notifyDataSetChanged();

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.setType("audio/*");
                            // Request codes by mode: 0→100, 1→101, 4→102, 5→103, 6→104, 7→105,
                            // 2→106, 3→107. The result that comes back carries only this code, so
                            // it is the host's only way to tell which setting the picked file
                            // belongs to.
                            switch (mode){
                                case 0:((Activity)context).startActivityForResult(intent, 100);break;
                                case 1:((Activity)context).startActivityForResult(intent, 101);break;
                                case 2:((Activity)context).startActivityForResult(intent, 106);break;
                                case 3:((Activity)context).startActivityForResult(intent, 107);break;
                                case 4:((Activity)context).startActivityForResult(intent, 102);break;
                                case 5:((Activity)context).startActivityForResult(intent, 103);break;
                                case 6:((Activity)context).startActivityForResult(intent, 104);break;
                                case 7:((Activity)context).startActivityForResult(intent, 105);break;
                            }
                            if (listener != null) {
                                listener.onItemSelected(position);
                            }
                        }
                    }else if(Build.VERSION.SDK_INT >= 23){
                        // The flow is the same as the API 33 branch, but it uses the older storage
                        // permission.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        	ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                        } else {
                            selectedIndex = position;
                            notifyDataSetChanged();

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.setType("audio/*");
                            switch (mode){
                                case 0:((Activity)context).startActivityForResult(intent, 100);break;
                                case 1:((Activity)context).startActivityForResult(intent, 101);break;
                                case 2:((Activity)context).startActivityForResult(intent, 106);break;
                                case 3:((Activity)context).startActivityForResult(intent, 107);break;
                                case 4:((Activity)context).startActivityForResult(intent, 102);break;
                                case 5:((Activity)context).startActivityForResult(intent, 103);break;
                                case 6:((Activity)context).startActivityForResult(intent, 104);break;
                                case 7:((Activity)context).startActivityForResult(intent, 105);break;
                            }
                            if (listener != null) {
                                listener.onItemSelected(position);
                            }
                        }
                    }else{
                        // Below API 23 no runtime check is made, so the highlight moves and the
                        // picker opens at once.
                        selectedIndex = position;
                        notifyDataSetChanged();

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        intent.setType("audio/*");
                        switch (mode){
                            case 0:((Activity)context).startActivityForResult(intent, 100);break;
                            case 1:((Activity)context).startActivityForResult(intent, 101);break;
                            case 2:((Activity)context).startActivityForResult(intent, 106);break;
                            case 3:((Activity)context).startActivityForResult(intent, 107);break;
                            case 4:((Activity)context).startActivityForResult(intent, 102);break;
                            case 5:((Activity)context).startActivityForResult(intent, 103);break;
                            case 6:((Activity)context).startActivityForResult(intent, 104);break;
                            case 7:((Activity)context).startActivityForResult(intent, 105);break;
                        }
                        if (listener != null) {
                            listener.onItemSelected(position);
                        }
                    }
                }
            };
        }else{
            // Preset rows show only the title, and the description view is removed from the
            // layout.
            if (item.second.length > 0) {
                title.setText(item.second[0]);
            }
            explain.setVisibility(View.GONE);
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The highlight changes even if the preview below fails, because every
                    // exception from the preview is caught.
                    selectedIndex = position;

                    // Slot 2 holds the ordinal the constructor wrote. For example, "5" becomes
                    // values()[5], and which enum is indexed depends on the mode.
                    final int code = Integer.parseInt(item.second[2]);
                    // The tone goes into one of three fields by mode group. applySelection later
                    // reads the field for the same group.
                    if(mode == 5 || mode == 6 || mode == 7){
                        selectedSosTone = PTTRepository2.AlertSound.values()[code];
                    }else if(mode == 2 || mode == 3){
                        selectedOneToOneTone = PTTRepository2.LockSound.values()[code];
                    }else{
                        selectedTone = PTTRepository2.LockSound.values()[code];
                    }
                    try {
                        // Alert previews may last up to 10 seconds, and lock previews (chkMax
                        // true) only 1 second. Modes 0, 1 and 4 take the raw-resource URI, and
                        // modes 2 and 3 take the plain lock-sound URI.
                        if(mode == 5 || mode == 6 || mode == 7){
                            playPreview(settings.getAlertSoundUri(selectedSosTone), false);
                        }else if(mode == 2 || mode == 3){
                            playPreview(settings.getLockSoundUri(selectedOneToOneTone), true);
                        }else{
                            playPreview(settings.getLockSoundRawUri(selectedTone), true);
                        }
                    } catch (IOException | IllegalStateException e) {
                        // A preview that fails or is too long is only logged. The selection, the
                        // redraw and the listener call still go ahead.
                        e.printStackTrace();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Redraws so the activated state moves to the newly chosen row.
                    notifyDataSetChanged();

                    if (listener != null) {
                        listener.onItemSelected(position);
                    }
                }
            };
        }
        // The listener is attached to the whole row, so a tap anywhere on it counts as a
        // selection.
        view.setOnClickListener(onClickListener);

        // The layout shows the current choice through the activated state. It is worked out again
        // on every bind because row views are never reused.
        if(selectedIndex == position){
            view.setActivated(true);
        }else{
            view.setActivated(false);
        }

        return view;
    }

    /**
     * The host reads this to find the chosen row; the last position means the custom entry.
     */
    public int getSelectedIndex(){
        return selectedIndex;
    }

    /**
     * Prepares synchronously on the calling thread, and the click handlers call it from the UI
     * thread. A clip over the limit throws after preparation, so the player is left prepared but
     * not started.
     */
    public void playPreview(String uri, boolean chkMax) throws IOException, IllegalStateException, Exception{
        // Reset returns the player to idle so a new data source can be set. It also stops any
        // preview that is still playing.
        player.reset();

        // Called only for its effect; the returned instance is not kept.
        PttPreferences.getInstance(context);
        ProPttClient propttClient = ProPttClient.getInstance2(context);
        // The music stream is used only when the client plays in maxLength mode with speakerphone
        // on. Every other case uses the voice-call stream; for example, maxLength with
        // speakerphone off still uses the call stream.
        if(propttClient.getPlayMode() == PlayMode.maxLength && propttClient.isSpeakerPhoneEnabled()) {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }else{
            player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }

        // The URI string comes straight from settings and is resolved through the context, so
        // content, file and resource URIs can all be played.
        player.setDataSource(context, Uri.parse(uri));
        // Preparation must succeed before getDuration gives a usable value. An unreadable source
        // throws here, and the length check never runs.
        player.prepare();

        // The limits are in milliseconds and are compared with getDuration: 10000 by default, 1000
        // when chkMax is set. Example: a 1500 ms clip is rejected when chkMax is true but plays
        // when it is false.
        int maxLen = 10000;
        if(chkMax){
            maxLen = 1000;
        }
        if(player.getDuration() > maxLen){
            if(chkMax) {
                // The error message reuses the custom-row description of the matching list: the
                // first one for lock lists, the second one for alert lists.
                throw new Exception(context.getString(R.string.UserSelectDescription));
            }else{
                throw new Exception(context.getString(R.string.UserSelectDescription2));
            }
        }

        player.start();
    }

    /**
     * Call this once, when the screen is finished. Afterwards any playPreview call throws
     * NullPointerException on the null field, and the click handler catches and logs it.
     */
    public void releasePlayer(){
        if(player != null){
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * Saves the current choice to settings. uri and name are used only for the custom row; a
     * preset is saved with empty strings for both.
     */
    public void applySelection(String uri, String name){
        // The custom row is found by position, which works because the constructor puts the custom
        // entry last in every mode.
        if(selectedIndex == items.size() - 1) {// select custom
            switch (mode) {
                case 0:
                    settings.setSendSound(PTTRepository2.LockSound.DefaultSendCustom, uri, name);
                    break;
                case 1:
                    settings.setReceiveSound(PTTRepository2.LockSound.DefaultReceiveCustom, uri, name);
                    break;
                case 2:
                    settings.setOneToOneSendSound(PTTRepository2.LockSound.DefaultSendCustom, uri, name);
                    break;
                case 3:
                    settings.setOneToOneReceiveSound(PTTRepository2.LockSound.DefaultReceiveCustom, uri, name);
                    break;
                case 4:
                    settings.setEndSound(PTTRepository2.LockSound.DefaultEndCustom, uri, name);
                    break;
                case 5:
                    settings.setSosSendSound(PTTRepository2.AlertSound.DefaultSOSSendCustom, uri, name);
                    break;
                case 6:
                    settings.setSosSound(PTTRepository2.AlertSound.DefaultSOSCustom, uri, name);
                    break;
                case 7:
                    settings.setAlertSound(PTTRepository2.AlertSound.DefaultAlertCustom, uri, name);
                    break;
            }
        }else{
            // Each branch passes the tone field for its mode group. The constructor does not fill
            // these fields from the stored selection; only preset clicks fill them.
            switch (mode) {
                case 0:
                    settings.setSendSound(selectedTone, "", "");
                    break;
                case 1:
                    settings.setReceiveSound(selectedTone, "", "");
                    break;
                case 2:
                    settings.setOneToOneSendSound(selectedOneToOneTone, "", "");
                    break;
                case 3:
                    settings.setOneToOneReceiveSound(selectedOneToOneTone, "", "");
                    break;
                case 4:
                    settings.setEndSound(selectedTone, "", "");
                    break;
                case 5:
                    settings.setSosSendSound(selectedSosTone, "", "");
                    break;
                case 6:
                    settings.setSosSound(selectedSosTone, "", "");
                    break;
                case 7:
                    settings.setAlertSound(selectedSosTone, "", "");
                    break;
            }
        }
    }

    /**
     * Only one listener is kept: a new call replaces the previous one, and null turns callbacks
     * off.
     */
    public void setListener(OnSoundSelectedListener l){
        listener = l;
    }
}
