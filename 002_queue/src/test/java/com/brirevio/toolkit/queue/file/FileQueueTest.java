/*
 * Tests FileQueue and CompressedFileQueue against a fresh temporary folder per test, using the ids
 * that enqueue returns to check dequeue order, acks, state after close and reopen, recover, clear,
 * the spill into a second page file, and entries that cannot be written or read back. Each test
 * builds its queue on location(), works on it, then closes it. The reopen tests depend on that
 * close, since a second queue on the same folder must see what the first left there.
 */
package com.brirevio.toolkit.queue.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirevio.toolkit.queue.FileNumberAware;
import com.brirevio.toolkit.queue.PersistentQueue;
import com.brirevio.toolkit.queue.QueueNode;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileQueueTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Records the number FileQueue hands to setFileNo. The first test shows it equals the id
	 * enqueue returns (2). Because fileNo is serialized, the dequeued copy still holds it.
	 */
	static class Numbered implements FileNumberAware, Serializable {
		private static final long serialVersionUID = 1L;
		long fileNo = -1;

		public void setFileNo(long seqNo) {
			this.fileNo = seqNo;
		}
	}

	/**
	 * Serializes normally but throws on deserialization, so the failure only surfaces at dequeue.
	 */
	static class Unreadable implements Serializable {
		private static final long serialVersionUID = 1L;

		private void readObject(ObjectInputStream in) throws IOException {
			throw new InvalidObjectException("cannot be read back");
		}
	}

	/**
	 * The plain Object field is not Serializable, so writing this entry fails inside enqueue.
	 */
	static class Unwritable implements Serializable {
		private static final long serialVersionUID = 1L;
		final Object lock = new Object();
	}

	private String location() {
		return folder.getRoot().getAbsolutePath();
	}

	private void assertNext(PersistentQueue queue, long id, Object object) {
		QueueNode node = queue.dequeue();
		assertEquals(id, node.getObjectId());
		assertEquals(object, node.getObject());
	}

	@Test
	public void dequeuesInOrderWithIdsAndAcks() {
		FileQueue queue = new FileQueue(location());
		assertEquals(0, queue.enqueue("a"));
		assertEquals(1, queue.enqueue("b"));
		Numbered numbered = new Numbered();
		assertEquals(2, queue.enqueue(numbered));
		assertEquals(2, numbered.fileNo);
		assertEquals(3, queue.size());

		assertNext(queue, 0, "a");
		assertNext(queue, 1, "b");
		QueueNode node = queue.dequeue();
		assertEquals(2, ((Numbered) node.getObject()).fileNo);
		assertEquals(0, queue.size());

		// The first ack of an id returns true. A repeat returns false because the entry is already
		// gone.
		assertTrue(queue.ack(0));
		assertFalse("a second ack of the same id", queue.ack(0));
		queue.close();
	}

	@Test
	public void unackedEntriesComeBackAfterRestartAndRecover() {
		FileQueue queue = new FileQueue(location());
		queue.enqueue("a");
		queue.enqueue("b");
		queue.enqueue("c");
		// The queue holds a (id 0), b (id 1) and c (id 2). This acks a, leaves b dequeued but
		// unacked, and never touches c.
		queue.ack(queue.dequeue().getObjectId());
		queue.dequeue();
		queue.close();

		// After reopening, unacked b and untouched c are both pending, so size is 2. New ids
		// continue at 3 rather than restarting.
		FileQueue reopened = new FileQueue(location());
		assertEquals(2, reopened.size());
		assertEquals(3, reopened.enqueue("d"));
		assertNext(reopened, 1, "b");
		reopened.ack(1);
		assertNext(reopened, 2, "c");

		// Recover puts c (dequeued, not acked) back at the front, ahead of d. Acked b does not
		// return.
		reopened.recover();
		assertEquals(2, reopened.size());
		assertNext(reopened, 2, "c");
		assertNext(reopened, 3, "d");
		reopened.close();
	}

	@Test
	public void clearEmptiesTheQueueAndRemovesItsPages() {
		FileQueue queue = new FileQueue(location());
		queue.enqueue("a");
		queue.enqueue("b");
		assertEquals(2, queue.size());

		queue.clear();
		assertEquals(0, queue.size());
		// Clear deletes the page files themselves. Ids then restart at 0.
		assertEquals(0, folder.getRoot().list().length);
		assertEquals(0, queue.enqueue("c"));
		assertEquals(1, queue.size());
		queue.close();
	}

	@Test
	public void fullPageSpillsIntoTheNextAndIsDeletedOnceAllAcked() {
		FileQueue queue = new FileQueue(location());
		// Enqueues MAX_FILES + 1 items, so the last one lands in FQ1. The later expectation of id
		// and object 500 ties this test to MAX_FILES being 500.
		for (int i = 0; i <= FilePageStract.MAX_FILES; i++) {
			queue.enqueue(Integer.valueOf(i));
		}
		File first = new File(folder.getRoot(), "FQ0");
		File second = new File(folder.getRoot(), "FQ1");
		assertTrue(first.exists());
		assertTrue(second.exists());

		for (int i = 0; i < FilePageStract.MAX_FILES; i++) {
			QueueNode node = queue.dequeue();
			assertEquals(Integer.valueOf(i), node.getObject());
			assertTrue(queue.ack(node.getObjectId()));
		}
		// FQ0 is removed once every entry in it has been acked. FQ1 still holds the last entry.
		assertFalse(first.exists());
		assertTrue(second.exists());
		assertNext(queue, 500, Integer.valueOf(500));
		queue.close();
	}

	@Test
	public void compressedQueueRoundTrip() {
		CompressedFileQueue queue = new CompressedFileQueue(location());
		queue.enqueue("compressed");
		queue.close();

		CompressedFileQueue reopened = new CompressedFileQueue(location());
		assertNext(reopened, 0, "compressed");
		reopened.close();
	}

	@Test
	public void entryThatCannotBeReadIsAckedWithANullObject() {
		FileQueue queue = new FileQueue(location());
		queue.enqueue(new Unreadable());
		queue.enqueue("after");
		QueueNode node = queue.dequeue();
		assertEquals(0, node.getObjectId());
		// The unreadable entry keeps its id 0 but comes back with a null object. Because it counts
		// as acked, recover returns only "after".
		assertNull(node.getObject());

		queue.recover();
		assertEquals(1, queue.size());
		assertNext(queue, 1, "after");
		queue.close();
	}

	@Test
	public void entryThatCannotBeWrittenGetsNoId() {
		FileQueue queue = new FileQueue(location());
		// A failed write returns -1 and uses up no id, so the next enqueue still gets 0.
		assertEquals(-1, queue.enqueue(new Unwritable()));
		assertEquals(0, queue.size());
		assertEquals(0, queue.enqueue("a"));
		queue.close();
	}

	@Test
	public void corruptIndexIsWipedWithItsCounts() throws IOException {
		FileQueue queue = new FileQueue(location());
		queue.enqueue("a");
		queue.enqueue("b");
		queue.close();
		File page = new File(folder.getRoot(), "FQ0");
		try (RandomAccessFile file = new RandomAccessFile(page, "rw")) {
			// the size field of slot 2, the first unwritten one, past the file's length
			file.seek(FilePageStract.INDEX_OFFSET + 2 * FilePageStract.INDEX_NODE_SIZE + 21);
			file.writeInt(Integer.MAX_VALUE);
		}

		// The oversized slot size makes the index fail its check on reopen. The page is then reset
		// to no messages, so size reads 0.
		FileQueue reopened = new FileQueue(location());
		assertEquals(0, reopened.size());
		assertFalse("a wiped page holds no messages, so it is deleted", page.exists());
		reopened.close();
	}
}
