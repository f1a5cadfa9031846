package com.lorletra.propttsdk.api;

import android.content.Context;
import android.view.SurfaceView;

import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.media.view.VideoView;

import app.channel.AppLogger;
import app.channel.ChannelInfo;

/**
 * P2P PTT 채널 클래스
 * 
 */
public class PTTChannel {

  /** 채널 ID */
  protected int channelID;

  /** 채널 번호 */
  protected String channelNo;

  /** 채널 이름 */
  protected String channelName;

  /** 채널 설명 */
  protected String channelDescription;

  /** 채널 알림 */
  protected String channelNotification;

  /** 최대 발언 시간 */
  protected int TOT;

  /** 녹음 가능 여부 */
  protected boolean recordable;

  /** 암호화 여부 */
  protected boolean encrypted;

  /** 위치 공유 여부 */
  protected boolean shareLocations = false;

  /** 채널 소유자 사용자 ID */
  protected String ownerID;

  /** 채널 소유자 사용자 이름 */
  protected String ownerName;

  /** 채널 허용 기능 */
  protected String function;

  /** 채널 등급 */
  protected int status;

  /** 채널 타입 */
  protected String type;

  /** 포그라운드 */
  protected boolean foreground = false;

  /** 보이스오브액티비티 */
  protected boolean useVox = false;

  /** 헤드셋 */
  protected boolean useBluetooth = false;

  /** 자동잠금 */
  protected boolean enableInternalLock = true;

  /** [일반 채널] 기기에서 사용할 내 잠금 미디어 프로파일 */
  protected int lockMediaProfileForNormal = 65553;

  /** [매니저 채널] 기기에서 사용할 내 잠금 미디어 프로파일 */
  protected int lockMediaProfileForMaster = 65553;

  /** [일반 채널] 상대방 기기에서 사용되고 있는 잠금 미디어 프로파일 */
  protected int peerLockMediaProfileForNormal = 65553;

  /** [매니저 채널] 상대방 기기에서 사용되고 있는 잠금 미디어 프로파일 */
  protected int peerLockMediaProfileForMaster = 65553;

  /** 일반 키 잠금 상태 */
  protected int normalLockStatus = 0;

  /** 매니저 키 잠금 상태 */
  protected int masterLockStatus = 0;

  /** 채널 입장 */
  protected int joinStatus = 0;

  /** 채널 음량 */
  protected int playAmplification = 0;

  /** 재생 음소거 여부 */
  protected boolean enablePlayAudio = true;

  /** 음성 송신 음소거 여부 */
  protected boolean enableSendAudio = true;

  /** 비디오 재생 여부 */
  protected boolean enablePlayVideo = true;

  /** 비디오 송신 여부 */
  protected boolean enableSendVideo = true;

  /** 각종 기능 요청에 대한 응답 이벤트를 수신하는 콜백 인터페이스 구현체 */
  protected PTTChannelEvent event;

  /** SDK 제어 모듈 레퍼런스 */
  private AppLogger controller = null;

  /**
   * P2P PTT 채널 생성자
   * 
   * @param context 어플리케이션 컨텍스트
   */
  protected PTTChannel(Context context) {
    controller = AppLogger.getInstance(context);
  }

  /**
   * P2P PTT 채널 복사 생성자
   * 
   * @param channel P2P PTT 채널
   */
  protected PTTChannel(PTTChannel channel) {
    this.channelID = channel.getChannelID();
    this.channelNo = channel.getChannelNo();
    this.channelName = channel.getChannelName();
    this.channelDescription = channel.getChannelDescription();
    this.channelNotification = channel.getChannelNotification();
    this.TOT = channel.getTOT();
    this.recordable = channel.getRecordable();
    this.encrypted = channel.getEncrypted();
    this.shareLocations = channel.getShareLocations();
    this.ownerID = channel.getOwnerID();
    this.ownerName = channel.getOwnerName();
    this.function = channel.getFunction();
    this.status = channel.getStatus();
    this.type = channel.getType();

    this.foreground = channel.isForeground();
    this.useVox = channel.isUseVox();
    this.useBluetooth = channel.isUseBluetooth();
    this.enableInternalLock = channel.isEnableInternalLock();
    this.lockMediaProfileForNormal = channel.getLockMediaProfile();
    this.event = channel.event;
    this.controller = channel.controller;
  }

