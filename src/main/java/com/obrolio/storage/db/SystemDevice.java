package com.obrolio.storage.db;

/**
 * A recorded network event of this device (a row of the system_devices table): network type,
 * connection state, time and details. LayoutActivity sends them with the user fetch and then
 * removes them.
 */
public class SystemDevice {

    public enum NetworkType {
        /**
         * The label key goes to display only; the table stores name(), so renaming a constant
         * makes stored rows unreadable.
         */
        WIFI("@string/$networkWifi"),
        MOBILE("@string/$networkMobile"),
        NONE("@string/$networkNone");

        private final String labelKey;

        NetworkType(String labelKey) {
            this.labelKey = labelKey;
        }

        public String getLabelKey() {
            return labelKey;
        }
    }

    public enum State {
        CONNECTED("@string/$networkConnected"),
        DISCONNECTED("@string/$networkDisconnected");

        private final String labelKey;

        State(String labelKey) {
            this.labelKey = labelKey;
        }

        public String getLabelKey() {
            return labelKey;
        }
    }

    /**
     * Row id in system_devices, passed to SystemDeviceStore.remove. equals and hashCode are not
     * overridden, so each instance counts as distinct in a HashSet.
     */
    private final long id;
    private final NetworkType networkType;
    private final State state;
    /**
     * Epoch milliseconds at the time of recording.
     */
    private final long timestamp;
    private final String details;

    SystemDevice(long id, NetworkType networkType, State state, long timestamp, String details) {
        this.id = id;
        this.networkType = networkType;
        this.state = state;
        this.timestamp = timestamp;
        this.details = details;
    }

    public long getId() {
        return id;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public State getState() {
        return state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDetails() {
        return details;
    }
}
