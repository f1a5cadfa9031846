/*
 * Exposes the SDK's public client as one shared object. Every operation except getSDKVersion is
 * passed straight to the AppLogger instance obtained in the constructor. The class adds little
 * logic of its own. The two connect overloads build the server URL before delegating, and the
 * close methods for file and upload channels cast their argument to the app.channel types. Return
 * values from AppLogger come back unchanged, except that iniailize and uninitialize always report
 * 0.
 */
package com.lorletra.propttsdk.api;

import android.content.Context;
import android.location.Location;

import com.lorletra.propttsdk.events.FileChannelEvent;
import com.lorletra.propttsdk.events.GroupEvent;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.events.UploadChannelEvent;
import com.lorletra.propttsdk.events.VideoChannelEvent;

import app.channel.FileStreamChannel;
import app.channel.FileUploadChannel;
import app.channel.AppLogger;

public class PTTClient {
	/**
	 * Created lazily by getInstance. No code in this class ever clears it, so uninitialize leaves
	 * the same object in place for later getInstance calls.
	 */
	private static PTTClient instance;
	private static final String TAG = "PTTClient";
	
	protected PTTClientEvent event;	
	/**
	 * Every delegating method dereferences this field. It is assigned only in the constructor,
	 * from AppLogger.getInstance with the first caller's context.
	 */
	private AppLogger controller = null;
		
	/**
	 * Builds the client only on the first call. Later calls ignore their context argument and
	 * return the existing object, so the context given first is the one handed to AppLogger.
	 */
	public static PTTClient getInstance(Context context)
	{	
		if(instance == null)
		{
			instance = new PTTClient( context );
		}			
		return instance;
	}
	
	public int awakeChannelUser(int ptt_channel_id, String email)
	{
		return controller.awakeChannelUser(ptt_channel_id, email);
	}
	
	public int awakeUser(String email)
	{
		return controller.awakeUser(email);
	}

	/**
	 * The cast requires the object to be a FileStreamChannel at runtime. Any other FileChannel
	 * throws ClassCastException here, before AppLogger is reached. Pass the object returned by
	 * openFileSenderChannel or openFileReceiverChannel.
	 */
	public int closeFileChannel(FileChannel fileChannel)
	{
		return controller.closeFileChannel((FileStreamChannel)fileChannel);
	}
	
	public int closeGroup(Group group)
	{
		return controller.closeGroup(group);
	}
	
	public int closePTTChannel(PTTChannel pttChannel)
	{
		return controller.closePTTChannel(pttChannel);
	}
	
	/**
	 * The object must be a FileUploadChannel at runtime, or the cast throws ClassCastException
	 * before AppLogger is called. The object returned by openUploadChannel is the one to pass
	 * back.
	 */
	public int closeUploadChannel(UploadChannel uploadChannel) 
	{
		return controller.closeUploadChannel((FileUploadChannel) uploadChannel);		
	}

	public int closeVideoChannel(VideoChannel videoChannel)
	{
		return controller.closeVideoChannel(videoChannel);
	}

	/**
	 * Takes an explicit host and port, builds the URL from them, and forwards the result along
	 * with every other argument to AppLogger.connect. The event and server_cert swap places in
	 * that call's argument order.
	 */
	public int connect(String server, int port, boolean ssl, String account, String password,
			String client_type, String server_id, int admin_port, int api_port, int image_port, String server_cert, PTTClientEvent event) {
		// Starts from plain host:port, which is kept only when the host already carries a scheme.
		String server_url = new StringBuilder().append(server).append(":").append(port).toString();
		if(!server.startsWith("http"))
			server_url = ((ssl) ? new StringBuilder().append("https://").append(server).append(":").append(port).toString() : new StringBuilder().append("http://").append(server).append(":").append(port).toString());
		
		return controller.connect(server_url, ssl, account, password, client_type, server_id, admin_port, api_port, image_port, event, server_cert);
	}
	