  /**
   * 일반 키 잠금을 설정한다.
   * 
   * @param isKeyRelease 외부 키 해제 여부(value가 false일 경우 내부 버튼으로 완전 해제가능. true일 경우 외부
   *        키로만 해제가능)
   * @return 결과 코드
   */
  public int lockNormalChannel(boolean isKeyRelease) {
    // These lock calls cast this to ChannelInfo, so they only work when the object is a
    // ChannelInfo; otherwise a ClassCastException is thrown.
    return controller.lockNormalFlagged((ChannelInfo) this, isKeyRelease);
  }

  /**
   * 내부 일반 키 잠금을 설정한다.
   * 
   * @return 결과 코드
   */
  public int lockNormalChannel() {
    return controller.lockNormal((ChannelInfo) this);
  }

  /**
   * CCTV 채널용 사용자 단말 카메라의 preview를 설정한다. (그룹채널용x)
   */
  public void setCameraPreview(SurfaceView preview) {
    controller.setCameraPreview(channelID, preview);
  }

  /**
   * CCTV 채널용 사용자 단말 2개 카메라의 preview를 설정한다. (그룹채널용x)
   * 
   * @param view1 카메라1
   * @param view2 카메라2
   */
  public void setCameraPreview(SurfaceView view1, SurfaceView view2) {
    controller.setDualCameraPreview(channelID, view1, view2);
  }

  /**
   * 방장 키 잠금을 설정한다.
   * 
   * @return 결과 코드
   */
  public int lockMasterChannel() {
    return controller.lockMaster((ChannelInfo) this);
  }

  /**
   * 방장 키 잠금을 해제한다.
   * 
   * @return 결과 코드
   */
  public int unlockMasterChannel() {
    return controller.unlockMaster((ChannelInfo) this);
  }

  /**
   * 채널 구독을 해지한다.
   * 
   * @return 결과 코드
   */
  public int unsubscribe() {
    return controller.unsubscribe(channelID);
  }

  /**
   * 지정한 사용자의 채널 구독을 해지한다.
   * 
   * @param userID 사용자 ID
   * @return 결과 코드
   */
  public int unsubscribe(String userID) {
    return controller.unsubscribeUser(channelID, userID);
  }

  /**
   * 일반 키 잠금을 해제한다.
   * 
   * @return 결과 코드
   */
  public int unlockNormalChannel() {
    return controller.unlockNormal((ChannelInfo) this);
  }

  /**
   * 파일을 채널과 공유한다.
   * 
   * @param fileID 단말의 고유한 파일 ID
   * @param filePath (절대경로)
   * @param fileSize 공유하려는 파일 크기
   * @return 결과 코드
   */
  public int shareFile(int fileID, String filePath, long fileSize) {
    return controller.shareFile(channelID, fileID, filePath, fileSize);
  }

  /**
   * 파일 공유를 해제한다.
   * 
   * @param fileID 단말의 고유한 파일 ID
   * @return 결과 코드
   */
  public int unshareFile(int fileID) {
    return controller.unshareFile(channelID, fileID);
  }

  /**
   * 채널에 비디오를 공유한다.
   * 
   * @param videoID 단말의 고유한 비디오 ID
   * @return 결과 코드
   */
  public int shareVideo(int videoID) {
    return controller.shareVideo(channelID, videoID);
  }

  /**
   * 채널과 공유한 비디오를 공유해제한다.
   * 
   * @param videoID 단말의 고유한 비디오 ID
   * @return 결과 코드
   */
  public int unshareVideo(int videoID) {
    return controller.unshareVideo(channelID, videoID);
  }

  /**
   * 채널에 입장한다.
   * 
   * @return 결과 코드 (성공/실패)
   */
  public int join() {
    return controller.join(channelID);
  }

  /**
   * 채널에서 퇴장한다.
   * 
   * @return 결과 코드 (성공/실패)
   */
  public int leave() {
    return controller.leave(channelID);
  }

