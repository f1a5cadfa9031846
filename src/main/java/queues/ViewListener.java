/*
 * A synchronized wrapper over an unbounded ArrayDeque; there is no cap on how many frames build up
 * if nothing polls.
 */
package queues;

import com.lorletra.propttsdk.data.QueueElement;

import java.util.ArrayDeque;

/**
 * FIFO of QueueElement frames; the name only labels the queue. Every call locks the queue, so
 * frames can be added and taken from different threads.
 */
public class ViewListener {
	private final String name;
	private final ArrayDeque<QueueElement> elements = new ArrayDeque<QueueElement>();
	
	public ViewListener(String name) {
		this.name = name;
	}
	
	/**
	 * Appends the element at the tail.
	 */
	public synchronized void add(QueueElement element) {
		// ArrayDeque refuses null, so add(null) throws NullPointerException.
		elements.add(element);
	}
	
	/**
	 * Removes and returns the head element, or null when the queue is empty.
	 */
	public synchronized QueueElement poll() {
		return elements.poll();
	}
	
	/**
	 * Only a snapshot: another thread may add or poll straight afterwards.
	 */
	public synchronized int size() {
		return elements.size();
	}
	
	public synchronized void clear() {
		elements.clear();
	}
}
