package com.lorletra.propttsdk.media.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.matrix.GLVideoView;
import app.matrix.VideoRenderer;

import audio.VideoPlaybackListener;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.media.codec.H264.AndroidH264Decoder;
import com.lorletra.propttsdk.media.codec.DecodeCallback;
import com.lorletra.propttsdk.media.codec.MCDecoder;
import com.lorletra.propttsdk.media.codec.VideoConfig;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import hevcdecoder.FallbackVideoDecoder;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Queues encoded video packets, decodes them on a background thread and draws the frames either
 * immediately from the decode callback or later through render() when waitUntilRender is set.
 */
public class VideoPlayer {
	private Context context = null;
	private MCDecoder videoDecoder;
	private GLVideoView glView;
	private VideoRenderer renderer;
	private VideoPlaybackListener delegate;
	private int streamID;
	private int videoWidth = 160;
	private int videoHeight = 120;
	private int rotate = 0;
	private Deque<QueueElement> decodedBuffer = new ArrayDeque<QueueElement>();
	private boolean started = false;
	
	private Deque<QueueElement> pendingQueue = new ArrayDeque<QueueElement>();
	private volatile Thread decodeThread = null;
	private VideoPlayer self = null;
	private Object queueLock = new Object();
	private Object decoderLock = new Object();
	
	private boolean syncedRender;
	private VideoView parentPlayView; 
	private boolean waitUntilRender = false;
	/**
	 * 영상 재생 채널 정보
	 */
	private int channelID = 0;
	
	/**
	 * 영상 플레이어 클래스 생성자
	 * @param context Application Context
	 */
	public VideoPlayer(Context context)
	{
		this.context = context;
		self = this;
	}
	
	/**
	 * 영상 화면 갱신 대리자 설정
	 * @param delegate 영상 화면 갱신 대리자
	 */
	public void setDelegate(VideoPlaybackListener delegate)
	{
		this.delegate = delegate;
	}
	
	/**
	 * 설정된 영상 스트림 화면 갱신 상태에 따른 영상 스트림 화면 갱신 기능 시작
	 * @return 샐행 결과 (성공: true, 실패: false)  
	 */
	public boolean start()
	{
		return start(streamID, videoWidth, videoHeight, rotate, syncedRender);
	}
	
	/**
	 * 설정된 영상 스트림 파라미터 및 설정된 영상 렌더링 해상도에 해당하는 영상 스트림 화면 갱신 기능 시작
	 * @param streamID 영상 스트림 식별자
	 * @param videoWidth 영상 렌더링 해상도 중 영상 폭
	 * @param videoHeight 영상 렌더링 해상도 중 영상 높이
	 * @param rotate 영상 렌더링 회전 각도
	 * @param synced 동기화 설정 여부 (동기화: true, 비동기화: false)
	 * @return 샐행 결과 (성공: true, 실패: false)  
	 */
	public boolean start(int streamID, int videoWidth, int videoHeight, int rotate, boolean synced)
	{
		// The renderer is only prepared in synced mode. Pausing and resuming the GL view first
		// resets its render thread before prepare.
		this.started = true;
		this.streamID = streamID;
		this.syncedRender = synced;
		
		if (glView != null)
		{
			renderer = glView.getRenderer();
			
			if (synced) {
				glView.onPause();
				glView.onResume();
				renderer.setVideoParams(streamID, rotate, videoWidth, videoHeight);
			}
		}
		
		// Any previous decode thread is interrupted and given up to 100 ms to exit before a
		// replacement starts. If it has not exited by then, the two loops can overlap until the
		// old one ends.
		if (decodeThread != null)
		{
			decodeThread.interrupt();
			try
			{
				decodeThread.join(100);
			} catch (Exception e) {

			}
		}
		
		decodeThread = new Thread(decodeTask, "VideoPlayer Decode Thread");
		decodeThread.start();
		return true;
	}
	
	/**
	 * 설정된 영상 스트림 파라미터 및 설정된 영상 렌더링 해상도에 해당하는 영상 스트림 화면 갱신 기능 시작
	 * @param streamID 영상 스트림 식별자
	 * @param synced 동기화 설정 여부 (동기화: true, 비동기화: false)
	 * @return 샐행 결과 (성공: true, 실패: false)  
	 */
	public boolean start(int streamID, boolean synced)
	{
		return start(streamID, videoWidth, videoHeight, rotate, synced);
	}
	