  /**
   * 채널 초대를 수락한다.
   * 
   * @param userID 사용자 ID
   * @return 결과 코드
   */
  public int acceptInvite(String userID) {
    return controller.acceptInvite(channelID, userID);
  }

  /**
   * 채널 구독을 수락한다.
   * 
   * @param userID 구독 신청한 사용자 ID
   * @param inviteID 채널 초대 ID
   * @return 결과 코드
   */
  public int acceptSubscribe(String userID, String inviteID) {
    return controller.acceptSubscribe(channelID, userID, inviteID);
  }

  /**
   * IPC 매개변수를 지정하여 PTT 채널의 그룹에 특별한 기능을 요청한다.
   * 
   * @param name 함수명
   * @param parameter 요청하려는 기능에 대한 IPC 매개변수 (기능에 따라 의미는 다르다)
   * @return 결과 코드
   */
  public int callFunction(String name, String parameter) {
    return controller.callFunction(channelID, name, parameter);
  }

  /**
   * 내가 보낸 채널 초대 신청 기능을 취소한다.
   * 
   * @param userID 초대 신청이 보류중인 사용자 ID
   * @return 결과 코드
   */
  public int cancelInvite(String userID) {
    return controller.cancelInvite(channelID, userID);
  }

  /**
   * 내가 보낸 채널 구독 신청 기능을 취소한다.
   * 
   * @return 결과 코드
   */
  public int cancelSubscribe() {
    return controller.cancelSubscribe(channelID);
  }

  /**
   * 소유한 PTT 채널을 삭제한다.
   * 
   * @return 결과 코드
   */
  public int deleteChannel() {
    return controller.deleteChannel(channelID);
  }

  /**
   * 채널 초대를 거부한다.
   * 
   * @param userID 채널 초대를 받은 사용자 ID
   * @return 결과 코드
   */
  public int denyInvite(String userID) {
    return controller.denyInvite(channelID, userID);
  }

  /**
   * 채널 구독을 거부한다.
   * 
   * @param userID 구독 신청한 사용자 ID
   * @param inviteID 채널 초대 ID
   * @return 결과 코드
   */
  public int denySubscribe(String userID, String inviteID) {
    return controller.denySubscribe(channelID, userID, inviteID);
  }

  /**
   * 재생 음량을 반환한다.
   * 
   * @return 재생 음량
   */
  public int getPlayAmplification() {
    return playAmplification;
  }

  /**
   * 채널 초대를 한다.
   * 
   * @param userID 초대하고자 하는 사용자 ID
   * @return 결과 코드
   */
  public int invite(String userID) {
    return controller.invite(channelID, channelName, userID);
  }

  /** 재생 음량을 설정한다. (-50 ~ 100) */
  public void setPlayAmplification(int amplification) {
    // Clamps to the range -50 to 100 before storing and passing on. Example: 150 becomes 100 and
    // -80 becomes -50.
    if (amplification < -50) {
      amplification = -50;
    } else if (amplification > 100) {
      amplification = 100;
    }

    this.playAmplification = amplification;
    controller.setPlayAmplification(this.channelID, amplification);
  }

  /**
   * 서버가 수신한 위치 정보를 요청한다.
   * 
   * @param userID 특정 사용자 ID
   */
  public void getLocations(String userID) {
    controller.requestLocations(channelID, userID);
  }

  /**
   * 내 기기에서 사용되고 있는 잠금 미디어 프로파일을 반환한다.
   * 
   * @return 내 기기에서 사용되고 있는 잠금 미디어 프로파일
   */
  public int getLockMediaProfile() {
    return lockMediaProfileForNormal;
  }

  /**
   * 매니저 상대방 기기에서 사용되고 있는 잠금 미디어 프로파일을 반환한다.
   * 
   * @return 상대방 기기에서 사용되고 있는 잠금 미디어 프로파일
   */
  public int getPeerLockMediaProfileForMaster() {
    return peerLockMediaProfileForMaster;
  }

  /**
   * 일반 상대방 기기에서 사용되고 있는 잠금 미디어 프로파일을 반환한다.
   * 
   * @return 상대방 기기에서 사용되고 있는 잠금 미디어 프로파일
   */
  public int getPeerLockMediaProfileForNormal() {
    return peerLockMediaProfileForNormal;
  }

