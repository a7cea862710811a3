/*
 * Layout constants for a page file: a 64-byte reserved header, then an index of 500 fixed-size
 * slots, plus the flag values that record each slot's state.
 */
package com.brirevio.toolkit.queue.file;

public class FilePageStract {


    /**
     * 页头保留空间
     */
    public static final int RESERVED_SIZE = 64;
    public static final int RESERVED_OFFSET = 0;
    /**
     * 索引区可存储的最大文件数
     */
    public static final int MAX_FILES = 500;
    public static final int INDEX_NODE_FILENO = 8;
    public static final int INDEX_NODE_FILEFLAG = 1;
    public static final int INDEX_NODE_FILESTAMP = 8;
    public static final int INDEX_NODE_FILEADDR = 4;
    public static final int INDEX_NODE_FILESIZE = 4;
    /**
     * Each slot totals 25 bytes, laid out on disk as number, flag, stamp, address and size; 500
     * slots span 12500 bytes, so data begins at 64 + 12500 = 12564.
     */
    public static final int INDEX_NODE_SIZE = INDEX_NODE_FILENO + INDEX_NODE_FILESTAMP + INDEX_NODE_FILEFLAG + INDEX_NODE_FILEADDR + INDEX_NODE_FILESIZE;
    /**
     * 索引区大小
     */
    public static final int INDEX_AREA_SIZE = INDEX_NODE_SIZE * MAX_FILES;
    /**
     * 索引区偏移量
     */
    public static final int INDEX_OFFSET = RESERVED_OFFSET + RESERVED_SIZE;
    /**
     * Number of bytes added to a page's mapping each time a record outgrows it.
     */
    public static final int DEFAULT_INCREMENT = 64000;

    /**
     * 未读，默认
     */
    public static final byte FILEFLAG_UNREAD = 0;
    /**
     * 已读，还没有确认
     */
    public static final byte FILEFLAG_READED = 1;
    /**
     * 确认，已经读了
     */
    public static final byte FILEFLAG_ACKED = 2;

    /**
     * 未存储
     */
    public static final byte FILEFLAG_UNWRITE = 3;
}
