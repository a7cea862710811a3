/*
 * Stores queue entries as serialized objects in numbered page files under one directory, and
 * reports which ids are still pending when the directory is loaded. Each object id is split into a
 * page number and a slot index. The page number picks the file named by the prefix plus that
 * number, and the index picks a slot inside it. Page files are opened lazily and cached by
 * absolute path. getObjectIds must run first, because it sets the path prefix that write, read and
 * ack build their paths from. One lock guards the cache, loading, clearing and closing, while slot
 * reads, writes and acks run against the page object outside that lock.
 */
package com.brirevio.toolkit.queue.file;

import com.brirevio.toolkit.queue.file.util.IndexNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePersistentManager implements PersistentManager {

    private static Logger         logger                = LoggerFactory.getLogger(FilePersistentManager.class);

    /**
     * Directory that holds every page file; it is created if missing when it is loaded or cleared.
     */
    private String                storageLocation       = null;

    private static String         FILE_PREFIX           = "FQ";

    /**
     * Non-fair lock shared by all cache access. It is reentrant, so getObjectIds can call
     * getCachedFilePageHeap while already holding it.
     */
    private Lock                  lock                  = new ReentrantLock(false);
    /**
     * Open pages keyed by absolute file path. An entry is dropped when its page is destroyed,
     * found empty or closed on load, cleared, or closed.
     */
    private Map<String, FilePageHeap> filePageHeapMap        = new HashMap<String, FilePageHeap>();
    /**
     * Directory path plus FILE_PREFIX. It stays null until getObjectIds runs, so paths built
     * before that start with the text "null".
     */
    private String                fileSectionPrefix;

    public FilePersistentManager(String storageLocation){
        this.storageLocation = storageLocation;
    }

    /**
    *
    * 加载存储目录中尚未处理的对象ID
    *
    */
    public BlockingQueue<Long> getObjectIds() {
        // The whole scan holds the lock, so the cache cannot change while pages are loaded or
        // dropped.
        lock.lock();
        try {
            BlockingQueue<Long> fileNos = new LinkedBlockingQueue<Long>();
            File dir = new File(storageLocation);
            // This is the only place the prefix used by write, read and ack is set.
            fileSectionPrefix = storageLocation + File.separator + FILE_PREFIX;
            ArrayList<File> list = new ArrayList<File>();
            File[] fileList = null;
            try {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                fileList = dir.listFiles();
                for (File file : fileList) {
                    String aName = file.getName();
                    // Only names made of the prefix followed by an integer are kept. For example,
                    // "FQ12" passes, while "FQ12.bak" fails parseInt and is silently ignored.
                    if (aName.startsWith(FILE_PREFIX)) {
                        int substringIndex = FILE_PREFIX.length();
                        try {
                            Integer.parseInt(aName.substring(substringIndex));
                            list.add(file);

                        } catch (Exception e) {
                        }
                    }
                }
                File[] files = new File[list.size()];
                list.toArray(files);
                fileList = files;
                // Page files are put in FileComparator order before loading.
                Arrays.sort(fileList, new FileComparator(FILE_PREFIX));
                List<IndexNode> indexNodes = new ArrayList<IndexNode>();
                for (int i = 0; i < fileList.length; i++) {
                    // A page that fails to load is skipped, so the pages after it are still read.
                    try {
                        if (fileList[i].getName().startsWith(FILE_PREFIX) && fileList[i].isFile()) {
                            FilePageHeap filePageHeap = getCachedFilePageHeap(fileList[i].getAbsolutePath(), true);
                            // A page that reports closed or destroyed right after being fetched is
                            // uncached and adds no ids.
                            if (filePageHeap.isClosed() || filePageHeap.isDestroyed()) {
                                filePageHeapMap.remove(filePageHeap.getFilePath());
                                continue;
                            }
                            // A page holding no messages is destroyed and uncached rather than
                            // kept.
                            if (filePageHeap.getMessageSize() == 0) {
                                filePageHeapMap.remove(filePageHeap.getFilePath());
                                filePageHeap.destroy();
                            } else {
                                List<IndexNode> tempFileNos = filePageHeap.getIndexNodes();
                                if (tempFileNos != null) {
                                    indexNodes.addAll(tempFileNos);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("load page error file=" + fileList[i].getAbsolutePath(), e);
                    }
                }
                // Ids from all pages are merged and sorted by IndexNode's ordering, so the
                // returned queue yields them in that order whatever the file order was.
                Collections.sort(indexNodes);
                Iterator<IndexNode> it = indexNodes.iterator();
                while (it.hasNext()) {
                    IndexNode indexNode = it.next();
                    fileNos.add(indexNode.fileNo);
                }

            } catch (Exception e) {
                // A failure here is logged, and the ids gathered so far are still returned. The
                // returned queue is never null, though it may be empty.
                logger.error("Exception caught when try to initialize file manager error.", e);
            }
            SimpleDateFormat format = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]");
            logger.info(format.format(new Date()) + " current file queue=" + storageLocation + ", size=" + fileNos.size());

            return fileNos;
        } finally {
            lock.unlock();
        }
    }

    /**
     * 把bytes对象转为object
     * 
     * @param objBuff byte[] 对象字节数组
     * @return Object 对象
     */
    public Object convert2Object(byte[] objBuff) throws IOException, ClassNotFoundException {
        // A null array gives null without reading anything. Bytes that fail to deserialize throw
        // to the caller.
        Object obj = null;
        if (objBuff != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(objBuff);
            ObjectInputStream in = new ObjectInputStream(bais);

            obj = in.readObject();
            in.close();
            bais.close();
        }
        return obj;
    }

    /**
     * 把object对象转为bytes
     * 
     * @param obj Object 对象
     * @return byte[] 对象字节数组
     */
    public byte[] convert2Bytes(Object obj) {
        // Any serialization failure, including a non-serializable object in the graph, is logged
        // and yields null instead of throwing.
        byte[] objBuff = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(baos);

            out.writeObject(obj);
            // The object stream is closed before toByteArray so its buffered bytes are flushed
            // into baos first.
            out.close();
            objBuff = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            if (e instanceof NotSerializableException) {
                logger.error("Convert object into bytes error with NotSerializableException.", e);
            } else {
                logger.error("Convert object into bytes error.", e);
            }
        }
        return objBuff;
    }

    /**
    *
    * 写对象到文件
    *
    */
    public boolean write(byte[] writeBuff, long objectId) {
        FilePageHeap filePageHeap = null;
        boolean result = false;
        try {
            // For example, if MAX_FILES were 1000, id 2345 would map to file prefix plus "2" at
            // index 345.
            long pageNo = objectId / FilePageStract.MAX_FILES;
            int indexNo = (int) (objectId % FilePageStract.MAX_FILES);
            String filePath = fileSectionPrefix + String.valueOf(pageNo);
            filePageHeap = getCachedFilePageHeap(filePath, false);
            try {
                result = filePageHeap.writeFile(writeBuff, objectId, indexNo);
            } catch (IllegalStateException iee) {
                if (filePageHeap.isClosed()) {
                    filePageHeap.recoverFile();
                }
                result = filePageHeap.writeFile(writeBuff, objectId, indexNo);
            }

        } catch (Exception e) {
            result = false;
            logger.error("Write object error.objectId=" + objectId + ", filePageHeap=" + (filePageHeap != null ? filePageHeap.getMessageSize() : null) + ",file=" + this.storageLocation, e);
        }

        return result;
    }

    /**
     * 写对象到存储系统中
     * 
     * @param object Object 对象
     * @param objectId long 对象序列号ID
     * @return boolean true:成功, false: 失败
     */
    public boolean write(Object object, long objectId) {
        byte[] data = convert2Bytes(object);
        if (data != null) {
            return write(data, objectId);
        } else {
            return false;
        }
    }

    /**
     * Uses the same id-to-page mapping as write. It returns null on any failure, which read then
     * turns into a null object.
     */
    private byte[] readInBytes(long fileNo) {
        byte[] result = null;
        long pageNo = fileNo / FilePageStract.MAX_FILES;
        int indexNo = (int) (fileNo % FilePageStract.MAX_FILES);
        try {
            String filePath = fileSectionPrefix + String.valueOf(pageNo);
            FilePageHeap filePageHeap = getCachedFilePageHeap(filePath, true);
            try {
                result = filePageHeap.readFileByIndex(indexNo);
            } catch (IllegalStateException iee) {
                // Unlike write and ack, this path recovers the page without first checking whether
                // it is closed.
                filePageHeap.recoverFile();
                result = filePageHeap.readFileByIndex(indexNo);
            }
        } catch (Exception e) {
            result = null;
            logger.error("Read object into bytes error.fileNo=" + fileNo + ",pageNo=" + pageNo, e);
        }
        return result;
    }

    /**
    *
    * 获得对象
    *
    */
    public Object read(long objectId) {
        Object result = null;
        byte[] objectInBytes = readInBytes(objectId);
        try {
            // Null bytes from a failed read become a null object without an exception.
            result = convert2Object(objectInBytes);
        } catch (Exception e) {
            long pageNo = objectId / FilePageStract.MAX_FILES;
            int indexNo = (int) (objectId % FilePageStract.MAX_FILES);
            String filePath = fileSectionPrefix + String.valueOf(pageNo);
            logger.error("objectId =" + objectId + ", indexNo=" + indexNo + "  ,convert2Object error file=" + filePath, e);
            // An entry that cannot be deserialized is acknowledged here, and read returns null for
            // it.
            this.ack(objectId);
        }

        return result;
    }

    public boolean ack(long objectId) {
        boolean result = false;
        try {
            long pageNo = objectId / FilePageStract.MAX_FILES;
            int indexNo = (int) (objectId % FilePageStract.MAX_FILES);
            String filePath = fileSectionPrefix + String.valueOf(pageNo);
            FilePageHeap filePageHeap = getCachedFilePageHeap(filePath, true);
            try {
                result = filePageHeap.ackFileByIndex(indexNo);
            } catch (IllegalStateException iee) {
                // The retry happens only when the page is closed. Otherwise result stays false.
                if (filePageHeap.isClosed()) {
                    filePageHeap.recoverFile();
                    result = filePageHeap.ackFileByIndex(indexNo);
                }
            }
            // After the last needed ack, the page file is destroyed and uncached. This takes the
            // lock because the cache map is shared with every other caller.
            if (result && filePageHeap.canDestroy()) {
                // 删除文件
                // 当前文件已经完全处理完毕
                lock.lock();
                try {
                    boolean destroyed = filePageHeap.destroy();
                    logger.info("destroy file=" + filePageHeap.getFilePath() + " " + destroyed);
                    filePageHeapMap.remove(filePageHeap.getFilePath());
                } finally {
                    lock.unlock();
                }

            }
        } catch (Exception e) {
            result = false;
            logger.error("Ack object error.", e);
        }

        return result;
    }

    /**
     * 清除所有处理数据
     */
    public boolean clear() {
        lock.lock();
        try {
            boolean result = false;
            File dir = new File(storageLocation);
            File[] fileList = null;
            try {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                fileList = dir.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    // Any name with the prefix matches here, unlike loading, which also requires a
                    // numeric suffix. A cached page is closed before its file is deleted.
                    if (fileList[i].getName().startsWith(FILE_PREFIX)) {
                        File tbdfile = new File(fileList[i].getAbsolutePath());
                        FilePageHeap filePageHeap = null;
                        String key = tbdfile.getAbsolutePath();
                        filePageHeap = filePageHeapMap.get(key);
                        if (filePageHeap != null) {
                            filePageHeap = filePageHeapMap.remove(key);
                            filePageHeap.close();
                        }
                        if (tbdfile.exists()) {
                            tbdfile.delete();
                        }
                    }
                }
                // Returns true once every matching file has been visited; only an exception makes
                // it false.
                result = true;
                return result;
            } catch (Exception e) {
                result = false;
                logger.error("Exception caught when try to clear file manager.", e);
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the cached page for a path, or creates and caches one. Keys go through
     * getAbsolutePath, so relative and absolute forms of a path share one entry.
     */
    private FilePageHeap getCachedFilePageHeap(String filePath, boolean read) {
        FilePageHeap filePageHeap = null;
            lock.lock();
         try{
            File file = new File(filePath);
            String key = file.getAbsolutePath();
            filePageHeap = filePageHeapMap.get(key);
            if (filePageHeap == null) {

                filePageHeap = new FilePageHeap(key);
                filePageHeapMap.put(key, filePageHeap);
            }
            return filePageHeap;
         }finally{
             try {
                 // A closed page is recovered before the lock is released, so callers receive a
                 // reopened page. The return value was already fixed at the return statement
                 // above.
                 if (filePageHeap != null && filePageHeap.isClosed()) {
                     filePageHeap.recoverFile();
                 }
             } finally {
                 lock.unlock();
             }
         }

    }

    @Override
    public void close() {
        lock.lock();
        try {
            for (Map.Entry<String, FilePageHeap> entry : filePageHeapMap.entrySet()) {
                entry.getValue().close();
            }
            filePageHeapMap.clear();
        } finally {
            lock.unlock();
        }
    }
}
