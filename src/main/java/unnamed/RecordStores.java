/*
 * Saves a byte array under a name in RMS, spreading it over extra stores named name_1, name_2 and
 * so on when one store lacks room, and loads it by joining the first record of each store in
 * order. delete removes the base store and then numbered stores until the first missing number;
 * save calls it first so chunks left by an older, longer value are not joined on load. Further
 * helpers measure free space and delete every store of the suite.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStores {
    private RecordStores() {
    }

    /**
     * While the remaining bytes exceed the free space, the store is filled with as many bytes as
     * fit and the next numbered store is opened. Example: 10000 bytes with 6000 free go out as a
     * 6000-byte record, then a 4000-byte record in name_1 if it has room.
     */
    public static boolean save(String name, byte[] data) {
        // first delete what is stored under the name
        delete(name);

        RecordStore rs = null;
        int n = 1;
        int size = 0;
        try {
            rs = RecordStore.openRecordStore(name, true);
            while (true) {
                if (data.length - size <= rs.getSizeAvailable()) {
                    break;
                }
                int sa;
                // Fewer than 8 free bytes aborts the save; stores already written are left in
                // place and false is returned.
                if ((sa = rs.getSizeAvailable()) < 8) {
                    // not enough space
                    throw new RecordStoreException("Size < 8");
                }
                rs.addRecord(data, size, sa);
                size += sa;
                rs.closeRecordStore();
                rs = RecordStore.openRecordStore(name + "_" + (n++), true);
            }
            // The last chunk, or the whole array when it fits at once.
            rs.addRecord(data, size, data.length - size);
        } catch (RecordStoreException e) {
            // not saved
            return false;
        } finally {
            // Closes whichever store was open last, on success and on failure.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return true;
    }

    /**
     * Opens without creating, so a missing store throws and gives false.
     */
    private static boolean exists(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return true;
        } catch (RecordStoreException e) {
            // nothing stored under that name
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * If the base store cannot be deleted, the numbered stores are left alone. Numbering starts at
     * 1 and stops at the first gap.
     */
    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            int n = 1;
            while (exists(name + "_" + (n))) {
                RecordStore.deleteRecordStore(name + "_" + (n++));
            }
        } catch (RecordStoreException e) {
            // nothing stored under that name
        }
    }

    /**
     * Reads only the first record of each store. The array starts with room for 10 chunks and
     * doubles when full. A store error keeps the chunks read so far.
     */
    public static byte[] load(String name) {
        byte[][] dataRecord = new byte[10][];
        // indicates the index
        int index = 0;
        // indicates the whole lengths of data
        int wholeLength = 0;

        RecordStore rs = null;
        int n = 1;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // the store's records
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                dataRecord[index++] = rs.getRecord(re.nextRecordId());
                wholeLength += dataRecord[index - 1].length;
            }
            while (exists(name + "_" + n)) {
                rs.closeRecordStore();
                rs = RecordStore.openRecordStore(name + "_" + (n++), false);
                re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    if (index == dataRecord.length) { // save made more stores than the array holds
                        byte[][] grown = new byte[index * 2][];
                        System.arraycopy(dataRecord, 0, grown, 0, index);
                        dataRecord = grown;
                    }
                    dataRecord[index++] = rs.getRecord(re.nextRecordId());
                    wholeLength += dataRecord[index - 1].length;
                }
            }
        } catch (RecordStoreException e) {
            // keep what was read so far
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        // the data fills one record
        if (index < 2) {
            // With index 0, when no base store exists or it holds no records, this returns null.
            return dataRecord[0];
        }

        // Chunks are joined in store order into one array of the summed length.
        byte[] wholeData = new byte[wholeLength];
        int alreadyCopyed = 0;
        for (int i = 0; i < index; i++) {
            System.arraycopy(dataRecord[i], 0, wholeData, alreadyCopyed, dataRecord[i].length);
            alreadyCopyed += dataRecord[i].length;
        }
        return wholeData;
    }

    /**
     * Returns the free bytes of a freshly made temporary store, which is deleted again, or -1 when
     * one cannot be made.
     */
    public static int testCapacity() {
        int capacity = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("temp_test", true);
            capacity = rs.getSizeAvailable();
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("temp_test");
        } catch (RecordStoreException e) {
            // no record store can be made
            capacity = -1;
        }
        return capacity;
    }

    public static void deleteAll() {
        // Null means the suite has no stores; a store that cannot be deleted is skipped and the
        // rest are still tried.
        String[] recordStores = RecordStore.listRecordStores();
        if (recordStores != null) {
            for (int i = 0; i < recordStores.length; i++) {
                try {
                    RecordStore.deleteRecordStore(recordStores[i]);
                } catch (RecordStoreException e) {
                    // ignore
                }
            }
        }
    }
}