	/**
	 * 설정된 영상 스트림 화면 갱신 기능 정지
	 * @param disconnecting 연결 정지 여부 (연결 정지: true, 연결 유지: false)
	 * @return 샐행 결과 (성공: true, 실패: false)
	 */
	public boolean stop(boolean disconnecting)
	{
		// decodedBuffer is cleared under its own lock, which the decode thread and render() also
		// hold.
		synchronized (decodedBuffer) {
			decodedBuffer.clear();
		}

		if (disconnecting) {
			if (glView != null) {
				glView.onPause();
				clearRenderer();
			}
		}
		
		if (decodeThread != null)
		{
			decodeThread.interrupt();
			try
			{
				decodeThread.join(100);
			} catch (Exception e) {

			}
		}
		
		// Setting this to null also ends the old loop at its next check, even if the interrupt
		// arrived during sleep and the interrupt flag was cleared.
		decodeThread = null;
		
		this.started = false;
		return true;
	}
	
	private void attachGLView(GLVideoView view)
	{
		this.glView = view;
		if (glView != null)
		{
			renderer = glView.getRenderer();
		}
	}
	
	/**
	 * 영상 디코딩 대기 중인 디코딩 버퍼를 순차적으로 디코딩하여 영상 렌더링 준비 (비동기화 시)
	 * @param channelID 영상 재생 채널 식별자
	 * @param element 영상 디코딩 대기 중인 디코딩 버퍼 셀
	 * @return 샐행 결과 (성공: true, 실패: false)
	 */
	public boolean play(int channelID, QueueElement element)
	{	
		this.channelID = channelID;
		
		synchronized (queueLock)
		{
			pendingQueue.add(element);
		}
		return true;
	}
	
