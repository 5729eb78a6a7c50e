/*
 * Keeps one byte array per numeric id, each in its own RMS record store named "rpg" plus the id,
 * using the first record the store enumerates. write creates the store when needed and adds or
 * overwrites that record; read opens without creating, so an id never written fails to open and
 * gives null. Each call opens and closes its store.
 */
package com.obvilio.util;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 记录存储：每个编号一个 RMS 记录仓库（"rpg" + 编号），仓库里只放一条记录。
 * 编号 0、1 为存档，2 为设置。
 */
public class RecordStorage {

	public RecordStorage() {
	}

	/** 写入（覆盖）编号 id 的数据，没有写成（仓库打不开或已满）返回 false */
	public boolean write(final byte[] data, final int id) {
		RecordStore store = null;
		try {
			// true creates the store on first write.
			store = RecordStore.openRecordStore(storeName(id), true);
			final int recordId = firstRecordId(store);
			if (recordId < 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(recordId, data, 0, data.length);
			}
			return true;
		} catch (final RecordStoreException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(store);
		}
	}

	/** 读出编号 id 的数据，从未写过返回 null */
	public byte[] read(final int id) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName(id), false);
			final int recordId = firstRecordId(store);
			if (recordId < 0) {
				return null;
			}
			final byte[] data = store.getRecord(recordId);
			// getRecord returns null for a record stored with no bytes; it becomes a zero-length
			// array so an empty record still differs from no record.
			return (data == null) ? new byte[0] : data;
		} catch (final RecordStoreException e) {
			return null;
		} finally {
			close(store);
		}
	}

	private static String storeName(final int id) {
		return "rpg" + id;
	}

	private static int firstRecordId(final RecordStore store) throws RecordStoreException {
		// No filter, no ordering and no live updates; destroy in finally frees the enumeration
		// even if reading it throws.
		final RecordEnumeration records = store.enumerateRecords(null, null, false);
		try {
			return records.hasNextElement() ? records.nextRecordId() : -1;
		} finally {
			records.destroy();
		}
	}

	private static void close(final RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (final RecordStoreException e) {
			}
		}
	}
}
