/*
 * Contract for a queue of persisted Serializable entries: enqueue returns a long id, and ack takes
 * a long id, alongside dequeue, recover, clear, size and close.
 */
package com.brirevio.toolkit.queue;

import java.io.Serializable;

public interface PersistentQueue {
	/**
	 * 入队，增加了一个节点
	 */
	public long enqueue(Serializable obj);
	
	public QueueNode dequeue();
	
	public boolean ack(long queueNode);
	
	public void recover();
	
	public void clear();
	
	public int size();

	public void close();
}
