package com.obrolio.actions.model;

/**
 * An event attribute of a view (e.g. gn:act_afterLoad) and its XML value, run by
 * ActionCallback.execute.
 */
public class Action {

    private final String event;
    private final String xmlValue;

    public Action(String event, String xmlValue) {
        this.event = event;
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return xmlValue;
    }

    @Override
    public String toString() {
        // Used in log lines, for example "gn:event_onClick=screenLogin".
        return event + "=" + xmlValue;
    }
}
