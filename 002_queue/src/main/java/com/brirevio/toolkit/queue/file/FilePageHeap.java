/*
 * Stores up to 500 byte records in one memory-mapped file laid out as a 64-byte reserved header,
 * an index of 25-byte slots (file number, flag, timestamp, data offset, size) and record bodies
 * appended from offset 12564. writeFile fills the slot the caller names and appends the bytes,
 * remapping larger as needed. readFileByIndex and ackFileByIndex locate a slot by index, and
 * getIndexNodes lists the slots still pending. The constructor either recovers an existing file by
 * scanning its slots to rebuild the counters and the next data offset, or creates and initialises
 * a new one. One ReentrantLock guards all state, and close and destroy release the mapping, the OS
 * lock and the handle.
 */
package com.brirevio.toolkit.queue.file;

import com.brirevio.toolkit.queue.file.util.IndexNode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message Index File Page
 */
public class FilePageHeap {

    private static Logger logger = LoggerFactory.getLogger(FilePageHeap.class);
    private File physicalFile = null;
    private RandomAccessFile raf = null;
    /**
     * Taken with tryLock, which returns null when another program already holds a lock on the
     * file.
     */
    private FileLock pageLock = null;
    /**
     * Maps the file from byte 0; its position serves as a shared cursor for every index and data
     * access, which is why each access holds the lock.
     */
    private MappedByteBuffer pageMap = null;
    /**
     * The lock is reentrant because writeFile calls isFull and increaseCapacity, which lock again.
     */
    private Lock lock = new ReentrantLock(false);
    /**
     * Counts slots that are unread or read but not yet acknowledged; writes increment it and acks
     * decrement it.
     */
    private int msgCounter = 0;
    /**
     * Counts every slot ever written, acknowledged or not; acks never lower it.
     */
    private int writtedCounter = 0;
    private boolean isClosed = false;
    private boolean isDestroyed = false;
    /**
     * Record bodies start right after the index: 64 + 500 × 25 = 12564.
     */
    private int nextDataOffset = FilePageStract.RESERVED_SIZE + FilePageStract.INDEX_AREA_SIZE;

    /**
     * An existing file, even an empty one, goes through recoverFile; otherwise a new file is
     * created.
     */
    public FilePageHeap(String physicalFilePath){
        physicalFile = new File(physicalFilePath);
        if (physicalFile.exists()) {
            recoverFile();
        } else {
            createFile();
        }
    }

    /**
     * Full means all 500 slots have been written; acknowledging records does not free slots.
     */
    public boolean isFull() {
    	lock.lock();
    	try{
    		return writtedCounter == FilePageStract.MAX_FILES;
    	}finally{
    		lock.unlock();
    	}
    }

    public int getMessageSize() {
    	lock.lock();
    	try{
    		return msgCounter;
    	}finally{
    		lock.unlock();
    	}
    }

