package com.obrolio.entities;

import com.obrolio.storage.GnValue;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * A row of the LauncherPreparedCommands table: a command prepared for devices. Fields: "_id"
 * (document id), "commandId" (id of the LauncherCommands row naming the command), "commandParams",
 * "active", the targeting "companyName" ("all" for every company), "userName",
 * "deviceSerialNumber", the validity "validFrom"/"validUntil" (ms), "eventType" and
 * "networkType" ("WIFI", "3G", anything else for both).
 */
public class Command extends HashMap<String, GnValue> {

    public String getDocumentId() {
        return getText("_id");
    }

    public String getCommandId() {
        return getText("commandId");
    }

    public String getCommandParams() {
        return getText("commandParams");
    }

    public boolean isActive() {
        String active = getText("active");
        // Only "true" in any case or "1" counts as active. A missing field, "false", "0" or any
        // other text is inactive.
        return "true".equalsIgnoreCase(active) || "1".equals(active);
    }

    public String getCompanyName() {
        String company = getText("companyName");
        // A missing companyName targets every company, the same as "all".
        return company == null ? "all" : company;
    }

    public String getUserName() {
        return getText("userName");
    }

    public String getDeviceSerialNumber() {
        return getText("deviceSerialNumber");
    }

    public long getValidFrom() {
        return getMillis("validFrom", 0L);
    }

    /**
     * A command without an end stays valid.
     */
    public long getValidUntil() {
        return getMillis("validUntil", Long.MAX_VALUE);
    }

    public String getEventType() {
        return getText("eventType");
    }

    public String getNetworkType() {
        String networkType = getText("networkType");
        // A missing type gives "", which is neither "WIFI" nor "3G", so it means both networks.
        return networkType == null ? "" : networkType;
    }

    private String getText(String field) {
        GnValue value = get(field);
        return value == null ? null : value.toString();
    }

    /**
     * Numbers may come as "1700000000000" or "1.7E12".
     */
    private long getMillis(String field, long def) {
        String text = getText(field);
        // BigDecimal reads both forms: "1.7E12" gives 1700000000000. Fractions are truncated, and
        // non-numeric text throws NumberFormatException.
        return text == null ? def : new BigDecimal(text).longValue();
    }
}
