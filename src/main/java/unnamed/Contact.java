package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A contact of an account's list: ids, names, details and presence. Filled by the contact
 * list the server sends; the details by the contact's profile.
 */
public class Contact {
    /** The contact's personal message, or null. */
    public String personalStatus;
    /** The status line shown under the name in lists, or null. */
    public String statusText;

    private String id;
    private String userName = "";
    private String displayName;
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    /** Service code of the contact's account (0 Messenger). */
    private byte kind;
    /** Presence, 0 Online .. 6 Offline. */
    private byte status = 6;
    private boolean hidden;
    private boolean locked;
    private Image image;

    /** A contact of the service kind (0 Messenger); its id is its address. */
    public Contact(String id, byte kind) {
        this.id = id;
        // userName is never null: "" when there is no id.
        this.userName = id == null ? "" : id;
        // The display name starts as the id, which may be null, until setDisplayName.
        this.displayName = id;
        this.kind = kind;
    }

    /**
     * Package-private, like the other setters: only code in this package changes a contact.
     */
    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setStatus(byte status) {
        this.status = status;
    }

    /** The details of the contact's profile (AccountStore.profileLoaded). */
    void setDetails(String firstName, String lastName, String phone, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    /** The contact's address; never null, may be "". */
    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    /** Service code of the contact's account; selects the Account it belongs to. */
    public byte getKind() {
        return kind;
    }

    /** Presence: 0 Online, 1 Busy, 2 BeRightBack, 3 Away, 4 OnThePhone, 5 OutToLunch, 6 Offline. */
    public byte getStatus() {
        return status;
    }

    /** The presence icon. */
    public ActionCommand getPresence() {
        // The icon follows the status, so it changes with setStatus.
        return ResourceLoader.statusIcon(status);
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Blocked by the user. */
    public boolean isLocked() {
        return locked;
    }

    /** The contact's display picture, or null. */
    public Image getImage() {
        return image;
    }
}
