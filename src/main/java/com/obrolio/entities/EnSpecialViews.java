package com.obrolio.entities;

/**
 * Overlay views shown over a loaded layout. Holds the SSO password-reset ticket URI that
 * LayoutActivity.handleSsoIntent takes from the start intent; a non-null ticket shows a
 * GnResetPassword form.
 */
public class EnSpecialViews {

    /**
     * Null means no reset form is shown.
     */
    private String ticketPwReset;

    public String getTicketPwReset() {
        return ticketPwReset;
    }

    public void setTicketPwReset(String ticketPwReset) {
        this.ticketPwReset = ticketPwReset;
    }
}
