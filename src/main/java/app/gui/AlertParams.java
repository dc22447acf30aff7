/*
 * Holds the settings of one queued alert: title, message, alert type, up to three button labels, a
 * type byte, an attached object and a BackNavigable listener. The constructor fixes all of these
 * except the listener, which setListener can replace later. A separate result byte stays 0 until
 * setResult stores an outcome. The three labels have no instance getters and are read only through
 * the static peek helpers, which take the instance as an argument.
 */
package app.gui;

import javax.microedition.lcdui.AlertType;

/** Container class to store alert parameters representing a queued alert */
final class AlertParams {

    private String title;
    private String message;
    private AlertType alertType;
    private String firstLabel;
    private String secondLabel;
    private String thirdLabel;
    private byte type;
    private Object data;
    private BackNavigable listener;
    
    /**
     * Byte default 0 until setResult is called, so a 0 read cannot be told apart from an unset
     * result.
     */
    private byte result;

    /**
     * The AlertQueue argument is not kept; result is not set here.
     */
    public AlertParams(AlertQueue _outer, String title, String message, AlertType alertType, String firstLabel, String secondLabel, String thirdLabel, byte type, Object data, BackNavigable listener) {
        this.title = title;
        this.message = message;
        this.alertType = alertType;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.type = type;
        this.data = data;
        this.listener = listener;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getMessage() {
        return this.message;
    }

    public final AlertType getAlertType() {
        return this.alertType;
    }

    public final byte getType() {
        return this.type;
    }

    public final Object getData() {
        return this.data;
    }

    public final BackNavigable getListener() {
        return this.listener;
    }
    
    /**
     * Apart from result, this is the only field that can change after construction.
     */
    public final void setListener(BackNavigable listener) {
        this.listener = listener;
    }
    
    public final void setResult(byte b)
    {
        this.result = b;
    }
    
    public final byte getResult()
    {
        return this.result;
    }

    /**
     * Static accessors that read the label fields straight from the given instance.
     */
    static String peekFirstLabel(AlertParams p) {
        return p.firstLabel;
    }

    static String peekSecondLabel(AlertParams p) {
        return p.secondLabel;
    }

    static String peekThirdLabel(AlertParams p) {
        return p.thirdLabel;
    }
}
