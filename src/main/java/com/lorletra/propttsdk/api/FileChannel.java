package com.lorletra.propttsdk.api;

import android.content.Context;

import com.lorletra.propttsdk.events.FileChannelEvent;

import app.channel.AppLogger;

import java.io.File;

/**
 * 파일 공유 채널 클래스
 * 
 */
public class FileChannel {

  /** 채널 객체 생성 카운트 */
  protected static int g_nID = 0;

  /** 채널 객체 고유값 */
  protected int nID = 0;

  /** 파일 ID */
  protected int fileID = 0;

  /** 채널 ID */
  protected int channelID = 0;

  /** 파일 이름 */
  protected String fileName = "";

  /** 파일 크기 */
  protected long fileSize = 0;

  /** 파일이 저장된 경로 */
  protected String filePath = "";

  /** 채널 타입 */
  protected int channelType = -1;

  /** 암호화 여부 */
  protected boolean encrypted = false;

  /** 채널 소유자 사용자 ID */
  protected String ownerID = "";

  /** 채널 소유자 사용자 이름 */
  protected String ownerName = "";

  /** 포그라운드 */
  protected boolean foreground = false;

  /** 각종 기능 요청에 대한 응답 이벤트를 수신하는 콜백 인터페이스 구현체 */
  protected FileChannelEvent event;

  /** SDK 제어 모듈 레퍼런스 */
  protected AppLogger controller = null;

  /** 어플리케이션 컨텍스트 */
  protected Context context = null;

  /**
   * 파일 공유 채널 생성자
   * 
   * @param context 어플리케이션 컨텍스트
   */
  protected FileChannel(Context context) {
    this.context = context;
    controller = AppLogger.getInstance(context);
    nID = ++g_nID;
  }

  /**
   * 파일 채널 생성 요청. 현재 구현 없이 항상 0을 반환한다.
   * 
   * @param channelName 채널 이름
   * @return 0
   */
  public int createChannel(String channelName) {
    return 0;
  }

  /**
   * 파일 공유 채널의 채널 ID를 반환한다.
   * 
   * @return 파일 공유 채널의 채널 ID
   */
  public int getChannelID() {
    return channelID;
  }

  /**
   * 채널 타입을 반환한다.
   * 
   * @return 채널 타입
   */
  public int getChannelType() {
    return channelType;
  }

  /**
   * 암호화 여부를 반환한다.
   * 
   * @return true - 암호화, false - 암호화 아님
   */
  public boolean getEncrypted() {
    return encrypted;
  }

  /**
   * 각종 기능 요청에 대한 응답 이벤트를 수신하기 위해 설정된 콜백 인터페이스 구현체를 반환한다.
   * 
   * @return 이벤트 콜백 인터페이스 구현체
   */
  public FileChannelEvent getEvent() {
    return event;
  }

  /**
   * 파일 이름을 반환한다.
   * 
   * @return 파일 이름
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * 파일이 저장된 경로를 반환한다.
   * 
   * @return 파일이 저장된 경로
   */
  public String getFilePath() {
    return filePath;
  }

  /**
   * 파일 크기를 반환한다.
   * 
   * @return 파일 크기
   */
  public long getFileSize() {
    return fileSize;
  }

  /**
   * 객체의 고유값을 반환한다.
   * 
   * @return 객체의 고유값
   */
  public int getID() {
    return nID;
  }

  /**
   * 채널 소유자 사용자 ID를 반환한다.
   * 
   * @return 채널 소유자 사용자 ID
   */
  public String getOwnerID() {
    return ownerID;
  }

  /**
   * 채널 소유자 사용자 이름을 반환한다.
   * 
   * @return 채널 소유자 사용자 이름
   */
  public String getOwnerName() {
    return ownerName;
  }

  /**
   * 파일 이름을 설정한다.
   * 
   * @param fileName 파일 이름
   */
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  /**
   * 파일이 저장된 경로를 설정한다.
   * 
   * @param filePath 파일이 저장된 경로
   */
  public void setFilePath(String filePath) {
    this.filePath = filePath;
    // Removes one trailing separator only. Example: "/a/b/" becomes "/a/b"; "/a//" becomes "/a/".
    // A null path throws.
    if (filePath.endsWith(File.separator))
      this.filePath = filePath.substring(0, filePath.length() - 1);
  }

  /**
   * 파일 스트리밍 시작 요청. 현재 구현 없이 항상 0을 반환한다.
   * 
   * @return 0
   */
  public int startStream() {
    return 0;
  }

  /**
   * 파일 스트리밍 중지 요청. 현재 구현 없이 항상 0을 반환한다.
   * 
   * @return 0
   */
  public int stopStream() {
    return 0;
  }
}