  /**
   * 내 기기에서 사용되고 있는 일반 및 매니저 잠금 미디어 프로파일을 설정한다.
   * <p>
   * 잠금 해제 요청 후 결과 이벤트를 받지 못했거나 신뢰할 수 없는 상황에서 강제로 프로파일 모드를 변경해야 하는 경우 사용한다.
   * </p>
   * 
   * @param lockMediaProfile 내 기기에서 사용되고 있는 잠금 미디어 프로파일
   */
  public void setLockMediaProfile(int lockMediaProfile) {

    // The master profile defaults to 65553 when the input is 65552. Otherwise it keeps the input's
    // 0xf0000 bits with 0x11 below.
    int result = 65553;
    // For 65552 the normal profile is stored as 65553, not as the value passed in.
    if (lockMediaProfile == 65552) {
      this.lockMediaProfileForNormal = 65553;
    } else {
      this.lockMediaProfileForNormal = lockMediaProfile;
      // 상위 비트(0xf0000)는 유지하고 하위 비트는 0x11로 설정
      result = (lockMediaProfile & 0xf0000) | 0x11;
    }
    this.lockMediaProfileForMaster = result;

    // The master flag is true only for input 65552, and the derived master profile, not the input,
    // is what gets applied.
    controller.setMasterProfileFlag(lockMediaProfile == 65552);// 방장키
    controller.applyLockMediaProfile(lockMediaProfileForMaster);
  }

  /**
   * 매니저 상대방 기기에서 사용되고 있는 잠금 미디어 프로파일을 설정한다.
   * <p>
   * 잠금 처리시 실패에 대한 이벤트를 받지 못하거나 신뢰할 수 없는 상황에서 강제로 프로파일 모드를 설정해야 하는 경우 사용한다.
   * </p>
   * 
   * @param peerLockMediaProfile 상대방 기기에서 사용되고 있는 잠금 미디어 프로파일
   */

  public void setPeerLockMediaProfileForMaster(int peerLockMediaProfile) {
    this.peerLockMediaProfileForMaster = peerLockMediaProfile;
  }

  /**
   * 일반 상대방 기기에서 사용되고 있는 잠금 미디어 프로파일을 설정한다.
   * <p>
   * 잠금 처리시 실패에 대한 이벤트를 받지 못하거나 신뢰할 수 없는 상황에서 강제로 프로파일 모드를 설정해야 하는 경우 사용한다.
   * </p>
   * 
   * @param peerLockMediaProfile 상대방 기기에서 사용되고 있는 잠금 미디어 프로파일
   */

  public void setPeerLockMediaProfileForNormal(int peerLockMediaProfile) {
    this.peerLockMediaProfileForNormal = peerLockMediaProfile;
  }

  /**
   * 매니저 잠금 채널에 대한 잠금 상태 변경시 변경된 잠금 상태를 반환한다.
   * 
   * @return 매니저 잠금 채널 상태
   */
  public int getMasterLockStatus() {
    return masterLockStatus;
  }

  /**
   * 일반 잠금 채널에 대한 잠금 상태 변경시 변경된 잠금 상태를 반환한다.
   * 
   * @return 일반 잠금 채널 상태
   */
  public int getNormalLockStatus() {
    return normalLockStatus;
  }

  /**
   * 각종 기능 요청에 대한 응답 이벤트를 수신하기 위해 설정된 콜백 인터페이스 구현체를 반환한다.
   * 
   * @return 이벤트 콜백 인터페이스 구현체
   */
  public PTTChannelEvent getEvent() {
    return event;
  }

  /**
   * 채널 정보를 업데이트한다.
   * 
   * @param tag 업데이트하려는 정보 내용
   * @return 결과 코드
   */
  public int updateChannel(String tag) {
    return controller.updateChannel(tag);
  }

  /**
   * 개인 채널을 생성할때 반환되는 채널 ID를 반환한다.
   * 
   * @return 채널 ID
   */
  public int getChannelID() {
    return this.channelID;
  }

  /**
   * 그룹 채널을 생성할때 반환되는 채널 번호를 반환한다.
   * 
   * @return 채널 번호
   */
  public String getChannelNo() {
    return this.channelNo;
  }

