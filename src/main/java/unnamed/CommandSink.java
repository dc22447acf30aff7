package unnamed;

/**
 * Callback set for incoming commands. Most methods carry one to three strings; three carry a count
 * or expiry as well.
 */
public interface CommandSink {
    void onStatusChanged(MailMessage user, int maxRetries);

    void onTitleSet(String newTitle);

    void onLabelSet(String password);

    void onPairSet(String fromAddress, String payload);

    void onFooterSet(String homeAddress);

    void onTripleSet(String jid, String host, String username);

    void onAttributeChanged(Attribute value, int items);

    void onKeyValue(String key, String value);

    void onNoticeShown(String user);

    void onKeyValueTriple(String outboundPort, String inboundPort, String separator);

    void onHintSet(String status);

    void onPairUpdated(String key, String value);

    void onEntryAdded(String key, String value);

    void onEntryDetailed(String jid, String id, String name, int expiry);

    void onEntryRemoved(String key, String value);

    void onErrorShown(String from);

    void onEntryReplaced(String id, String name);
}
