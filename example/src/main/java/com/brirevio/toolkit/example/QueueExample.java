package com.brirevio.toolkit.example;

import com.brirevio.toolkit.queue.QueueNode;
import com.brirevio.toolkit.queue.file.FileQueue;

/**
 * QueueExample FOLDER ITEM...: enqueues the items into a FileQueue on the folder.
 * QueueExample FOLDER: dequeues and acks every pending item, printing its id and object.
 */
public class QueueExample {

	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: QueueExample FOLDER [ITEM...]");
			System.exit(2);
		}
		FileQueue queue = new FileQueue(args[0]);
		for (int i = 1; i < args.length; i++) {
			// -1 is printed for an item that could not be written.
			System.out.println("enqueued " + queue.enqueue(args[i]) + " " + args[i]);
		}
		// With items given, nothing is dequeued on the same run.
		if (args.length == 1) {
			while (queue.size() > 0) {
				QueueNode node = queue.dequeue();
				System.out.println(node.getObjectId() + " " + node.getObject());
				// Each item is acked right after printing, so a crash mid-loop brings back at most
				// the unacked one on the next run.
				queue.ack(node.getObjectId());
			}
		}
		queue.close();
	}
}