	/**
	 * Picks the server from the domain part of the account instead of taking a host. admin_port,
	 * api_port and image_port pass through untouched.
	 */
	public int connect(boolean ssl, String account, String password,
            String client_type, String server_id, int admin_port, int api_port,
            int image_port, String server_cert, PTTClientEvent event) {
		
		String server_url;
		
		// The test needs offset above 0. An account with no '@', or one that starts with '@',
		// therefore takes the default server in the else branch.
		int offset=account.indexOf('@');
		if(offset > 0) {
			
			String at_name = account.substring(offset+1);
			// The domain is compared in lower case with surrounding spaces removed. Taking the
			// part after '@' of an account such as user@ Corp.Example gives corp.example. With ssl
			// true that yields host ptt.corp.example on port 8080, and with ssl false the same
			// host on 8088.
			at_name = at_name.toLowerCase().trim();
			
			// A domain in the fixed list, one containing ".ptt." after its first character, or one
			// ending in ".ptt" goes to one fixed https server on port 8080, even when ssl is
			// false. For example, "a.ptt.example" matches on ".ptt.". "ptt.example" matches none
			// of these tests, because indexOf finds no ".ptt." and the name does not end in
			// ".ptt", so it takes the ptt.<domain> branch.
			if( at_name.equals("facebook.com") || at_name.equals("voicevendor-a.example") || at_name.equals("voicevendor-b.example")
			|| (at_name.indexOf(".ptt.")>0) || at_name.endsWith(".ptt")) {
				
				server_url = "https://pv.voicevendor-c.example:8080";
			} else {
				
				// 계정의 도메인으로 URL을 결정한다. SSL은 8080, non-SSL은 8088 포트를 사용한다.
				server_url = (ssl) ? "https://ptt."+at_name+":8080" : "http://ptt."+at_name+":8088";
			}
			
		} else {
			/*SSL, non SSL port 모두 8080*/
			server_url = "https://pv.voicevendor-c.example:8080";
		}

		// The caller's ssl flag is forwarded as given, even when the chosen URL's scheme does not
		// agree with it.
		return controller.connect(server_url, ssl, account, password, client_type, server_id, admin_port, api_port, image_port, event, server_cert);
	}
	
	
	public void connectUSBDevice(String device)
	{
		controller.connectUSBDevice(device);
	}

	public int createPTTChannel(String message)
	{
		return controller.createPTTChannel(message);
	}
	
	public int disableBluetooth(int mode)
	{
		return controller.disableBluetooth(mode);
	}
	
	public int disconnect(boolean remove)
	{
		return controller.disconnect(remove);
	}
	
	public void disconnectUSBDevice()
	{
		controller.disconnectUSBDevice();
	}
	
	public int enableBluetooth(int mode)
	{
		return controller.enableBluetooth(mode);
	}

	public void enableLogging(boolean level)
	{
		controller.enableLogging(level);
	}
	
	public String getAccountName()
	{
		return controller.getAccountName();
	}
	
	public String getAppVersion()
	{
		return controller.getAppVersion();
	}
	
	public boolean getAutoLocationSendingEnabled()
	{
		return controller.getAutoLocationSendingEnabled();
	}

	public String getBluetoothButtonID()
	{
		return controller.getBluetoothButtonID();
	}

	public String getBluetoothButtonName()
	{
		return controller.getBluetoothButtonName();
	}

	public int getBluetoothButtonType()
	{
		return controller.getBluetoothButtonType();
	}

	public int getBluetoothMode()
	{
		return controller.getBluetoothMode();
	}
	
	public int getBluetoothStatus()
	{
		return controller.getBluetoothStatus();
	}

	public int getBuddies() {
		return controller.getBuddies();
	}
	
	public int getBuddies(int server_id) {
		return controller.getBuddies(server_id);
	}

	public int getBuddyPhoto(String account)
	{
		return controller.getBuddyPhoto(account);
	}
	
	public String getCameraList() {
		return controller.getCameraList();
	}

	public int getChannelInfo(int ptt_channel_id) {
		return controller.getChannelInfo(ptt_channel_id);
	}

	public int getChannels() {
		return controller.getChannels();
	}

	public int getChildOrganizationsUsers(int org_id) {
		return controller.getChildOrganizationsUsers(org_id);

	}

	public int getGroups() {
		return controller.getGroups();
	}

	public boolean getHDAudioEnabled() {
		return controller.getHDAudioEnabled();
	}

	public boolean getInputDenoiserEnabled()
	{
		return controller.getInputDenoiserEnabled();
	}

	public int getInputLPFCutoff()
	{
		return controller.getLPFCutoff();
	}

	public boolean getInputLPFEnabled()
	{
		return controller.getInputLPFEnabled();
	}

	public String getLanguage()
	{
		return controller.getLanguage();
	}

	public long getLatency()
	{
		return controller.getLatency();
	}

	public boolean getLocationEnabled()
	{
		return controller.getLocationEnabled();
	}

	public int getLocationSensitivity()
	{
		return controller.getLocationSensitivity();
	}
	public int getMembers() {
		return controller.getMembers();
	}
	public int getMembers(int group_id) {
		return controller.getMembers(group_id);
	}

	public int getMicAmplification()
	{
		return controller.getMicAmplification();
	}

	public boolean getMicToSpeakerEnabled()
	{
		return controller.getMicToSpeakerEnabled();
	}

	public int getMicType()
	{
		return controller.getMicType();
	}

	public boolean getMulticastEnabled()
	{
		return controller.getMulticastEnabled();
	}

	public Location getMyLocation()
	{
		return controller.getMyLocation();
	}

