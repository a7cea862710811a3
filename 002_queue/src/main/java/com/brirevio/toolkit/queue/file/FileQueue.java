/*
 * Keeps a persistent FIFO queue of serializable objects on top of a PersistentManager. Enqueue
 * assigns the next id, writes the object to storage, and only then adds the id to an in-memory
 * blocking queue that dequeue takes from. The constructor and recover rebuild that queue from the
 * ids the manager reports as pending. Dequeue leaves the stored entry in place until ack is called
 * for its id. A lock serializes enqueue, clear, recover and close, while dequeue and size rely on
 * the blocking queue's own thread safety.
 */
package com.brirevio.toolkit.queue.file;

import com.brirevio.toolkit.queue.FileNumberAware;
import com.brirevio.toolkit.queue.PersistentQueue;
import com.brirevio.toolkit.queue.QueueNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FileQueue implements PersistentQueue {

    /**
     * Ids not yet handed out by dequeue, filled from the manager at startup.
     */
    private BlockingQueue<Long> unDequeuedFileNos;       // 未处理的文件序号队列
    /**
     * Highest id issued so far, or -1 when none exist, so the first enqueue gets id 0.
     */
    private long                maxFileNo       = -1; // 当前最大文件索引号
    private Lock                lock            = new ReentrantLock(false);
    private PersistentManager   dataManager             = null;

    public FileQueue(String storageLocation){
        this.dataManager = createPersistentManager(storageLocation);
        // This call also sets the manager's path prefix that later writes need.
        unDequeuedFileNos = dataManager.getObjectIds(); // 获取启动时未处理完的序列ID
        if (unDequeuedFileNos != null) {
            List<Long> allFileNos = new ArrayList<Long>(100000);
            allFileNos.addAll(unDequeuedFileNos);
            if (allFileNos.size() > 0) {
                // The last pending id becomes the maximum, taking the manager's order as
                // ascending.
                maxFileNo = allFileNos.get(allFileNos.size() - 1);
            }
        }
    }
    
    /**
     * Called from the constructor; a subclass can override it to supply another manager.
     */
    protected PersistentManager createPersistentManager(String storageLocation){
        return new FilePersistentManager(storageLocation);
    }
    
    public boolean ack(long objId) {
        return dataManager.ack(objId); // ack file

    }

    /**
     * The in-memory state is reset only when the storage clear reports success.
     */
    public void clear() {
        lock.lock();
        try {
            if (dataManager.clear()) {
                unDequeuedFileNos.clear();
                maxFileNo = -1;
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * 
     * 取出一个对象
     * 
     */

    public QueueNode dequeue() {
        Long fileNo;
        try {
            // Blocks until an id is available. An interrupt returns null instead of a node.
            fileNo = unDequeuedFileNos.take();
        } catch (InterruptedException e) {
            return null;
        }
        // The stored entry stays until ack is called with this id. A failed read gives a node
        // whose object is null.
        Object object = dataManager.read(fileNo);
        QueueNode result = new QueueNode();
        result.setObject(object);
        result.setObjectId(fileNo);
        return result;
    }

    public long enqueue(Serializable object) {
        lock.lock();
        try {
            long fileNo = maxFileNo + 1;
            // For example, when maxFileNo is Long.MAX_VALUE - 1, the next id would be
            // Long.MAX_VALUE and becomes 0 instead.
            if (fileNo == Long.MAX_VALUE) {
                fileNo = 0;
            }
            // The object learns its id before it is serialized, so the stored copy carries that
            // id.
            if (object instanceof FileNumberAware) {
                FileNumberAware fn = (FileNumberAware) object;
                fn.setFileNo(fileNo);
            }
            // The id is queued only after a successful disk write; a failed write returns -1.
            if (dataManager.write(object, fileNo)) { // 写入磁盘

                // Increments instead of setting maxFileNo to fileNo, so after the wrap to 0 it
                // reaches Long.MAX_VALUE instead of following the wrapped id. It advances before the
                // put, since the entry is on disk even if the put is interrupted.
                maxFileNo = maxFileNo + 1;
                try {
                    unDequeuedFileNos.put(fileNo);
                } catch (InterruptedException e) {
                    return -1;
                }
                return fileNo;
            } else {
                return -1;
            }
        } finally {
            lock.unlock();
        }
    }

    public void recover() {
        lock.lock();
        try {
            // Pending ids are dropped, every page is closed, and the list is rebuilt from what the
            // manager reads back from storage.
            unDequeuedFileNos.clear();
            dataManager.close();
            BlockingQueue<Long> oldobjectsId = dataManager.getObjectIds();
            List<Long> allFileNos = new ArrayList<Long>(oldobjectsId.size());
            allFileNos.addAll(oldobjectsId);
            if (allFileNos.size() > 0) {
                maxFileNo = allFileNos.get(allFileNos.size() - 1);
            } else {
                maxFileNo = -1;
            }
            unDequeuedFileNos.addAll(allFileNos);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 
     * 当前对象数
     * 
     */
    public int size() {
        // Counts ids not yet dequeued, not entries still awaiting ack.
        return unDequeuedFileNos.size();
    }

    public void close() {
        lock.lock();
        try {
            dataManager.close();
            unDequeuedFileNos.clear();
            // Resetting to -1 makes the next enqueue after close start again from id 0.
            maxFileNo = -1;
        } finally {
            lock.unlock();
        }
    }
}
