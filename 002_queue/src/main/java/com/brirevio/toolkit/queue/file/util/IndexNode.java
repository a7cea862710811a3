/*
 * Holds one index record's file number and timestamp, and orders records by timestamp alone.
 */
package com.brirevio.toolkit.queue.file.util;

/**
 * 索引文件中每条记录的描述
 *
 */
public class IndexNode implements Comparable<IndexNode> {
	/**
	 * 文件号
	 */
	public long fileNo;
	/**
	 * 时间戳
	 */
	public long fileStamp;

	@Override
	public int compareTo(IndexNode o) {
		if (o == null) {
			// A null argument sorts after any node.
			return -1;
		}
		// Equal stamps compare equal even when file numbers differ.
		return Long.compare(this.fileStamp, o.fileStamp);
	}

}
