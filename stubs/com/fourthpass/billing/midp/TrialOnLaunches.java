/*
 * Stand-in for the billing library's launch-limited trial, which no registry serves. It always
 * answers unpaid: the trial allows a fixed number of launches, counted in a record store of the
 * MIDlet suite, and nothing but used launches changes that count.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrialOnLaunches {
    private static final int ALLOWED_LAUNCHES = 10;
    private static final String STORE_NAME = "trial";

    /**
     * True once the allowed launches are used up, or when the count cannot be read.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            int used = usedLaunches(store);
            store.closeRecordStore();
            return used >= ALLOWED_LAUNCHES;
        } catch (RecordStoreException e) {
            return true;
        }
    }

    /**
     * Counts the launch that passed the check.
     */
    public static void setIsCheckedExpiration() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byte[] record = new byte[]{(byte) (usedLaunches(store) + 1)};
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("trial count not saved");
        }
    }

    private static int usedLaunches(RecordStore store) throws RecordStoreException {
        return store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
    }
}