	public int getNotices(int category, int page) {
		return controller.getNotices(category, page);
	}

	public int getOrganizations() {
		return controller.getOrganizations();
	}

	public boolean getOutputDenoiserEnabled()
	{
		return controller.getOutputDenoiserEnabled();
	}

	public int getOutputLPFCutoff()
	{
		return controller.getLPFCutoff();
	}

	public boolean getOutputLPFEnabled()
	{
		return controller.getOutputLPFEnabled();
	}

	public String getPasswordToken()
	{
		 return controller.getPasswordToken();
	}

	public int getPlayAmplification()
	{
		return controller.getPlayAmplification();
	}

	public int getPlayMode()
	{
		return controller.getPlayMode();
	}

	public int getPlayVolume()
	{
		return controller.getPlayVolume();
	}

	public int getProfile(String profile_id)
	{
		return controller.getProfile(profile_id);
	}

	public int getPushToTalkButtonType()
	{
		return controller.getPushToTalkButtonType();
	}

	public String getRootCACertificate()
	{
		return controller.getRootCACertificate();
	}

	/**
	 * Answered from the PTTConst constant without touching the controller.
	 */
	public String getSDKVersion()
	{
		return PTTConst.Pro_PTT_SDK_VERSION;
	}

	public String getSessionKey() {
		return controller.getSessionKey();
	}

	public boolean getSpeakerStatus()
	{
		return controller.getSpeakerStatus();
	}

	public boolean getTCPOnlyEnabled()
	{
		return controller.getTCPOnlyEnabled();
	}

	public int getUSBDeviceStatus()
	{
		return controller.getUSBDeviceStatus();
	}

	public int getUSBDeviceType()
	{
		return controller.getUSBDeviceType();
	}

	public int getUsers() {
		return controller.getUsers();
	}

	public int getUsers(int ptt_channel_id) {
		return controller.getUsers(ptt_channel_id);
	}
	public boolean getUseLocation()
	{
		return controller.getUseLocation();

	}
	public boolean getVoxEnabled() {
		return controller.getVoxEnabled();
	}

	public int getVoxSensitivity() {
		return controller.getVoxSensitivity();
	}

	/**
	 * The result of AppLogger.initialize is not inspected, so this returns 0 whatever initialize
	 * does.
	 */
	public int iniailize(String license_path)
	{
		controller.initialize(license_path);
		return 0;
	}

	/**
	 * The FileChannel returned here, and by openFileSenderChannel, is the object closeFileChannel
	 * expects later.
	 */
	public FileChannel openFileReceiverChannel(int from_user_id, String file_path, String file_name,
	                                           long file_size, FileChannelEvent event) {
		return controller.openFileReceiverChannel(from_user_id, file_path, file_name, file_size, event);
	}

	public FileChannel openFileSenderChannel(FileChannelEvent event) {
		return controller.openFileSenderChannel(event);
	}

	/**
	 * Groups and PTT channels are opened by numeric id but closed by object, through closeGroup
	 * and closePTTChannel. The event given here goes to AppLogger with the id.
	 */
	public int openGroup(int group_id, GroupEvent event)
	{
		return controller.openGroup(group_id, event);
	}

	public int openPTTChannel(int ptt_channel_id, PTTChannelEvent event) {
		return controller.openPTTChannel(ptt_channel_id, event);
	}

	/**
	 * Pairs with closeUploadChannel, which casts the returned object back to FileUploadChannel.
	 */
	public UploadChannel openUploadChannel(UploadChannelEvent event) {
		return controller.openUploadChannel(event);
	}

	public VideoChannel openVideoAnnouncerChannel( VideoChannelEvent event)
	{
		return controller.openVideoAnnouncerChannel( event);
	}

	public VideoChannel openVideoPlayerChannel(int from_user_id, VideoChannelEvent event) {
		return controller.openVideoPlayerChannel(from_user_id, event);
	}

	public int searchChannel(String query, String option) {
		return controller.searchChannel(query, option);
	}

	public int searchProfile(String query) {
		return controller.searchProfile(query);
	}

	public void sendLocationToServer() {
		controller.sendLocationToServer();
	}

	public int sendMessageToServerPlugin(String msg) {
		return controller.sendMessageToServerPlugin(msg);
	}

	/**
	 * msg and len are forwarded together with no check here that len fits within msg.length.
	 */
	public int sendPrivateCustomMessage(String account, byte[] msg, int len)
	{
		return controller.sendPrivateCustomMessage(account, msg, len);
	}

	public int sendPrivateMessage(String account, String msg)
	{
		return controller.sendPrivateMessage(account, msg);
	}


	public int setActive(boolean active) {
		return controller.setActive(active);
	}
	public void setBluetoothButtonID(String btn_ID)
	{
		controller.setBluetoothButtonID(btn_ID);
	}
	public void setBluetoothButtonName(String btn_name)
	{
		controller.setBluetoothButtonName(btn_name);
	}

