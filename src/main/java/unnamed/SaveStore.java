package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Keyed byte values kept in memory and written to the named record store, as one record, on
 * commit().
 */
public final class SaveStore {
	private final String storeName;
	private final Hashtable values = new Hashtable();

	/** Reads back whatever the store held at the last commit; a missing store reads as empty. */
	public SaveStore(String storeName) {
		this.storeName = storeName;
		try {
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			try {
				if (rs.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
					for (int n = in.readInt(); n > 0; n--) {
						String key = in.readUTF();
						byte[] value = new byte[in.readInt()];
						in.readFully(value);
						values.put(key, value);
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			System.err.println(e);
		}
	}

	/** Returns the value, or null when the key is absent. */
	public final byte[] read(String key) {
		return (byte[]) values.get(key);
	}

	public final void write(String key, byte[] value) {
		values.put(key, value);
	}

	public final void remove(String key) {
		values.remove(key);
	}

	/** Writes every value to the record store. */
	public final synchronized void commit() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(values.size());
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				byte[] value = (byte[]) values.get(key);
				out.writeUTF(key);
				out.writeInt(value.length);
				out.write(value);
			}
			byte[] record = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			try {
				if (rs.getNumRecords() > 0) {
					rs.setRecord(1, record, 0, record.length);
				} else {
					rs.addRecord(record, 0, record.length);
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			System.err.println(e);
		}
	}
}
