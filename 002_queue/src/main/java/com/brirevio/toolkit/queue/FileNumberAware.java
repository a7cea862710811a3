/*
 * Lets an implementer be handed a long sequence number through setFileNo.
 */
package com.brirevio.toolkit.queue;

public interface FileNumberAware {
	public void setFileNo(long seqNo);
}
