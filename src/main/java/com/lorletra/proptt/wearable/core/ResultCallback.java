package com.lorletra.proptt.wearable.core;

/**
 * 핸드폰 클라이언트로부터 수신된 응답 값 전달을 위한 콜백 추상 클래스
 */
public abstract class ResultCallback {


}