	public int setSpeakerPhone(boolean status)
	{
		return controller.setSpeakerPhone(status);
	}

	public void setAppVersion(String version) {
		controller.setAppVersion(version);
	}
	public void setAutoLocationSendingEnabled(boolean active) {
		controller.setAutoLocationSendingEnabled(active);
	}

	public void setBluetoothButtonType(int type)
	{
		controller.setBluetoothButtonType(type);
	}
	public int setBluetoothMode(int mode)
	{
		return controller.setBluetoothMode(mode);
	}

	public int setCamera(String camera) {
		return controller.setCamera(camera);
	}


	public void setCryptManager(ICryptManager mgr) {
		controller.setCryptManager(mgr);
	}
	public void setHDAudioEnabled(boolean hd_audio) {
		controller.setHDAudioEnabled(hd_audio);
	}
	public void setInputDenoiserEnabled(boolean denoiser) {
		controller.setInputDenoiserEnabled(denoiser);
	}
	public void setInputLPFCutoff(int lpf_cutoff) {
		controller.setLPFCutoff(lpf_cutoff);
	}
	public void setInputLPFEnabled(boolean enabled) {
		controller.setInputLPFEnabled(enabled);
	}
	public void setLanguage(String language) {
		controller.setLanguage(language);
	}
	public void setLocationManager(ILocationManager mgr) {
		controller.setLocationManager(mgr);
	}
	public void setLocationSensitivity(int sensitivity) {
		controller.setLocationSensitivity(sensitivity);
	}
	public void setMicAmplification(int mic_gain)
	{
		controller.setMicAmplification(mic_gain);
	}

	public void setMicToSpeakerEnabled(boolean enabled)
	{
		controller.setMicToSpeakerEnabled(enabled);
	}

	public void setMicType(int mic_type)
	{
		controller.setMicType(mic_type);
	}

	public void setMulticastEnabled(boolean enable) {
		controller.setMulticastEnabled(enable);
	}

	public void setOutputDenoiserEnabled(boolean denoiser) {
		controller.setOutputDenoiserEnabled(denoiser);
	}

	public void setOutputLPFCutoff(int lpf_cutoff) {
		controller.setLPFCutoff(lpf_cutoff);
	}

	public void setOutputLPFEnabled(boolean enabled) {
		controller.setOutputLPFEnabled(enabled);
	}

	public void setPlayAmplification(int play_gain)
	{
		controller.setPlayAmplification(play_gain);
	}

	public void setPlayMode(int mode)
	{
		controller.setPlayMode(mode);
	}

	public void setPlayVolume(int volume)
	{
		controller.setPlayVolume(volume);
	}

	public void setPushToTalkButtonType(int type)
	{
		controller.setPushToTalkButtonType(type);
	}

	public void setRootCACertificate(String cert)
	{
		controller.setRootCACertificate(cert);
	}

	public void setTCPOnlyEnabled(boolean enabled)
	{
		controller.setTCPOnlyEnabled(enabled);
	}

	public void setUSBDeviceType(int type)
	{
		controller.setUSBDeviceType(type);
	}

	public void setUseLocation(boolean enabled)
	{
		controller.setUseLocation(enabled);
	}

	public void setVoxEnabled(boolean enabled) {
		controller.setVoxEnabled(enabled);
	}

	public void setVoxSensitivity(int sensitivity) {
		controller.setVoxSensitivity(sensitivity);
	}

	public int startTestVox() {
		return controller.startTestVox();
	}

	public int stopTestVox() {
		return controller.stopTestVox();
	}

	public int subscribePTTChannel(int ptt_channel_id) {
		return controller.subscribePTTChannel(ptt_channel_id);
	}

	public int subscribePTTChannel(int ptt_channel_id, String message) {
		return controller.subscribePTTChannel(ptt_channel_id, message);
	}

	/**
	 * Like iniailize, this always returns 0. The static instance and its controller reference stay
	 * set afterwards.
	 */
	public int uninitialize()
	{
		controller.uninitialize();
		return 0;
	}

	public int updatePhoto(String account, int width, int height, byte[] photo) {
		return controller.updatePhoto(account, width, height, photo);
	}

	public int updatePresence(String presence)
	{
		return controller.updatePresence(presence);
	}

	public int updateProfile(String profile_id)
	{
		return controller.updateProfile(profile_id);
	}
	
	public int updateProvision(String email) {
		return controller.updateProvision(email);
	}

	/**
	 * Protected, so objects come from getInstance or a subclass. The controller is the object
	 * AppLogger.getInstance returns for this context.
	 */
	protected PTTClient(Context context)
	{
		controller = AppLogger.getInstance(context);
	}
}
