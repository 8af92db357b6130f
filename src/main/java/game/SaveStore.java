/*
 * Wraps a named RMS record store that holds one serialized record. open(true) deletes any existing
 * store, and the write methods append to an in-memory DataOutputStream that close() saves as a new
 * record. open(false) loads record 1 into a DataInputStream for the read methods. Calls must run
 * open, then reads or writes, then close. The read and write methods swallow every error, so reads
 * return 0 or a zero-filled array.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SaveStore {
    ByteArrayInputStream inputBuffer;
    ByteArrayOutputStream outputBuffer;
    DataInputStream dataIn;
    DataOutputStream dataOut;
    boolean writing;
    /**
     * version is held only in memory; none of the read or write methods store it.
     */
    int version;
    RecordStore store;
    String storeName;

    public SaveStore(String storeName) {
        version = 1;
        writing = false;
        outputBuffer = null;
        dataOut = null;
        inputBuffer = null;
        dataIn = null;
        this.storeName = storeName;
    }

    /**
     * Returns false when the buffered record could not be written; the store is closed either way.
     */
    public boolean close() {
        // With no open store, nothing is written and true is returned.
        boolean written = true;
        try {
            if (store == null) {
                return written;
            }
            if (writing) {
                // Buffered data is written as a single record on close
                if (dataOut != null && outputBuffer != null) {
                    dataOut.flush();
                    // All buffered bytes become one record. Opening for write recreated the store,
                    // so this is the first record of a fresh store, with ID 1, which is the record
                    // open(false) reads back.
                    store.addRecord(outputBuffer.toByteArray(), 0, outputBuffer.toByteArray().length);
                    dataOut.close();
                    outputBuffer.close();
                }
            } else if (dataIn != null && inputBuffer != null) {
                dataIn.close();
                inputBuffer.close();
            }
        } catch (Exception e) {
            written = false;
        } finally {
            try {
                // The store is closed and the field cleared even when flushing or closing the
                // streams failed.
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            store = null;
        }
        return written;
    }

    public int getVersion() {
        return version;
    }

    public int open(boolean write) {
        int result = 0;
        try {
            try {
                writing = write;

                try {
                    store = RecordStore.openRecordStore(storeName, true);
                    // The result is the store's size minus one, or -1 when the store cannot be
                    // opened.
                    result = store.getSize() - 1;
                } catch (Exception e) {
                    result = -1;
                }

                // Writing replaces any existing store
                if (result >= 0 && writing) {
                    delete();
                    store = RecordStore.openRecordStore(storeName, true);
                }

                if (writing) {
                    outputBuffer = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(outputBuffer);
                } else {
                    // Reading needs record 1 to exist. If getRecord fails, the catch closes the
                    // store and open returns -1.
                    inputBuffer = new ByteArrayInputStream(store.getRecord(1));
                    dataIn = new DataInputStream(inputBuffer);
                }
            } catch (Exception e) {
                close();
                result = -1;
            }
        } finally {
            // Returning from finally means open always returns result and passes no exception to
            // the caller.
            return result;
        }
    }

    public byte[] readBytes(int count) {
        // On a short or failed read, the bytes not filled stay 0.
        byte[] bytes = new byte[count];
        try {
            try {
                dataIn.readFully(bytes, 0, count);
            } catch (Exception ignored) {
            }
        } finally {
            return bytes;
        }
    }

    public byte readByte() {
        byte value = 0;
        try {
            try {
                value = dataIn.readByte();
            } catch (Exception ignored) {
            }
        } finally {
            return value;
        }
    }

    public int readInt() {
        int value = 0;
        try {
            try {
                value = dataIn.readInt();
            } catch (Exception ignored) {
            }
        } finally {
            return value;
        }
    }

    public void delete() {
        try {
            if (store == null) {
                // Without an open store, it is opened for reading only to get a handle. The handle
                // is then closed and the whole store is removed by name.
                open(false);
            }
            store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ignored) {
        }
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void writeBytes(byte[] bytes, int count) {
        try {
            dataOut.write(bytes, 0, count);
        } catch (Exception ignored) {
        }
    }

    public void writeByte(byte value) {
        try {
            dataOut.writeByte(value);
        } catch (Exception ignored) {
        }
    }

    public void writeInt(int value) {
        try {
            dataOut.writeInt(value);
        } catch (Exception ignored) {
        }
    }

}