  /**
   * 생성된 채널의 채널 이름을 반환한다.
   * 
   * @return 채널 이름
   */
  public String getChannelName() {
    return this.channelName;
  }

  /**
   * 생성된 채널의 채널에 대한 설명을 반환한다.
   * 
   * @return 채널에 대한 설명
   */
  public String getChannelDescription() {
    return this.channelDescription;
  }

  /**
   * 생성된 채널의 특수한 알림들을 반환한다.
   * 
   * @return 채널에 대한 특수한 알림
   */
  public String getChannelNotification() {
    return this.channelNotification;
  }

  /**
   * 최대 발언 시간을 반환한다.
   * 
   * @return 현재 설정된 최대 발언 시간
   */
  public int getTOT() {
    return this.TOT;
  }

  /**
   * 녹음 가능한 채널 여부에 따라 true, false를 반환한다.
   * 
   * @return true - 채널에서 음성 녹음 가능, false - 불가능
   */
  public boolean getRecordable() {
    return this.recordable;
  }

  /**
   * 채널 암호화 여부에 따라 true, false를 반환한다.
   * 
   * @return true - 암호화 채널, false - 암호화 아님
   */
  public boolean getEncrypted() {
    return this.encrypted;
  }

  /**
   * 채널에서 위치 공유 여부에 따라 true, false를 반환한다.
   * 
   * @return true - 위치 공유 가능, false - 위치 공유 불가능
   */
  public boolean getShareLocations() {
    return this.shareLocations;
  }

  /**
   * 채널 소유자 사용자의 이름을 반환한다.
   * 
   * @return 채널 소유자 사용자의 이름
   */
  public String getOwnerName() {
    // A null owner name or ID is replaced with "" and kept, so callers never get null.
    if (ownerName == null) {
      ownerName = "";
    }
    return ownerName;
  }

  /**
   * 채널 소유자 사용자의 ID를 반환한다.
   * 
   * @return 채널 소유자 사용자의 ID
   */
  public String getOwnerID() {
    if (ownerID == null) {
      ownerID = "";
    }
    return ownerID;
  }

  /**
   * 채널 허용 기능을 반환한다.
   * 
   * @return 채널 허용 기능
   */
  public String getFunction() {
    return this.function;
  }

  /**
   * 채널 등급을 반환한다.
   * 
   * @return 채널 등급
   */
  public int getStatus() {
    return this.status;
  }

  /**
   * 채널 타입을 반환한다.
   * 
   * @return 채널 타입
   */
  public String getType() {
    return this.type;
  }

  /**
   * 채널에 대한 재생 음소거를 설정한다.
   * 
   * @param value true - 재생 음소거 설정 해제, false - 음소거 설정
   */
  public int setEnablePlayAudio(boolean value) {
    // The return value is always 0, whatever the controller does.
    this.enablePlayAudio = value;
    controller.setEnablePlayAudio(channelID, value);
    return 0;
  }

  /**
   * 채널에 대한 음성 송신 음소거를 설정한다.
   * 
   * @param value true - 음성 송신 음소거 설정 해제, false - 음성 송신 음소거 설정
   */
  public int setEnableSendAudio(boolean value) {
    this.enableSendAudio = value;
    // The send mute goes to the controller without a channel id, unlike the play setting.
    controller.setSendAudio(value);
    return 0;
  }

  /**
   * 채널에 대한 비디오 화면 재생 설정여부를 설정한다.
   * 
   * @param value true - 비디오 수신, false - 비디오 수신 안함
   */
  public int setEnablePlayVideo(boolean value) {
    // The video flags are stored only; the controller is not told.
    this.enablePlayVideo = value;
    return 0;
  }

  /**
   * 채널에 대한 비디오 송신을 설정여부를 설정한다
   * 
   * @param value true - 비디오 송신, false - 비디오 송신 안함
   */
  public int setEnableSendVideo(boolean value) {
    this.enableSendVideo = value;
    return 0;
  }

  /**
   * 비디오 수신 화면을 설정한다.
   * 
   * @param videoView 비디오 수신 화면을 표시하기 위한 View 객체
   */
  public void setPlayView(VideoView videoView) {
    controller.setPlayView(channelID, videoView);
  }

