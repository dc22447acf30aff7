package unnamed;

import java.util.Calendar;
import java.util.Vector;

/**
 * One mail: addresses, subject, body, folder and flags, and its attachments. SettingsStore
 * saves and loads the stored ones.
 */
public final class MailMessage {
    public String id;
    public String from;
    public String to;
    public String cc;
    public String bcc;
    public String subject;
    public String body;
    public String replyTo;
    /** Id of the folder that holds the mail. */
    public String folder;
    /** The mail account the mail belongs to. */
    public String account;
    public boolean read;
    /** Saved on the phone. */
    public boolean stored;
    /** In step with the server. */
    public boolean synced;
    /** Size in bytes. */
    public int size;
    public Calendar date;
    /**
     * Of Object[5]: [1] the attachment's name and [4] its preview are the slots saved with the
     * mail; [0] is unused, [2] holds the bytes of one being sent, [3] the size (Integer) of one
     * received.
     */
    public Vector attachments = new Vector();

    public MailMessage() {
    }

    /** Adds an attachment; name goes to slot [1] and preview to slot [4]. */
    public void addAttachment(Object id, String name, Object data, String preview) {
        // The array is always five long so the slot indices stay fixed. Slot [3], the received
        // size, starts null.
        attachments.addElement(new Object[] {id, name, data, null, preview});
    }
}