	private Runnable decodeTask = new Runnable() {
		public void run() {
			try {
				int ret = 0;
				// The loop condition reads the current decodeThread field, so the loop also ends
				// if the field is replaced.
				while (decodeThread == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
					if (pendingQueue.size() > 0) {
						QueueElement element = null;
						
						synchronized (queueLock)
						{
							// The element is peeked, not removed, so a packet can stay queued and
							// be retried on the next pass.
							element = pendingQueue.getFirst();
						}
						
						// 디코딩
						if (videoDecoder != null) 
						{
							synchronized (decoderLock) {
								ret = videoDecoder.decode(channelID, element, decodeCallback);
								// Decoding runs under decoderLock so setVideoDecoder cannot swap
								// the decoder in the middle of a call. An error code of -10 is
								// forwarded to the delegate.
								if (ret == -10 && delegate != null)
									delegate.onVideoError(channelID, ret);
							}
						}
						
						// the hardware decoder keeps the element queued on -1000 and retries it
						if (videoDecoder instanceof AndroidH264Decoder) {
							// With the hardware decoder, -1000 leaves the packet at the head with
							// no sleep, so the retry loop spins until the decoder accepts it.
							if (ret != -1000) {
								synchronized (queueLock)
								{
									pendingQueue.removeFirst();
								}
							}
						} else {
							synchronized (queueLock)
							{
								pendingQueue.removeFirst();
							}
						}
					} else {
						try {
							// Polls every 100 ms while there is no input, which adds up to that
							// much latency to the first packet after an idle period.
							Thread.sleep(100);
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {				
				e.getStackTrace();
			}
		}
	};
		
	/**
	 * 저장된 영상 스트림 버퍼 영상 렌더링
	 * @return 샐행 결과 (성공: true, 실패: false)
	 */
	public boolean render()
	{
		// Draws at most one queued frame per call. Returning true on an empty buffer lets the
		// caller keep polling.
		QueueElement element;
		synchronized (decodedBuffer) {
			if (decodedBuffer.size() == 0) return true;
			element = decodedBuffer.removeFirst();
		}
		
		if (glView != null && renderer != null && videoDecoder != null)
		{
			VideoConfig videoConfig = videoDecoder.getVideoConfig();
			
			// The renderer is reconfigured only when size, rotation or format changes, and the new
			// values are stored as defaults for the next start().
			if (renderer.getVideoWidth() != videoConfig.getWidth() ||
				renderer.getVideoHeight() != videoConfig.getHeight() ||
				renderer.getVideoRotation() != element.rotate ||
				renderer.getColorFormat() != videoConfig.getColorFormat())
			{
				videoWidth = videoConfig.getWidth();
				videoHeight = videoConfig.getHeight();
				rotate = element.rotate;
				
				renderer.setVideoChanged(streamID, rotate, videoWidth, videoHeight, videoConfig.getColorFormat());
			}

			renderer.feedFrame(element.buffer, element.bufferLen);
			glView.requestRender();
		}
		
		// This is called even when nothing was drawn, and videoDecoder must not be null here when
		// a delegate is set.
		if (delegate != null) delegate.onVideoPlayed(channelID, videoDecoder.codec, element);
			
        return true;
	}

	/**
	 * 영상 재생 채널 식별자 조회
	 * @return 영상 재생 채널 식별자
	 */
	public int getChannelID() {
		return channelID;
	}

	/**
	 * 영상 재생 채널 식별자 설정
	 * @param channelID 영상 재생 채널 식별자
	 */
	public void setChannelID(int channelID) {
		this.channelID = channelID;
	}
	
	/**
	 * 영상 렌더러 화면 갱신 준비 (비동기화 시)
	 */
	public void clearRenderer()
	{
		if (renderer != null)
		{
			renderer.markFrameConsumed();
			if (glView != null) glView.requestRender();
		}
	}
	
	public boolean isStarted()
	{
		return started;
	}

	/**
	 * 렌더링 대기 중인 디코딩된 영상 버퍼 조회
	 * @return 디코딩된 영상 버퍼
	 */
	public Deque<QueueElement> getDecodedBuffer() {
		return decodedBuffer;
	}
	
	/**
	 * 상위 레이아웃 객체 조회
	 * @return 상위 레이아웃 객체
	 */
	public VideoView getParentPlayView()
	{
		return parentPlayView;
	}
	
	/**
	 * 영상 디코더 Wait Mode 적용 활성화 플래그 변수 조회
	 * @return 영상 디코더 Wait Mode 적용 활성화 플래그 변수
	 */
	public boolean isWaitUntilRender()
	{
		return waitUntilRender;
	}
	
	/**
	 * 영상 렌더러 화면 갱신 준비
	 * @param playView 상위 레이아웃 객체(영상 재생 레이아웃)
	 */
	public void setPlayView(VideoView playView)
	{
		DLog.log("VideoPlayer", "setPlayView playView : " + playView + " videoDecoder : " + videoDecoder);
		if (playView != null)
		{
			this.parentPlayView = playView;
            if (videoDecoder != null) {
                // The hardware and fallback decoders draw directly to a TextureView, while other
                // decoders use a GLVideoView driven by this class. View changes are posted to the
                // main thread because they must run on the UI thread.
                if(videoDecoder instanceof AndroidH264Decoder || videoDecoder instanceof FallbackVideoDecoder) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playView.removeAllViews();
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            TextureView videoView = new TextureView(context);
                            videoView.setLayoutParams(layoutParams);
                            playView.addView(videoView);
                            videoDecoder.setPlayView(videoView);
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            GLVideoView videoView = new GLVideoView(context);
                            videoView.setLayoutParams(layoutParams);
                            playView.removeAllViews();
                            playView.addView(videoView);
                            self.attachGLView(videoView);
                        }
                    });
                }
            }
        }
        else
        {
            // Detaching is also posted so that it runs after any view setup that is still pending.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
                public void run() {
		            if (parentPlayView != null) {
			            parentPlayView.removeAllViews();
		            }
		            parentPlayView = null;
	            }
            });
        }
	}
	
	/**
	 * 영상 디코더 Wait Mode 적용 활성화 플래그 변수 설정
	 * @param enabled 영상 디코더 Wait Mode 적용 활성화 플래그 변수
	 */
	public void setIsWaitUntilRender(boolean enabled)
	{
		waitUntilRender = enabled;
	}
	
	/**
	 * 영상 디코더 객체 설정
	 * @param videoDecoder 영상 디코더 객체
	 */
	public void setVideoDecoder(MCDecoder videoDecoder)
	{
		synchronized (decoderLock) {
			this.videoDecoder = videoDecoder;
		}
	}
	
	
	/**
	 * @return videoDecoder the videoDecoder
	 */
	public MCDecoder getVideoDecoder() {
		return videoDecoder;
	}

	DecodeCallback decodeCallback = new DecodeCallback () {
		@Override
		public void onDecoded(int channelID, int codec, QueueElement element) {			
			// In wait mode frames are only queued, and nothing is drawn until render() is called.
			if(waitUntilRender)
			{
				synchronized (decodedBuffer) {
					decodedBuffer.add(element);
				}
			}
			else
			{
				if (glView != null && renderer != null && videoDecoder != null)
				{
					VideoConfig videoConfig = videoDecoder.getVideoConfig();
					
					if (renderer.getVideoWidth() != videoConfig.getWidth() ||
						renderer.getVideoHeight() != videoConfig.getHeight() ||
						renderer.getVideoRotation() != element.rotate ||
						renderer.getColorFormat() != videoConfig.getColorFormat())
					{
						videoWidth = videoConfig.getWidth();
						videoHeight = videoConfig.getHeight();
						rotate = element.rotate;
						
						// This path passes streamID to setVideoChanged(), as render() does.
						renderer.setVideoChanged(streamID, rotate, videoWidth, videoHeight, videoConfig.getColorFormat());
					}
					
					// The GL view is resumed before every frame so drawing continues after
					// stop(true) paused it.
					glView.onResume();
					renderer.feedFrame(element.buffer, element.bufferLen);
					glView.requestRender();
				}
			}
		}
	};
}
