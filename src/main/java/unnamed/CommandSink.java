package unnamed;

/**
 * The mail events of the server, which ServerConnection hands to the registered listener
 * (AccountStore.setMailListener; MailScreen). onPairSet,
 * onTripleSet, onKeyValue, onKeyValueTriple, onPairUpdated, onEntryDetailed, onEntryRemoved and
 * onEntryReplaced carry no event of the protocol: nothing calls them.
 */
public interface CommandSink {
    /** An opened mail arrived, with its attachments (names); size is its size in bytes. */
    void onMailLoaded(MailMessage mail, int size);

    /** The folder listing ended: the mail headers of the folder have all arrived. */
    void onListEnd(String folderId);

    /** The mail was sent. */
    void onMailSent(String id);

    void onPairSet(String fromAddress, String payload);

    /** The mail was deleted for good. */
    void onMailDeleted(String id);

    void onTripleSet(String jid, String host, String username);

    /** A folder of the listing; index 0 starts a new listing. */
    void onFolder(Attribute folder, int index);

    void onKeyValue(String key, String value);

    /** The own folder was deleted. */
    void onFolderDeleted(String folderId);

    void onKeyValueTriple(String outboundPort, String inboundPort, String separator);

    /** The mail is marked read. */
    void onMailMarked(String id);

    void onPairUpdated(String key, String value);

    /** The mail was moved to the folder. */
    void onMailMoved(String id, String folderId);

    void onEntryDetailed(String jid, String id, String name, int expiry);

    void onEntryRemoved(String key, String value);

    /** The server refused a mail request. */
    void onMailError(String description);

    void onEntryReplaced(String id, String name);

    /** A mail of the folder being listed, newest first. */
    void onMailHeader(MailHeader header);

    /** A new mail arrived in the inbox. */
    void onNewMail(MailHeader header);
}
