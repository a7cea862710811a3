package com.brirevio.toolkit.queue;

/**
 * One dequeued entry: the stored object and the id it is acked by.
 */
public class QueueNode {
	private Object object;
	/**
	 * Set by the queue on dequeue; pass it to ack to remove the entry for good.
	 */
	private long objectId;

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId) {
		this.objectId = objectId;
	}
}
