/*
 * Holds one user message with its type, text and display window, plus whether it needs confirming
 * and when it was confirmed. The constructor leaves user, confirmed and requiresConfirmation at
 * null, null and false, and setters fill them later. The window dates are only stored: nothing
 * here compares them with the current time. The confirmation date has no getter and is read only
 * by isConfirmed.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;

public class Message {

    private int messageId;
    private CanteenUser user;
    private String message;
    private int messageType;
    private String messageTypeTxt;

    private Date showFrom;
    private Date showTill;
    private Date confirmed;

    private boolean requiresConfirmation;

    public Message(int messageId, String message, int messageType, String messageTypeTxt, Date showFrom, Date showTill) {
        this.messageId = messageId;
        this.message = message;
        this.messageType = messageType;
        this.messageTypeTxt = messageTypeTxt;
        this.showFrom = showFrom;
        this.showTill = showTill;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public CanteenUser getUser() {
        return user;
    }

    public void setUser(CanteenUser user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getMessageTypeTxt() {
        return messageTypeTxt;
    }

    public void setMessageTypeTxt(String messageTypeTxt) {
        this.messageTypeTxt = messageTypeTxt;
    }

    public Date getShowFrom() {
        return showFrom;
    }

    public void setShowFrom(Date showFrom) {
        this.showFrom = showFrom;
    }

    public Date getShowTill() {
        return showTill;
    }

    public void setShowTill(Date showTill) {
        this.showTill = showTill;
    }

    public boolean isRequiresConfirmation() {
        return requiresConfirmation;
    }

    public void setRequiresConfirmation(boolean requiresConfirmation) {
        this.requiresConfirmation = requiresConfirmation;
    }

    public boolean isConfirmed() {
        // Truth table: confirmation required with a date gives true, required without a date gives
        // false, not required without a date gives true, and not required but dated gives false.
        return (confirmed != null && requiresConfirmation) || (confirmed == null && !requiresConfirmation);
    }

    public void setConfirmed(Date confirmed) {
        this.confirmed = confirmed;
    }
}
