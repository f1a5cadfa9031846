/*
 * Holds pending GATT operations as a first-in, first-out list of immutable Operation records.
 * Every method is synchronized on the queue, so steps can be added and taken from different
 * threads. Each add variant fills only the fields its type needs, leaving the others null or 0.
 */
package app.ble;

import java.util.LinkedList;

/**
 * The GATT steps still to run, in order; BleManager takes the next one when the previous one's
 * callback arrives.
 */
class OperationQueue {

    /**
     * One immutable step; its type decides which of uuid, stringValue and intValue the runner
     * reads, the rest being null or 0.
     */
    static class Operation {
        private final int type;
        private final String uuid;
        private final String stringValue;
        private final int intValue;

        Operation(int type, String uuid, String stringValue, int intValue) {
            this.type = type;
            this.uuid = uuid;
            this.stringValue = stringValue;
            this.intValue = intValue;
        }

        int getType() {
            return type;
        }

        String getUuid() {
            return uuid;
        }

        String getStringValue() {
            return stringValue;
        }

        int getIntValue() {
            return intValue;
        }
    }

    private final LinkedList<Operation> operations = new LinkedList<Operation>();

    synchronized void add(int type) {
        operations.add(new Operation(type, null, null, 0));
    }

    synchronized void addWithUuid(int type, String uuid) {
        operations.add(new Operation(type, uuid, null, 0));
    }

    synchronized void addWithInt(int type, String uuid, int value) {
        operations.add(new Operation(type, uuid, null, value));
    }

    synchronized void addWithString(int type, String uuid, String value) {
        operations.add(new Operation(type, uuid, value, 0));
    }

    /**
     * Removes and returns the first step, or null when none is left.
     */
    synchronized Operation next() {
        // poll rather than remove, so an empty queue yields null instead of throwing.
        return operations.poll();
    }

    synchronized void clear() {
        operations.clear();
    }
}