  /**
   * 현재 공유되고 있는 비디오 화면의 해상도와 프레임 수에 대한 프리셋 값을 반환한다.
   * 
   * @return 현재 공유되고 있는 비디오 화면의 해상도와 프레임 수에 대한 프리셋 값
   */
  public int getVideoShareDescriptionPreset() {
    return controller.getVideoShareDescriptionPreset(channelID);
  }

  /**
   * 채널 입장 상태를 반환한다.
   * 
   * @return 채널 입장 여부 (0 : 비활성화, 1 : 활성화)
   */
  public int getJoinStatus() {
    return joinStatus;
  }

  /**
   * 포그라운드 기능을 설정한다. (Full duplex)
   * 
   * @param foreground 포그라운드
   */
  public void setForeground(boolean foreground) {
    this.foreground = foreground;
    controller.setForeground(channelID, foreground);
  }

  /**
   * 포그라운드 설정 정보를 반환한다.
   * 
   * @return 포그라운드 여부
   */
  public boolean isForeground() {
    return foreground;
  }

  /**
   * 보이스오브액티비티 설정한다. (Full duplex)
   * 
   * @param useVox 보이스오브액티비티 기능
   */
  public void setUseVox(boolean useVox) {
    this.useVox = useVox;
    controller.setUseVox(channelID, useVox);
  }

  /**
   * 보이스오브액티비티 설정값을 반환한다.
   * 
   * @return 보이스오브액티비티 사용 여부
   */
  public boolean isUseVox() {
    return useVox;
  }

  /**
   * 헤드셋을 연결한다.
   * 
   * @param useBluetooth 헤드셋 연결 기능
   */
  public void setUseBluetooth(boolean useBluetooth) {
    this.useBluetooth = useBluetooth;
    controller.setUseBluetooth(channelID, useBluetooth);
  }

  /**
   * 헤드셋 설정값을 반환한다.
   * 
   * @return 헤드셋 사용 여부
   */
  public boolean isUseBluetooth() {
    return useBluetooth;
  }

  /**
   * 오디오 매니저를 설정한다.
   * 
   * @param audioManager 오디오 매니저
   */
  public void setAudioManager(IAudioManager audioManager) {
    controller.setAudioManager(audioManager);
  }

  /**
   * 자동잠금을 설정한다.
   * 
   * @param enableInternalLock 자동잠금 사용 여부
   */
  public void setEnableInternalLock(boolean enableInternalLock) {
    // Stored only; the controller is not notified.
    this.enableInternalLock = enableInternalLock;
  }

  /**
   * 자동잠금 설정 정보를 반환한다.
   * 
   * @return 자동잠금 사용 여부
   */
  public boolean isEnableInternalLock() {
    return enableInternalLock;
  }

  /**
   * 채널에서 메시지를 전송한다.
   * 
   * @param message 메시지
   * @return 결과 코드
   */
  public int sendPublicMessage(String message) {
    return controller.sendPublicMessage(channelID, message);
  }

  /**
   * 1:1 채팅 채널에서 메시지를 전송한다.
   * 
   * @param userID 메시지 수신자 사용자 ID
   * @param message 메시지
   * @return 결과 코드
   */
  public int sendPrivateMessage(String userID, String message) {
    return controller.sendPrivateMessage(channelID, userID, message);
  }

  /**
   * 커스텀 메시지를 전송한다.
   * 
   * @param data 메시지 데이터
   * @param dataSize 메시지 크기
   * @return 결과 코드
   */
  public int sendPubliceCustomMessage(byte[] data, int dataSize) {
    return controller.sendPublicCustomMessage(channelID, data, dataSize);
  }

  /**
   * 1:1 커스텀 메시지를 전송한다.
   * 
   * @param userID 메시지 수신자 사용자 ID
   * @param data 메시지 데이터
   * @param dataSize 메시지 크기
   * @return 결과 코드
   */
  public int sendPrivateCustomMessage(String userID, byte[] data, int dataSize) {
    return controller.sendPrivateCustomMessage(channelID, userID, data, dataSize);
  }
}