    /**
     * Drops any current mapping, OS lock and handle, then rebuilds msgCounter, writtedCounter and
     * nextDataOffset from the on-disk index, or creates the file if it is gone. Errors are logged,
     * not thrown.
     */
    protected void recoverFile() {
    	lock.lock();
        try {
    		if(pageMap != null){
    			unmap(pageMap);
    			pageMap = null;
    		}
    		if(pageLock != null){
    			try{
    		        pageLock.release();
    		        pageLock = null;
    			}catch (Exception e) {
    				logger.error("release page Lock error file=" + getFilePath(), e);
				}
    		}
    		if(raf != null){
    			try {
					raf.getChannel().close();
	    			raf.close();
				} catch (Exception e) {
					logger.error("release raf close error file=" + getFilePath(), e);
				}
    		}
    		
            if (physicalFile.exists()){
                long fileLength = physicalFile.length();
                // A zero-length file has no index to read, so it is deleted and created afresh.
                if (fileLength == 0) {
                	destroy();
                    createFile();
                    // destroy marked the page closed and destroyed; both flags are reset because
                    // the page is live again.
                    this.isClosed = false;
                    this.isDestroyed = false;
                    return;
                }
                raf = new RandomAccessFile(physicalFile, "rw");
                pageLock = raf.getChannel().tryLock();
                pageMap = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, FilePageStract.INDEX_OFFSET + FilePageStract.INDEX_AREA_SIZE);
                pageMap.position(FilePageStract.INDEX_OFFSET);
                msgCounter = 0;
                writtedCounter = 0;
                nextDataOffset = FilePageStract.RESERVED_SIZE + FilePageStract.INDEX_AREA_SIZE;
                boolean unKnowHeader = false;
                // A file shorter than the header and index area is treated as having an unknown
                // header.
                if(raf.length() + 1 < nextDataOffset){
                	unKnowHeader = true;
                }
                if(unKnowHeader == false){
	                int recoverCounter = 0;
	                // Walks the slots in order, stops at the first unwritten one, counts unread
	                // and read slots as pending, and adds the size of every written slot,
	                // acknowledged included, to find where data ends. Example: slots 0 and 1 hold
	                // 100 and 50 bytes, slot 0 is acked and slot 2 is unwritten, giving msgCounter
	                // 1, writtedCounter 2 and nextDataOffset 12564 + 150 = 12714.
	                while ((recoverCounter++) < FilePageStract.MAX_FILES) {
	                    pageMap.getLong();
	                    byte fileFlag = pageMap.get();
	                    pageMap.getLong();
	                    int offset = pageMap.getInt();
	                    int size = pageMap.getInt();
	                    // A size or offset larger than the file means the index cannot be relied
	                    // on.
	                    if(size > raf.length()){
	                    	unKnowHeader = true;
	                    	break;
	                    }
	                    if(offset > raf.length()){
	                    	unKnowHeader = true;
	                    	break;
	                    }
	                    if (fileFlag == FilePageStract.FILEFLAG_UNWRITE){
	                        break;
	                    } else if (fileFlag == FilePageStract.FILEFLAG_UNREAD || fileFlag == FilePageStract.FILEFLAG_READED){
	                        msgCounter++;
	                    }
	                    if (fileFlag == FilePageStract.FILEFLAG_ACKED || fileFlag == FilePageStract.FILEFLAG_UNREAD || fileFlag == FilePageStract.FILEFLAG_READED) {
	                        writtedCounter++;
	                        nextDataOffset += size;
	                    }
	                }
                }
                
                // Every slot is reset to unwritten with zero fields and the counters are cleared;
                // old record bodies stay on disk but are no longer referenced and get overwritten
                // from offset 12564.
                if(unKnowHeader){
                	logger.error("unknown file head file=" + getFilePath()+",reinit file head now!");
                	pageMap.position(FilePageStract.INDEX_OFFSET);
                	int recoverCounter = 0;
                    while ((recoverCounter++) < FilePageStract.MAX_FILES) {
                        pageMap.putLong(0L);
                        pageMap.put(FilePageStract.FILEFLAG_UNWRITE);
                        pageMap.putLong(0);
                        pageMap.putInt(0);
                        pageMap.putInt(0);
                    }
                    nextDataOffset = FilePageStract.RESERVED_SIZE + FilePageStract.INDEX_AREA_SIZE;
                    msgCounter = 0;
                    writtedCounter = 0;
                    pageMap.force();
                }
                this.isClosed = false;
                return;
            }
            createFile();
            this.isClosed = false;
        } catch (Exception e) {
        	logger.error("Page mapped error file="+getFilePath(),e);
        } finally {
        	// A mapping still null at this point is logged with a fresh exception so the stack
        	// shows where recovery was called.
        	if(pageMap == null){
            	logger.error("error where recover file="+physicalFile.getAbsolutePath(),new Exception());
        	}
        	lock.unlock();
        }
    }

    private void createFile() {
    	lock.lock();
        try {
        	// createNewFile returns false when the file already exists, in which case nothing here
        	// changes.
        	if (physicalFile.createNewFile()) {
        		if(pageLock != null){
        			try{
        		        pageLock.release();
        			}catch (IOException ioe) {
        				logger.error("release page Lock  release error file=" + getFilePath(), ioe);
					}
        			pageLock = null;
        		}
        		if(raf != null){
        			try {
    					raf.close();
    				} catch (IOException e) {
    				}
        		}
        		raf = new RandomAccessFile(physicalFile, "rw");
                pageLock = raf.getChannel().tryLock();
                // Without the OS lock the index is not initialised and pageMap stays unset.
                if(pageLock != null){
	                pageMap = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, FilePageStract.INDEX_OFFSET + FilePageStract.INDEX_AREA_SIZE);
	                pageMap.position(FilePageStract.INDEX_OFFSET);
	                int recoverCounter = 0;
	                // Marks every slot unwritten with zero fields, so a later recovery of this
	                // file stops at slot 0 with empty counters.
	                while ((recoverCounter++) < FilePageStract.MAX_FILES) {
	                    pageMap.putLong(0);
	                    pageMap.put(FilePageStract.FILEFLAG_UNWRITE);
	                    pageMap.putLong(0);
	                    pageMap.putInt(0);
	                    pageMap.putInt(0);
	                }
	                nextDataOffset = FilePageStract.RESERVED_SIZE + FilePageStract.INDEX_AREA_SIZE;
	                pageMap.force();
                }else{
                	logger.error("page Lock error file="+physicalFile.getAbsolutePath());
                }
                logger.info("create new File=" + getFilePath());
            }
        } catch (IOException ioe) {
        	logger.error("createFile error", ioe);
        } finally {
        	lock.unlock();
        }
    }

    /**
     * Scans all 500 slots, not stopping at the first unwritten one, and returns the number and
     * timestamp of each unread or read slot in slot order.
     */
    public List<IndexNode> getIndexNodes() {
    	lock.lock();
        try {
        	this.assertOpen();
            List<IndexNode> fileNoList = new ArrayList<IndexNode>(FilePageStract.MAX_FILES / 2);
            pageMap.position(FilePageStract.INDEX_OFFSET);
            int recoverCounter = 0;
            long fileNo = -1;
            long fileStamp = -1;
            byte fileFlag = -1;
            while ((recoverCounter++) < FilePageStract.MAX_FILES) {
                fileNo = pageMap.getLong();
                fileFlag = pageMap.get();
                fileStamp = pageMap.getLong();
                pageMap.getInt();
                pageMap.getInt();
                if (fileFlag == FilePageStract.FILEFLAG_UNREAD || fileFlag == FilePageStract.FILEFLAG_READED) {
                    IndexNode indexNode = new IndexNode();
                    indexNode.fileNo = fileNo;
                    indexNode.fileStamp = fileStamp;
                    fileNoList.add(indexNode);
                }
            }
            return fileNoList;
        } finally {
        	lock.unlock();
        }
    }

    /**
     * Slot n starts at 64 + n × 25 (slot 3 at 139). The method reads the slot's offset and size
     * and copies that many bytes. The flag is not consulted, so acknowledged records still read
     * back, and an initialised but unwritten slot gives an empty array. indexNo must be 0 to 499.
     */
    protected byte[] readFileByIndex(int indexNo) {
    	lock.lock();
        try {
        	this.assertOpen();
            byte[] result = null;
            pageMap.position(FilePageStract.INDEX_OFFSET + indexNo * FilePageStract.INDEX_NODE_SIZE);
            pageMap.getLong();
            pageMap.get();
            pageMap.getLong();
            int fileAddr = pageMap.getInt();
            int fileSize = pageMap.getInt();
            result = new byte[fileSize];
            int size = fileAddr + fileSize;
            // A page reopened by recoverFile maps only the first 12564 bytes, so the mapping is
            // grown until it covers the record's end.
            if (pageMap.limit() <= size) {
                increaseCapacity(0, size);
            }
            pageMap.position(fileAddr);
            pageMap.get(result);
            return result;
        }finally{
        	lock.unlock();
        }
    }

    public boolean ackFileByIndex(int indexNo) {
    	lock.lock();
        try {
        	this.assertOpen();
            boolean result = false;
            pageMap.position(FilePageStract.INDEX_OFFSET + indexNo * FilePageStract.INDEX_NODE_SIZE);
            pageMap.getLong();
            byte fileFlag = pageMap.get();
            // Refusing acked and unwritten slots keeps repeated acks from decrementing msgCounter
            // twice; both unread and read slots can be acked.
            if (fileFlag == FilePageStract.FILEFLAG_ACKED || fileFlag == FilePageStract.FILEFLAG_UNWRITE) {
                return false;
            }
            // Steps past the 8-byte file number so the put overwrites only the flag byte.
            pageMap.position(FilePageStract.INDEX_OFFSET + indexNo * FilePageStract.INDEX_NODE_SIZE);
            pageMap.getLong();
            pageMap.put(FilePageStract.FILEFLAG_ACKED);
            msgCounter--;
            result = true;
            return result;
        }finally{
        	lock.unlock();
        }
    }

    /**
     * Writes slot indexNo with flag unread, the current time, nextDataOffset and the length, then
     * appends the bytes at that offset. indexNo must be 0 to 499 and be the next unwritten slot,
     * because nextDataOffset and writtedCounter assume slots are filled in order.
     */
    public boolean writeFile(byte[] fileBuff, long fileNo, int indexNo) {
    	lock.lock();
        try {
        	this.assertOpen();
            boolean result = false;
            pageMap.position(FilePageStract.INDEX_OFFSET);
            // Reading through the previous slot leaves the cursor at the start of slot indexNo;
            // for indexNo 2 that is 89 + 25 = 114 = 64 + 2 × 25.
            if (indexNo > 0) {
                pageMap.position(FilePageStract.INDEX_OFFSET + (indexNo - 1) * FilePageStract.INDEX_NODE_SIZE);
                pageMap.getLong();
                pageMap.get();
                pageMap.getLong();
                pageMap.getInt();
                pageMap.getInt();
            }
            pageMap.putLong(fileNo);
            pageMap.put(FilePageStract.FILEFLAG_UNREAD);
            pageMap.putLong(System.currentTimeMillis());
            pageMap.putInt(nextDataOffset);
            pageMap.putInt(fileBuff.length);
            int miniSize = nextDataOffset + fileBuff.length;
            // Example: a first write of 1000 bytes ends at 13564, past the 12564 mapped, so the
            // map grows to 13564 + 64000 = 77564 bytes.
            if (pageMap.limit() <= miniSize) {
                increaseCapacity(0, miniSize);
            }
            if (pageMap.remaining() < fileBuff.length) {
                increaseCapacity(0, 0);
            }
            pageMap.position(nextDataOffset);
            pageMap.put(fileBuff);
            nextDataOffset += fileBuff.length;
            msgCounter++;
            writtedCounter++;
            result = true;
            // The mapping and the channel are forced to disk only once the 500th slot is written;
            // earlier writes are left to the operating system to flush.
            if (isFull()) {
                pageMap.force();
                try{
                	raf.getChannel().force(true);
                }catch (IOException e) {
					logger.error("force updte storage device error", e);
				}
            }
            return result;
        } finally {
        	lock.unlock();
        }
    }

    /**
     * Remaps from byte 0 at max(current capacity, miniSize) plus size, or plus 64000 when size <
     * 1, then unmaps the old buffer. Mapping past the end of the file extends it. The new buffer
     * starts at position 0, so callers reposition afterwards. On IOException the old mapping is
     * kept.
     */
    private void increaseCapacity(int size, int miniSize) {
    	lock.lock();
        try {
        	this.assertOpen();
        	try {
                int oldPageMapSize = pageMap.capacity();
                if(oldPageMapSize < miniSize){
                	oldPageMapSize = miniSize;
                }
                MappedByteBuffer oldPageMap = pageMap;
                if (size < 1) {
                    pageMap = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, oldPageMapSize + FilePageStract.DEFAULT_INCREMENT);
                	pageMap.limit(oldPageMapSize + FilePageStract.DEFAULT_INCREMENT);
                } else {
                    pageMap = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, oldPageMapSize + size);
                	pageMap.limit(oldPageMapSize + size);
                }
                unmap(oldPageMap);
            } catch (IOException e) {
            	logger.error("File Channel mapped error", e);
            }
        }finally{
        	lock.unlock();
        }
    }

	private static Method GetCleanerMethod;
	private static Method cleanMethod;

	static {
		// Looks up DirectByteBuffer.cleaner and Cleaner.clean by reflection once; if this fails
		// the methods stay null, and every unmap call then only logs an error.
		try {
			if (GetCleanerMethod == null) {
				Class<?> fi = Class.forName("java.nio.DirectByteBuffer");
				Method getCleanerMethod = fi.getMethod("cleaner");
				getCleanerMethod.setAccessible(true);

				GetCleanerMethod = getCleanerMethod;
				cleanMethod = Class.forName("sun.misc.Cleaner").getMethod(
						"clean");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Releases the native mapping right away rather than at garbage collection; the buffer must
	 * not be touched afterwards.
	 */
	private static void unmap(MappedByteBuffer buffer) {
		if (buffer == null)
			return; // do nothing
		synchronized (buffer) {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					try {
						Object cleaner = GetCleanerMethod.invoke(buffer);
						cleanMethod.invoke(cleaner);
					} catch (Exception e) {
						logger.error("unmap  MappedByteBuffer error", e);
					}
					return null;
				}
			});
		}
	}

    public boolean isClosed() {
    	lock.lock();
		try {
			return this.isClosed;
		} finally {
			lock.unlock();
		}
    }

    /**
     * Forces the channel (ignoring failure), unmaps, releases the OS lock and closes the handle.
     * Only a failure to close the handle returns false and leaves isClosed unset, which makes
     * destroy report failure.
     */
    public boolean close() {
    	lock.lock();
    	boolean result = true;
        try {
        	try {
                if(raf != null){
                	raf.getChannel().force(true);
                }
			} catch (IOException e) {
			}
        	if(pageMap != null){
        		unmap(pageMap);
        	}
    		try{
    			if(pageLock != null){
			        try{
			        	pageLock.release();
			        }catch (IOException e) {
			        	logger.error("page lock release error", e);
					}
			        pageLock = null;
    			}
		        pageMap = null;
		        if(raf != null){
		        	raf.close();
		        }
		        this.isClosed = true;
    		}catch(IOException e){
    			logger.error("close error", e);
    			result = false;
    		}
            return result;
        }finally{
        	lock.unlock();
        }
    }

    /**
     * 是否可以删除这个文件
     * 条件1：已经被填满
     * 条件2：已经还完没有未读信息
     */
    public boolean canDestroy(){
    	lock.lock();
    	try{
    		// msgCounter at or below zero means every written slot has been acknowledged.
    		return (writtedCounter== FilePageStract.MAX_FILES && msgCounter <= 0);
    	}finally{
        	lock.unlock();
        }
    }

    /**
     * 如果文件存在，并关闭文件，并删除文件
     * 步骤：关闭文件，删除文件
     * 如果不存在文件，返回false
     * @return 是否删除成功，如果删除不成功，需要以后重试
     * 			<br/>注意，如果已经关闭文件了，不意味着不需要删除文件。
     * 如果返回false，需要重试
     */
    public boolean destroy() {
    	lock.lock();
        try {
        	boolean canDestory = false;
        	if(this.isClosed == false){
        		if(this.close()){
        			canDestory = true;
        		}
        	}else{
        		canDestory = true;
        	}
        	if(canDestory == false){
        		return false;
        	}
        	
        	// Once the page is marked destroyed, later calls return true at once without touching
        	// the file.
        	if(isDestroyed){
        		return true;
        	}
        	isDestroyed   = true;
            if (physicalFile != null && physicalFile.exists()) {
                boolean deleted = physicalFile.delete();
                if(deleted){
                    logger.info("delete file=" + getFilePath()+" "+deleted);
                }else{
                    logger.warn("delete file=" + getFilePath()+" "+deleted);
	                // When deletion fails, the file is renamed to "__" + name + ".bak" in the same
	                // directory, and the method returns false.
	                physicalFile.renameTo(new File(physicalFile.getParent(),"__"+physicalFile.getName()+".bak"));
                }
                return deleted;
            }
            return false;
        }finally{
        	lock.unlock();
        }
    }

    public boolean isDestroyed(){
    	lock.lock();
        try {
        	return isDestroyed;
        }finally{
        	lock.unlock();
        }
    }

    public String getFilePath() {
        return physicalFile.getAbsolutePath();
    }

    /**
     * Throws IllegalStateException after close; every index read, record read, write, ack and
     * remap checks this first.
     */
    private void assertOpen(){
    	lock.lock();
        try {
        	if (this.isClosed) {
                throw new IllegalStateException("file=" + getFilePath() + " page closed!");
            }
        }finally{
        	lock.unlock();
        }
    }
}
