package com.brirevio.toolkit.queue.file;

/**
 * Queue backed by files whose entries are GZIP-compressed, achieved by supplying
 * CompressedFilePersistentManager from the factory hook.
 */
public class CompressedFileQueue extends FileQueue{

	public CompressedFileQueue(String storageLocation){
		super(storageLocation);
	}

	@Override
	protected PersistentManager createPersistentManager(String storageLocation) {
		return new CompressedFilePersistentManager(storageLocation);
	}
}
