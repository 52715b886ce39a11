/*
 * Part of the J2ME-on-Android layer (stubs/): outside code that the repository does not hold,
 * written here from its callers. Each record store is one file in the application's files
 * folder, rewritten on every change; record ids start at 1 and are never reused.
 */
package javax.microedition.rms;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

public class RecordStore {

	public static final int AUTHMODE_PRIVATE = 0;

	/** Where the stores are kept; the MIDlet sets it when it is created. */
	public static Context context;

	private final File file;
	private final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();
	private int nextRecordId = 1;

	private RecordStore(File file) {
		this.file = file;
	}

	private static File folder() {
		File folder = new File(context.getFilesDir(), "rms");
		folder.mkdirs();
		return folder;
	}

	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) throws RecordStoreException {
		return openRecordStore(recordStoreName, createIfNecessary, AUTHMODE_PRIVATE, true);
	}

	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary, int authmode, boolean writable) throws RecordStoreException {
		File file;
		try {
			file = new File(folder(), URLEncoder.encode(recordStoreName, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RecordStoreException(e.toString());
		}
		RecordStore store = new RecordStore(file);
		if (!file.exists()) {
			if (!createIfNecessary) {
				throw new RecordStoreNotFoundException(recordStoreName);
			}
			store.write();
			return store;
		}
		try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
			store.nextRecordId = in.readInt();
			for (int count = in.readInt(); count > 0; count--) {
				int id = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				store.records.put(id, data);
			}
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
		return store;
	}

	public static void deleteAllRecordStores() {
		for (File file : folder().listFiles()) {
			file.delete();
		}
	}

	private void write() throws RecordStoreException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeInt(nextRecordId);
			out.writeInt(records.size());
			for (Map.Entry<Integer, byte[]> record : records.entrySet()) {
				out.writeInt(record.getKey());
				out.writeInt(record.getValue().length);
				out.write(record.getValue());
			}
			out.flush();
			Files.write(file.toPath(), bytes.toByteArray());
		} catch (IOException e) {
			throw new RecordStoreException(e.toString());
		}
	}

	private static byte[] copy(byte[] data, int offset, int numBytes) {
		byte[] record = new byte[numBytes];
		System.arraycopy(data, offset, record, 0, numBytes);
		return record;
	}

	/**
	 * Empty in this stub, so the store stays usable afterwards, unlike MIDP, where a closed store
	 * throws RecordStoreNotOpenException.
	 */
	public void closeRecordStore() {
	}

	// Neither a filter nor a comparator is ever passed, so records come in id order.
	public RecordEnumeration enumerateRecords(Object filter, Object comparator, boolean keepUpdated) {
		// keepUpdated is ignored: the ids are copied now, so later adds and deletes are not seen,
		// unlike MIDP with keepUpdated true.
		return new RecordEnumeration(records.keySet().toArray(new Integer[0]));
	}

	public byte[] getRecord(int recordId) throws RecordStoreException {
		byte[] data = records.get(recordId);
		if (data == null) {
			// An unknown id throws plain RecordStoreException here, unlike MIDP, which throws its
			// subclass InvalidRecordIDException; setRecord and deleteRecord inherit this.
			throw new RecordStoreException("Invalid record id " + recordId);
		}
		return copy(data, 0, data.length);
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
		int id = nextRecordId++;
		records.put(id, copy(data, offset, numBytes));
		write();
		return id;
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws RecordStoreException {
		getRecord(recordId);
		records.put(recordId, copy(newData, offset, numBytes));
		write();
	}

	public void deleteRecord(int recordId) throws RecordStoreException {
		getRecord(recordId);
		records.remove(recordId);
		write();
	}
}
