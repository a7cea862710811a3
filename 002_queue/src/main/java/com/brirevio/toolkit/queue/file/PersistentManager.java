package com.brirevio.toolkit.queue.file;

import java.util.concurrent.BlockingQueue;

/**
 * Storage behind FileQueue: objects are written, read and acked by a long id.
 */
public interface PersistentManager {

    /**
     * 获取在当前队列中待取出的objectId
     */
    public BlockingQueue<Long> getObjectIds();

    /**
     * 写对象到存储系统中
     * @param object Object 对象
     * @param objectId long 对象序列号ID
     * @return boolean true:成功, false: 失败
     */
    public boolean write(byte[] object, long objectId);

    public boolean write(Object object, long objectId);

    /**
     * 获得指定编号的对象
     * @param objectId
     */
    public Object read(long objectId);

    /**
     * 确认读取#objectId的对象
     * @param objectId
     */
    public boolean ack(long objectId);

    /**
     * 清除所有处理数据
     */
    public boolean clear();

    /**
     * 关闭所有索引文件
     */
    public void close();
}
