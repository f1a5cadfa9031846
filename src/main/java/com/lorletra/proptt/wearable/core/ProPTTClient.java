/*
 * Serves as the single shared entry point for account-level requests from the watch to the phone.
 * Apart from isAvailabelSpeaker and getEvents, each method sends one fixed RequestMessage through
 * WearableService.sendMessageToPhone, usually with no body. Only checkAppIsRunning passes a
 * callback, so the other requests return nothing to their caller. isAvailabelSpeaker answers
 * locally from the device's audio system.
 */
package com.lorletra.proptt.wearable.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.events.ProPTTClientEvents;
import com.lorletra.proptt.wearable.service.WearableService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProPTTClient
{
    private List<ProPTTClientEvents> events = new ArrayList<>();
    private Context context;
    private PTTRepository repository;
    /**
     * Created lazily without synchronization. The first Context passed in is the one kept, and
     * contexts passed on later calls are ignored.
     */
    private static ProPTTClient instance;

    private ProPTTClient(Context context)
    {
        this.context = context;
        this.repository = PTTRepository.getInstance(context);

    }

    public static ProPTTClient getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new ProPTTClient(context);
        }

        return instance;
    }
    public List<ProPTTClientEvents> getEvents() {
        return events;
    }

    /**
     * Returns true only when the device declares FEATURE_AUDIO_OUTPUT and at least one output
     * device is a built-in speaker. A watch with only a Bluetooth headset attached returns false.
     * AudioManager.getDevices needs API level 23.
     */
    public boolean isAvailabelSpeaker()
    {
        PackageManager pkManager = context.getPackageManager();
        AudioManager aManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // 오디오 아웃풋 시스템 장치가 되어 있는지 부터 유무를 확인한다.
        if (!pkManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT))
            return false;

        AudioDeviceInfo[] deviceInfo = aManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo d : deviceInfo)
        {
            if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                return true;
        }

        return false;
    }

    public void getMyInfo()
    {
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.MyInfo.toString(), null, null);
    }

    public void getSlotList()
    {
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.SlotList.toString(), null, null);
    }

    public void getChatRoomList()
    {
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.ChatRoomList.toString(), null, null);
    }
    /**
     * If put threw, the message is still sent, with an empty body.
     */
    public void changeSlot(int newSlot)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("slotType", newSlot);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.ChangeSlot.toString(), jsonObject, null);
    }

    public void playLastPTT()
    {
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.LastPTTPlay.toString(), null, null);
    }

    /**
     * Despite the name, it returns nothing; it sends a ConnectState request to the phone.
     */
    public void isConnected()
    {
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.ConnectState.toString(), null, null);
    }

    public void connect()
    {
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.Connect.toString(), null, null);
    }

    public void openPhone()
    {
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.OpenPhone.toString(), null, null);
    }

    /**
     * The only request here that hands a callback to the service.
     */
    public void checkAppIsRunning(ResultCallback cb)
    {
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.AppIsRunning.toString(), null, cb);
    }

    public void destroy()
    {
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.Destroy.toString(), null, null);
    }

    /**
     * The presence string is forwarded unchecked, and the message is sent even if put failed.
     */
    public void presence(String presence)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("presence", presence);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        WearableService.sendMessageToPhone(WearableConst.RequestMessage.Presence.toString(), jsonObject, null);
    }
}
