/*
 * Detects voice activity in 16-bit little-endian PCM frames. feed skips warmup frames, measures
 * each frame in dB with a floor of -50, and keeps a running average as the base level while
 * unlocked. It buffers frames in a queue and counts consecutive frames above or below baseLevel
 * plus threshold. After lockFrames loud frames it locks and notifies the listener. In mode 3,
 * releaseFrames quiet frames unlock it, and every fed frame also hands one queued element to
 * onLockedVoice.
 */
package com.lorletra.propttsdk.media.tools;

import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.utils.DLog;

import queues.ViewListener;

public class VoxDetector {
	private final String tag = "Vox";
	
	/**
	 * Counts of consecutive feed calls: 12 loud frames lock, 60 quiet frames unlock in mode 3, and
	 * holdFrames bounds the queue.
	 */
	final int lockFrames = 12;
	final int holdFrames = 30;
	final int releaseFrames = 60;
	final int initialMode = 0;
	final int warmupFrames = 15;
	
	public interface VoxListener {
		void onVoxLock();
		void onVoxUnLock();
		void onLockedVoice(com.lorletra.propttsdk.data.QueueElement element);
	}
	
	/**
	 * feed ignores input while this is true; the constructor and clear set it false.
	 */
	private boolean 									stopped;
	private ViewListener 								queue = null;
	private boolean 									locked = false;
	private int 										mode = initialMode;
	private int 										quietCount = 0;
	private int 										loudCount = 0;
	private int 										levelSum = 0;
	private int 										averageLevel = 0;
	/**
	 * The reference level in dB: it is seeded by the first measured frame, follows the running
	 * average while unlocked and is frozen while locked.
	 */
	private int 										baseLevel = 0;
	private int 										levelCount = 0;
	private int 										warmupCount = 0;
	private boolean 									firstSample = true;
	private int 										threshold = 0;
	private VoxListener 								listener = null;
	
	private void init() {
		this.queue = new ViewListener("voxQueue");
		clear();
	}
	
	public VoxDetector() {
		this.stopped = false;
		
		init();
	}
	
	/**
	 * Resets counters, queue, warmup and mode; threshold and listener are kept.
	 */
	public void clear() {
		DLog.log(tag, "clear vox");
		queue.clear();
		
		this.locked = false;
		this.quietCount = 0;
		this.loudCount = 0;
		this.levelSum = 0;
		this.averageLevel = 0;
		this.baseLevel = 0;
		this.levelCount = 0;
		this.warmupCount = 0;
		this.firstSample = true;
		this.stopped = false;
		this.mode = initialMode;
	}
	
	public int getThreshold(){
		return threshold;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
	
	public void setListener(VoxListener listener) {
		this.listener = listener;
	}
	
	/**
	 * size is in bytes and must be even and within pcm, since the loop reads pcm[i+1].
	 */
	public void feed(byte[] pcm, int size, int seq, long ts) {
		if( stopped == true ) {
			// Reject.
			return;
		}
		
		if( warmupCount < warmupFrames ) {
			warmupCount++;
			return; // too short period. ignore.
		}
		
		float sumOfSquares = 0.0f;
		for (int i = 0; i < size; i += 2) {
			// The low byte is masked to unsigned, and the high byte is sign-extended by the shift,
			// which together give a signed sample.
			short int16 = (short)(((pcm[i] & 0xFF) | (pcm[i+1] << 8)));
			float sample = (float)int16 / (float)Short.MAX_VALUE; 
			sumOfSquares += sample * sample; 
		}
		
		double rms = Math.sqrt(sumOfSquares / size / 2.0f);
		// For example, rms 0.01 gives 20*log10(0.01) = -40. A silent frame gives log10(0) =
		// -infinity, which becomes Integer.MIN_VALUE and is then clamped to -50.
		int level = (int) (20 * (Math.log10((float) rms)));
				
		if( level < -50 ) {
			level = -50;
		}
				
		int lockThreshold = threshold + 0;
		
		if (firstSample == true) {
			firstSample = false;
			this.baseLevel = level;
		}
		
		// while unlocked, the running average level becomes the base level
		if (locked == false) {
			levelSum += level;
			levelCount = levelCount + 1;
			// Integer division truncates toward zero, so a sum of -125 over 3 frames gives -41.
			averageLevel = levelSum / levelCount;
			baseLevel = averageLevel;
		}
		
		// The trim happens before the add, so the queue grows to at most holdFrames + 1 elements.
		if( queue.size() > holdFrames )
			queue.poll();
		
		QueueElement qe = new QueueElement(pcm, size, 0, seq, ts,0);
		queue.add(qe);
		
		// A frame is loud only if its level is strictly above the base plus the threshold. With
		// base -40 and threshold 10, -29 is loud and -30 is quiet.
		if( level > baseLevel + lockThreshold ) {
			loudCount = loudCount + 1;
			quietCount = 0;
		} else {
			loudCount = 0;
			quietCount = quietCount + 1;
		}

		// Testing with == fires the lock once per run, because loudCount keeps growing past
		// lockFrames.
		if( locked == false && loudCount == lockFrames ) {
			locked = true;
			if( listener != null )
				listener.onVoxLock();
		}
		
		// This does not check locked, so in mode 3 onVoxUnLock runs each time a run of quiet
		// frames reaches exactly 60.
		if( mode == 3 && quietCount == releaseFrames ) {
			locked = false;
			if( listener != null )
				listener.onVoxUnLock();
		}
		
		// In mode 3 one element is polled on every feed, whether locked or not.
		if(mode == 3){
			QueueElement voiceElement = queue.poll();
			if( listener != null && voiceElement != null){
				listener.onLockedVoice(voiceElement);
			}
		}

	}
	
	
}
