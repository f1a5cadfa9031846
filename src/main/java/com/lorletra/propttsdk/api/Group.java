package com.lorletra.propttsdk.api;

import android.content.Context;

import com.lorletra.propttsdk.events.GroupEvent;

import app.channel.AppLogger;

public class Group {

  /** 그룹 ID */
  protected int groupID;

  /** 그룹 이름 */
  protected String groupName;

  /** 각종 기능 요청에 대한 응답 이벤트를 수신하는 콜백 인터페이스 구현체 */
  protected GroupEvent event;

  /** SDK 제어 모듈 레퍼런스 */
  protected AppLogger controller = null;

  /**
   * 그룹 생성자
   * 
   * @param context 어플리케이션 컨텍스트
   */
  protected Group(Context context) {
    controller = AppLogger.getInstance(context);
  }

  /**
   * 그룹 복사 생성자
   * 
   * @param group 그룹
   */
  protected Group(Group group) {
    groupID = group.getGroupID();
    groupName = group.getGroupName();
    event = group.getEvent();
    controller = group.controller;
  }

  /**
   * 요청받은 친구 관계 수락 기능을 수행한다.
   * 
   * @param buddyID 친구 계정 ID
   * @param bAccept 친구 신청 엑션 (true - 수락, false - 거절)
   * @return 결과 코드
   */
  public int acceptBuddy(String buddyID, boolean bAccept) {
    // Every buddy operation is sent with this group's groupID; the result code comes from the
    // controller.
    return controller.acceptBuddy(groupID, buddyID, bAccept);
  }

  /**
   * 친구 신청 기능을 수행한다.
   * 
   * @param buddyID 친구 계정 ID
   * @return 결과 코드
   */
  public int addBuddy(String buddyID) {
    return controller.addBuddy(groupID, buddyID);
  }

  /**
   * 친구 계정을 삭제하는 기능을 수행한다.
   * 
   * @param buddyID 친구 계정 ID
   * @return 결과 코드
   */
  public int deleteBuddy(String buddyID) {
    return controller.deleteBuddy(groupID, buddyID);
  }

  /**
   * 요청받은 친구 관계 거부 기능을 수행한다.
   * 
   * @param buddyID 친구 계정 ID
   * @return 결과 코드
   */
  public int denyBuddy(String buddyID) {
    return controller.denyBuddy(groupID, buddyID);
  }

  /**
   * 각종 기능 요청에 대한 응답 이벤트를 수신하기 위해 설정된 콜백 인터페이스 구현체를 반환한다.
   * 
   * @return 이벤트 콜백 인터페이스 구현체
   */
  public GroupEvent getEvent() {
    return event;
  }

  /**
   * 그룹 ID를 반환한다.
   * 
   * @return 그룹 ID
   */
  public int getGroupID() {
    return groupID;
  }

  /**
   * 그룹 이름을 반환한다.
   * 
   * @return 그룹 이름
   */
  public String getGroupName() {
    return groupName;
  }

  public void setEvent(GroupEvent event) {
    this.event = event;
  }
}
