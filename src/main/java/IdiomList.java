import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The chosen language file's path, kept in a record store so that it lasts to the next start.
 */
public final class IdiomList {

    /**
     * Set by read: 0 when nothing is stored, otherwise the number of entries read.
     */
    public int state = 0;

    private String name;

    public IdiomList(String name) {
        this.name = name;
    }

    /**
     * Removes what is stored.
     */
    public void reset() {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Stores path after the entries already stored.
     */
    public void add(String path) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = path.getBytes();

            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Returns the stored entries in the order they were stored; reset leaves the store empty, so
     * record ids run from 1.
     */
    public String[] read() {
        String[] entries = new String[0];
        state = 0;

        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            entries = new String[store.getNumRecords()];

            for (int i = 0; i < entries.length; i++) {
                entries[i] = new String(store.getRecord(i + 1));
            }

            store.closeRecordStore();
            state = entries.length;
        } catch (RecordStoreException e) {
        }

        return entries;
    }
}
