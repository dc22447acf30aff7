/*
 * Persists the application's settings, sign-in data, contacts, groups, saved mails, transfer paths
 * and update URLs in MIDP record stores, with one named store per kind of data. Methods that read
 * or write open their store with RecordStore.openRecordStore, work by record id or through an
 * enumeration, and close the store in a finally block, so no store stays open between calls. The
 * class keeps no in-memory state, so calls share data only through what the stores hold. Most
 * readers pass true for create, so a read of a missing store makes it empty. Most failures are
 * caught and turned into defaults such as null, -1, 0, false or an empty result. Multi-field
 * records are either length-prefixed string lists or text joined with the "$[#" separator.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Has no fields and only static members, so two calls can meet only through what one writes to a
 * record store and the other reads back.
 */
public final class SettingsStore
{

    /**
     * Encodes each string as a two-byte big-endian length followed by its getBytes() bytes, joins
     * them into one record and writes it to recordName. A recordIndex in 1..getNumRecords()
     * overwrites that record; anything else, including -1 or 0, appends a new record. Returns the
     * record id written, or -1 if encoding or the store fails. Example: {"ab"} becomes the bytes
     * 0, 2 and then the two bytes of "ab".
     */
    private static final int saveStringArray(String recordName, String[] dest,
        int recordIndex)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] data;
        try
        {
            //Save strings
            for (int i = 0; i < dest.length; i++)
            {
                byte[] size = null;
                byte[] dat = null;

                dat = dest[i].getBytes();
                // The high byte comes first and only the low 16 bits of the length are kept, so
                // each string must encode to at most 65535 bytes. A null element throws
                // NullPointerException, which the catch for IOException does not handle, so it
                // reaches the caller after the finally runs.
                size = new byte[]
                {
                    (byte)(dat.length >> 8), (byte)dat.length
                };

                baos.write(size);
                baos.write(dat);
            }
            // All strings become one record; an empty dest array gives a zero-length record.
            data = baos.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -1;
        }
        finally
        {
            try
            {
                baos.close();
            }
            catch (IOException e)
            {
            }
        }

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordName, true);

            //update or add record
            int records = rs.getNumRecords();
            // Example: with 3 records, recordIndex 2 overwrites record 2, while 4 or -1 appends,
            // and the new id is what this method returns.
            if (records != 0 && recordIndex >= 1 &&
                recordIndex <= records)
            {
                rs.setRecord(recordIndex, data, 0, data.length);
            }
            else
            {
                // addRecord returns the new record's id, which replaces recordIndex so the caller
                // learns where the data went.
                recordIndex = rs.addRecord(data, 0, data.length);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return -1;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                }
            }
        }

        return recordIndex;
    }

    /**
     * Reads record 1 of recordName and decodes the length-prefixed strings that saveStringArray
     * wrote. Returns null when the store has no records or cannot be opened; otherwise an array
     * with one entry per encoded string.
     */
    private static final String[] readStringArray(String recordName,
        int recordIndex)
    {
        //data for strings
        byte[] data = null;

        RecordStore rs = null;
        try
        {
            // With create set to true, the first read of a store makes it empty, and the method
            // then returns null below.
            rs = RecordStore.openRecordStore(recordName, true);

            int records = rs.getNumRecords();
            if (records > 0)
            {
                data = rs.getRecord(1);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                }
            }
        }

        //check for data
        if (data == null)
        {
            return null;
        }

        //Read strings
        Vector values = new Vector();
        // Each pass reads the two-byte length at i, steps past it, copies length bytes, then moves
        // i back to the last byte of that string so the loop's i++ lands on the next prefix.
        // Example: bytes 0, 3, a, b, c give length 3; i goes 0 to 2 to 5 to 4, then i++ makes it
        // 5, equal to data.length, and the loop ends with one string.
        for (int i = 0; i < data.length; i++)
        {
            // Masking with 0xFF00 and 0xFF undoes Java's sign extension of bytes, so lengths with
            // the low byte above 127 decode correctly; e.g. a high byte of 1 and a low byte of
            // 0x80 give 256 + 128 = 384.
            int length = ((data[i] << 8) & 0xFF00) + (data[i + 1] & 0xFF);
            i += 2;
            byte[] aux = new byte[length];

            System.arraycopy(data, i, aux, 0, length);

            // new String(aux) uses the platform default encoding, matching the plain getBytes()
            // that saveStringArray used.
            values.addElement(new String(aux));

            i += length;
            i -= 1;
        }

        //Create and fill destination array
        String[] dest = new String[values.size()];
        // copyInto needs dest sized exactly to the vector; removeAllElements then empties the
        // temporary vector.
        values.copyInto(dest);
        values.removeAllElements();

        return dest;
    }

    /**
     * Reads every record of recordName through an enumeration and decodes each one as a
     * length-prefixed string list, pairing it with its record id in an IndexedStrings. Returns
     * null if the store cannot be read and an empty array if it has no records. With no
     * comparator, the records come in whatever order the enumeration gives.
     */
    private static final IndexedStrings[] loadGroupRecords(String recordName)
    {
        //data for strings
        byte[][] data = null;
        int[] index = null;

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(recordName, true);

            int records = rs.getNumRecords();
            if (records > 0)
            {
                // The arrays are sized from getNumRecords(), and the enumeration is expected to
                // yield exactly that many ids.
                data = new byte[records][];
                index = new int[records];
                int count = 0;
                // keepUpdated is true and destroy() runs in the finally, so the enumeration is
                // released even when getRecord throws.
                RecordEnumeration enu = rs.enumerateRecords(null, null, true);
                try
                {
                    while (enu.hasNextElement())
                    {
                        int id = enu.nextRecordId();
                        data[count] = rs.getRecord(id);
                        index[count] = id;
                        count++;
                    }
                }
                finally
                {
                    enu.destroy();
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                }
            }
        }

        //check for data
        if (data == null)
        {
            // An empty store gives an empty array rather than null, so the caller's loop runs zero
            // times; null is kept for a failed read.
            return new IndexedStrings[0];
        }

        //destination of values
        IndexedStrings[] desBuf = new IndexedStrings[data.length];

        //strings
        Vector values = new Vector();
        // Uses the same decoding as readStringArray, once per record. values is reused and emptied
        // after each record, so the strings of one group do not spill into the next.
        for (int j = 0; j < data.length; j++)
        {
            //Read strings
            for (int i = 0; i < data[j].length; i++)
            {
                int length = ((data[j][i] << 8) & 0xFF00) +
                    (data[j][i + 1] & 0xFF);
                i += 2;
                byte[] aux = new byte[length];

                System.arraycopy(data[j], i, aux, 0, length);

                values.addElement(new String(aux));

                i += length;
                i -= 1;
            }
            desBuf[j] = new IndexedStrings();
            // index holds the record id, which addGroup accepts back to overwrite the same record.
            desBuf[j].index = index[j];

            //Create and fill destination array
            desBuf[j].options = new String[values.size()];
            values.copyInto(desBuf[j].options);
            values.removeAllElements();
        }
        return desBuf;
    }

    //--App version--//

    public static final void saveAppVersion(String value)
    {
        // -1 is never in 1..count, so saveStringArray appends a new record on each call;
        // getAppVersion reads only record 1.
        saveStringArray("AppVersion",
            new String[]
            {
            value
        }, -1);
    }

    public static final String getAppVersion()
    {
        // Returns the first string of record 1, or null when the store holds no records.
        String[] data = readStringArray("AppVersion", -1);
        if (data == null)
        {
            return null;
        }
        else
        {
            return data[0];
        }
    }

    public static final void deleteAllRecordStores()
    {
        // listRecordStores returns null when the suite owns no stores, hence the check.
        String[] recordStores = RecordStore.listRecordStores();
        if (recordStores != null)
        {
            for (int i = 0; i < recordStores.length; i++)
            {
                // Each deletion is tried on its own, so a store that fails (for example one still
                // open, which makes deleteRecordStore throw) is skipped and the rest are still
                // deleted.
                try
                {
                    RecordStore.deleteRecordStore(recordStores[i]);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    //--Profile info--//

    public static final void saveProfileInfo(String[] dest)
    {
        // Index 1 overwrites record 1 once it exists, so the store keeps one profile record; the
        // first call on an empty store appends it as id 1.
        saveStringArray("ProfileInfo", dest, 1);
    }

    public static final String[] getProfileInfo()
    {
        return readStringArray("ProfileInfo", -1);
    }

    public static final boolean loadUserCredentials(byte service,
        StringBuffer user, StringBuffer pass, StringBuffer autoLogin)
    {
        // Fills the three buffers with the saved user, password and auto-login flag for service.
        // On the two models tested here the values come from three single-record stores that
        // ignore service, and the method returns false even when values were found. Elsewhere it
        // scans the User store with updateUserRecord in GET mode and returns true only if a group
        // for service exists; on no match the buffers keep what they held.
        if (DeviceInfo.getInstance().isModel("gt-b3410") ||
            DeviceInfo.getInstance().isModel("gt-c3510"))
        {
            // The buffers are cleared first, so the stored values replace, rather than follow,
            // whatever the caller passed in.
            user.delete(0, user.length());
            pass.delete(0, pass.length());
            autoLogin.delete(0, autoLogin.length());

            user.append(getSamsungUser());
            pass.append(getSamsungPass());
            autoLogin.append(getSamsungAuto());

            return false;
        }

        RecordStore rs = null;
        boolean isUserSaved = false;
        try
        {
            rs = RecordStore.openRecordStore("User", true);

            // (byte)0 selects the GET branch of updateUserRecord.
            isUserSaved = updateUserRecord(rs, (byte)0, service, user, pass,
                autoLogin);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        return isUserSaved;
    }

    /**
     * Booleans are stored as the one-character flags "t" and "f"; flagToBoolean reads them back.
     */
    private static String booleanToFlag(boolean value)
    {
        if (value)
        {
            return "t";
        }
        return "f";
    }

    public static boolean flagToBoolean(String value)
    {
        // Only the exact string "t" maps to true; null, "f", "true" or any other text gives false.
        if (value != null &&
            value.equals("t"))
        {
            return true;
        }

        return false;
    }

    //--Native input setup--//

    public static final void saveNativeInputSetup(boolean embedded)
    {
        // Keeps a single flag in record 1 of SetupNativeInput, adding it on the first save and
        // overwriting it afterwards. Any failure is swallowed without a trace.
        RecordStore rs = null;
        try
        {
            String intValue = booleanToFlag(embedded);

            rs = RecordStore.openRecordStore("SetupNativeInput", true);

            int records = rs.getNumRecords();

            //update or add record
            if (records > 0)
            {
                // The length passed is the string's char count; for the one-character flags that
                // is one byte.
                rs.setRecord(1, intValue.getBytes(), 0, intValue.length());
            }
            else
            {
                rs.addRecord(intValue.getBytes(), 0, intValue.length());
            }
        }
        catch (Throwable e)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void loadNativeInputSetup(StringBuffer embedded)
    {
        // Appends the stored flag to embedded, or "t" when nothing has been saved, so the default
        // is on. The buffer is appended to, not cleared, so it should be empty on entry for
        // flagToBoolean to read the result. A failure leaves the buffer unchanged.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("SetupNativeInput", true);

            int records = rs.getNumRecords();

            if (records == 0)
            {
                embedded.append("t");
            }
            else
            {
                embedded.append(new String(rs.getRecord(1)));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    //--Messenger setup--//

    public static final void saveMessengerSetup(boolean saveChats,
        boolean saveConferences, boolean saveChatLogs,
        boolean saveConferenceLogs)
    {
        // Writes the four flags to records 1 to 4, in that order. Before each write the count is
        // read again: if the record at that position exists it is overwritten, otherwise the flag
        // is appended, which on a fresh store makes ids 1, 2, 3 and 4 in turn. The steps must stay
        // in this order so the positions match those read by loadMessengerSetup.
        RecordStore rs = null;
        try
        {
            String saveChatsStr = booleanToFlag(saveChats);
            String saveConferencesStr = booleanToFlag(saveConferences);
            String saveChatLogsStr = booleanToFlag(saveChatLogs);
            String saveConferenceLogsStr = booleanToFlag(saveConferenceLogs);

            rs = RecordStore.openRecordStore("SetupMessenger", true);

            int records = rs.getNumRecords();

            //update or add record
            if (records > 0)
            {
                rs.setRecord(1, saveChatsStr.getBytes(), 0,
                    saveChatsStr.length());
            }
            else
            {
                rs.addRecord(saveChatsStr.getBytes(), 0, saveChatsStr.length());
            }

            // Counting again after the previous add is what lets a fresh store grow one record per
            // step: 0 records, add id 1, count 1, add id 2, and so on.
            records = rs.getNumRecords();

            //update or add record
            if (records > 1)
            {
                rs.setRecord(2, saveConferencesStr.getBytes(), 0,
                    saveConferencesStr.length());
            }
            else
            {
                rs.addRecord(saveConferencesStr.getBytes(), 0,
                    saveConferencesStr.length());
            }

            records = rs.getNumRecords();

            //update or add record
            if (records > 2)
            {
                rs.setRecord(3, saveChatLogsStr.getBytes(), 0,
                    saveChatLogsStr.length());
            }
            else
            {
                rs.addRecord(saveChatLogsStr.getBytes(), 0,
                    saveChatLogsStr.length());
            }

            records = rs.getNumRecords();

            //update or add record
            if (records > 3)
            {
                rs.setRecord(4, saveConferenceLogsStr.getBytes(), 0,
                    saveConferenceLogsStr.length());
            }
            else
            {
                rs.addRecord(saveConferenceLogsStr.getBytes(), 0,
                    saveConferenceLogsStr.length());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    //--Hotmail setup--//

    public static final void saveHotmailSetup(boolean saveFolders,
        boolean saveConversations, boolean autosync, boolean saveContacts,
        boolean saveMessages)
    {
        // Follows the same pattern as the four-flag setup above, with five flags in records 1 to 5
        // of its own store. The order here must match the order loadHotmailSetup reads.
        RecordStore rs = null;
        try
        {
            String saveFoldersStr = booleanToFlag(saveFolders);
            String saveConversationsStr = booleanToFlag(saveConversations);
            String autosyncStr = booleanToFlag(autosync);
            String saveContactsStr = booleanToFlag(saveContacts);
            String saveMessagesStr = booleanToFlag(saveMessages);

            rs = RecordStore.openRecordStore("SetupHotmail", true);

            int records = rs.getNumRecords();

            //update or add record
            if (records > 0)
            {
                rs.setRecord(1, saveFoldersStr.getBytes(), 0,
                    saveFoldersStr.length());
            }
            else
            {
                rs.addRecord(saveFoldersStr.getBytes(), 0, saveFoldersStr.length());
            }

            records = rs.getNumRecords();

            //update or add record
            if (records > 1)
            {
                rs.setRecord(2, saveConversationsStr.getBytes(), 0,
                    saveConversationsStr.length());
            }
            else
            {
                rs.addRecord(saveConversationsStr.getBytes(), 0,
                    saveConversationsStr.length());
            }

            records = rs.getNumRecords();

            //update or add record
            if (records > 2)
            {
                rs.setRecord(3, autosyncStr.getBytes(), 0, autosyncStr.length());
            }
            else
            {
                rs.addRecord(autosyncStr.getBytes(), 0, autosyncStr.length());
            }

            records = rs.getNumRecords();

            //update or add record
            if (records > 3)
            {
                rs.setRecord(4, saveContactsStr.getBytes(), 0,
                    saveContactsStr.length());
            }
            else
            {
                rs.addRecord(saveContactsStr.getBytes(), 0,
                    saveContactsStr.length());
            }

            records = rs.getNumRecords();

            //update or add record
            if (records > 4)
            {
                rs.setRecord(5, saveMessagesStr.getBytes(), 0,
                    saveMessagesStr.length());
            }
            else
            {
                rs.addRecord(saveMessagesStr.getBytes(), 0,
                    saveMessagesStr.length());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final void loadMessengerSetup(StringBuffer saveChats,
        StringBuffer saveConferences, StringBuffer saveChatLogs,
        StringBuffer saveConferenceLogs)
    {
        // Appends the four flags from records 1 to 4, or "t" to every buffer when the store is
        // empty. If the store holds fewer than four records, getRecord throws
        // InvalidRecordIDException at the first missing id; the catch prints it, the buffers
        // filled so far keep their values and the rest stay as they were.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("SetupMessenger", true);

            int records = rs.getNumRecords();

            if (records == 0)
            {
                saveChats.append("t");
                saveConferences.append("t");
                saveChatLogs.append("t");
                saveConferenceLogs.append("t");
            }
            else
            {
                saveChats.append(new String(rs.getRecord(1)));
                saveConferences.append(new String(rs.getRecord(2)));
                saveChatLogs.append(new String(rs.getRecord(3)));
                saveConferenceLogs.append(new String(rs.getRecord(4)));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final void loadHotmailSetup(StringBuffer saveFolders,
        StringBuffer saveConversations, StringBuffer autosync,
        StringBuffer saveContacts, StringBuffer saveMessages)
    {
        // Reads five flags from records 1 to 5 in the same way, with "t" for each when the store
        // is empty; a store with fewer records fills the buffers up to the first missing id.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("SetupHotmail", true);

            int records = rs.getNumRecords();

            if (records == 0)
            {
                saveFolders.append("t");
                saveConversations.append("t");
                autosync.append("t");
                saveContacts.append("t");
                saveMessages.append("t");
            }
            else
            {
                saveFolders.append(new String(rs.getRecord(1)));
                saveConversations.append(new String(rs.getRecord(2)));
                autosync.append(new String(rs.getRecord(3)));
                saveContacts.append(new String(rs.getRecord(4)));
                saveMessages.append(new String(rs.getRecord(5)));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final void deleteConnection()
    {
        // Removes the path and user records together by deleting the whole store; a missing store
        // is not an error, and other failures are ignored too.
        try
        {
            RecordStore.deleteRecordStore("Connection");
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
        }
        catch (Throwable e)
        {
        }
    }

    public static final String[] getConnection()
    {
        // Returns a two-element array holding the path and user from records 1 and 2, as
        // saveConnection writes them. Both entries stay null when the store is empty; if only
        // record 1 exists, dat[0] is filled, the read of record 2 throws and is caught, and dat[1]
        // stays null.
        String[] dat = new String[2];
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Connection", true);

            int records = rs.getNumRecords();
            if (records != 0)
            {
                dat[0] = new String(rs.getRecord(1));
                dat[1] = new String(rs.getRecord(2));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return dat;
    }

    private static String[] splitString(String s, String separator)
    {
        // Splits s at every occurrence of separator, keeping empty pieces, and returns at least
        // one element. Example: "a$[#$[#b$[#" with "$[#" gives "a", "", "b" and "". saveMail ends
        // each record with a separator, so its records always split with an empty last element.
        Vector components = new Vector();
        int slen = separator.length();
        int ix = s.indexOf(separator);

        while (ix >= 0)
        {
            components.addElement(s.substring(0, ix));
            // Cutting s after each match keeps indexOf searching from the start of the remaining
            // text.
            s = s.substring(ix + slen);
            ix = s.indexOf(separator);
        }
        components.addElement(s);
        String[] rv = new String[components.size()];
        if (components.size() > 0)
        {
            for (int i = 0; i < components.size(); i++)
            {
                rv[i] = (String)components.elementAt(i);
            }
        }
        return rv;
    }

    // Session

    public static void saveSession(String session)
    {
        // Keeps one session string in record 1 and overwrites it on later saves; getSession reads
        // it back and clearSession deletes the store. A null session throws inside the try and is
        // only printed.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Session", true);

            int records = rs.getNumRecords();

            //update or add record
            if (records > 0)
            {
                rs.setRecord(1, session.getBytes(), 0, session.length());
            }
            else
            {
                rs.addRecord(session.getBytes(), 0, session.length());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final void saveServerTime(long time)
    {
        RecordStore rs = null;
        try
        {
            // Stores time as decimal text in record 1 of DeltaServerTime, and getServerTime parses
            // it back with Long.parseLong. Example: -1500 is stored as the five characters
            // "-1500".
            rs = RecordStore.openRecordStore("DeltaServerTime", true);
            if (rs == null)
            {
                return;
            }

            byte[] deltaBytes = Long.toString(time).getBytes();
            if (deltaBytes == null)
            {
                return;
            }

            int rsItems = rs.getNumRecords();
            if (rsItems == 0)
            {
                rs.addRecord(deltaBytes, 0, deltaBytes.length);
            }
            else
            {
                rs.setRecord(1, deltaBytes, 0, deltaBytes.length);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    //load server-device time offset
    public static final long getServerTime()
    {
        // Returns 0 when nothing is stored, when the store fails, or when the text does not parse,
        // because delta is only assigned after parseLong succeeds.
        long delta = 0l;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("DeltaServerTime", true);
            if (rs == null)
            {
                return delta;
            }

            int rsItems = rs.getNumRecords();
            if (rsItems > 0)
            {
                byte[] deltaBytes = rs.getRecord(1);
                if (deltaBytes == null)
                {
                    return delta;
                }

                delta = Long.parseLong(new String(deltaBytes));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return delta;
    }

    public static String getPath()
    {
        // Returns record 1 of the Path store as text, or null when the store is empty or cannot be
        // read.
        String sessionStr = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Path", true);
            int records = rs.getNumRecords();
            if (records > 0)
            {
                sessionStr = new String(rs.getRecord(1));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return sessionStr;
    }

    // ListId

    public static final void saveListId(String path)
    {
        // A null path is ignored, leaving any saved id in place; other failures below are
        // swallowed without a trace.
        if (path == null)
        {
            return;
        }
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("ListId", true);

            int records = rs.getNumRecords();

            //update or add record
            if (records > 0)
            {
                rs.setRecord(1, path.getBytes(), 0, path.length());
            }
            else
            {
                rs.addRecord(path.getBytes(), 0, path.length());
            }
        }
        catch (Throwable e)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final String getListId()
    {
        // Returns record 1 of ListId as text, or null when it is empty; clearSession and
        // deleteListId remove the store.
        String pathStr = null;
        byte[] data = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("ListId", true);

            int records = rs.getNumRecords();
            if (records > 0)
            {
                data = rs.getRecord(1);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (data != null)
        {
            pathStr = new String(data);
        }

        return pathStr;
    }

    // Service

    public static final void saveService(byte service)
    {
        // The service is stored as one raw byte, not as text; getService reads data[0] back.
        byte[] data = new byte[1];
        data[0] = service;

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Service", true);

            int records = rs.getNumRecords();

            //update or add record
            if (records > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (Throwable e)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final byte getService()
    {
        // Defaults to 0 when nothing is stored or the read fails, so a stored 0 looks the same as
        // a missing value.
        byte service = 0;
        byte[] data = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Service", true);

            int records = rs.getNumRecords();
            if (records > 0)
            {
                data = rs.getRecord(1);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (data != null)
        {
            service = data[0];
        }

        return service;
    }

    // State

    public static final void saveState(byte state)
    {
        RecordStore rs = null;
        try
        {
            // Values 0 to 6 become the digit characters "0" to "6"; any other value keeps
            // stateString empty, so a zero-length record is written, which getState reports as
            // null because getRecord returns null for a record with no data.
            String stateString = "";
            if (state == 0)
            {
                stateString = "0";
            }
            else if (state == 1)
            {
                stateString = "1";
            }
            else if (state == 2)
            {
                stateString = "2";
            }
            else if (state == 3)
            {
                stateString = "3";
            }
            else if (state == 4)
            {
                stateString = "4";
            }
            else if (state == 5)
            {
                stateString = "5";
            }
            else if (state == 6)
            {
                stateString = "6";
            }
            rs = RecordStore.openRecordStore("saveState", true);

            int records = rs.getNumRecords();

            //update or add record
            if (records > 0)
            {
                rs.setRecord(1, stateString.getBytes(), 0, stateString.length());
            }
            else
            {
                rs.addRecord(stateString.getBytes(), 0, stateString.length());
            }
        }
        catch (Throwable e)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final String getState()
    {
        // Returns the stored digit text, not a byte, or null when nothing is saved; callers must
        // parse it themselves.
        String stateStr = null;
        byte[] data = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("saveState", true);

            int records = rs.getNumRecords();
            if (records > 0)
            {
                data = rs.getRecord(1);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (data != null)
        {
            stateStr = new String(data);
        }

        return stateStr;
    }

    public static final void deleteSavedState()
    {
        // Deleting the whole store is how the state is cleared; a missing store and any other
        // failure are ignored.
        try
        {
            RecordStore.deleteRecordStore("saveState");
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
        }
        catch (Throwable e)
        {
        }
    }

    public static String getSession()
    {
        // Returns record 1 of Session as text, or null when nothing has been saved or the read
        // fails.
        String sessionStr = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Session", true);
            int records = rs.getNumRecords();
            if (records > 0)
            {
                sessionStr = new String(rs.getRecord(1));
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return sessionStr;
    }

    public static final int addContact(String firstName, String contact,
        String email, String[] membership, String localId, boolean synced,
        boolean saved, boolean deleted, String notes)
    {
        // Appends one contact record to Contacts and returns its new id, or -1 on failure. The
        // nine fields are joined with "$[#" in a fixed order (first name, contact, email,
        // membership, local id, synced, saved, deleted, notes) and stored as UTF-8. loadContacts
        // and updateContact read them back by position, so no field may contain the separator. A
        // null firstName or localId is written as the text "null".
        RecordStore rs = null;
        byte[] data;
        int id = -1;
        try
        {
            rs = RecordStore.openRecordStore("Contacts", true);

            // The membership array is joined with ',' through RepaintRegion.join; a null result is
            // stored as an empty field, and loadContacts splits it again on ','.
            String membershipStr = RepaintRegion.join(membership, ',');
            if (membershipStr == null)
            {
                membershipStr = "";
            }

            if (contact == null)
            {
                contact = "";
            }

            if (email == null)
            {
                email = "";
            }

            if (notes == null)
            {
                notes = "";
            }

            //Save strings
            String outputStr = firstName + "$[#" + contact + "$[#" + email +
                "$[#" + membershipStr + "$[#" + localId + "$[#" +
                booleanToFlag(synced) + "$[#" + booleanToFlag(saved) + "$[#" +
                booleanToFlag(deleted) + "$[#" + notes;

            // Explicit UTF-8 here and in the readers keeps the bytes the same on every platform,
            // whatever its default encoding.
            data = outputStr.getBytes("UTF-8");
            id = rs.addRecord(data, 0, data.length);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return id;
    }

    public static final void deleteContacts()
    {
        try
        {
            // Groups are deleted together with Contacts because loadContacts reads both. A missing
            // store is skipped, and the second deletion runs even if the first fails.
            RecordStore.deleteRecordStore("Contacts");
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }

        try
        {
            RecordStore.deleteRecordStore("Groups");
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public static final void clearSession()
    {
        try
        {
            // Also drops the saved list id through deleteListId, so a later getListId returns
            // null.
            RecordStore.deleteRecordStore("Session");
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        deleteListId();
    }

    public static final void deleteListId()
    {
        try
        {
            // A missing ListId store and any other failure are ignored.
            RecordStore.deleteRecordStore("ListId");
        }
        catch (RecordStoreNotFoundException rsnfe)
        {
        }
        catch (Throwable e)
        {
        }
    }

    public static final void updateContact(String firstName, String contact,
        String email, String[] membership, int id, String localId,
        boolean synced, String notes)
    {
        // Rewrites record id with new values but keeps the saved and deleted flags, fields 6 and
        // 7, from the stored record. The record is rebuilt in the same nine-field order as
        // addContact. An id not present in the store returns without writing. Example: a stored
        // record whose fields 6 and 7 are "t" and "f" keeps them, whatever synced is passed.
        RecordStore rs = null;
        byte[] data;
        try
        {
            rs = RecordStore.openRecordStore("Contacts", true);

            try
            {
                data = rs.getRecord(id);
            }
            catch (InvalidRecordIDException irie)
            {
                // InvalidRecordIDException is caught here, so an unknown id is a quiet no-op
                // rather than a printed error.
                data = null;
            }

            if (data == null)
            {
                return;
            }

            //Read strings
            String sData = new String(data, "UTF-8");
            // parsed must have at least eight elements for parsed[6] and parsed[7]; a shorter
            // record throws, the catch below prints it, and the record is left unchanged.
            String[] parsed = splitString(sData, "$[#");

            String membershipStr = RepaintRegion.join(membership, ',');
            if (membershipStr == null)
            {
                membershipStr = "";
            }

            if (contact == null)
            {
                contact = "";
            }

            if (email == null)
            {
                email = "";
            }

            if (notes == null)
            {
                notes = "";
            }

            //Create data again
            StringBuffer sBuf = new StringBuffer();
            sBuf.append(firstName);
            sBuf.append("$[#");
            sBuf.append(contact);
            sBuf.append("$[#");
            sBuf.append(email);
            sBuf.append("$[#");
            sBuf.append(membershipStr);
            sBuf.append("$[#");
            sBuf.append(localId);
            sBuf.append("$[#");
            sBuf.append(booleanToFlag(synced));
            sBuf.append("$[#");
            sBuf.append(parsed[6]);
            sBuf.append("$[#");
            sBuf.append(parsed[7]);
            sBuf.append("$[#");
            sBuf.append(notes);

            byte[] written = sBuf.toString().getBytes("UTF-8");

            rs.setRecord(id, written, 0, written.length);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final void removeContact(int id)
    {
        RecordStore rs = null;
        try
        {
            // Deletes record id; an unknown id throws InvalidRecordIDException, which is printed
            // and otherwise ignored.
            rs = RecordStore.openRecordStore("Contacts", true);

            //delete contact
            rs.deleteRecord(id);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final void loadContacts(ContactVisitor visitor)
    {
        //data for contacts
        RecordStore rs = null;
        // Passes every group, then every contact, to visitor. Groups come from loadGroupRecords,
        // with options[0] and options[1] being the name and local id written by addGroup. Contacts
        // are split into the nine addContact fields, with an empty string passed as the remote id.
        // Any exception ends the walk silently, so the records after a malformed one are not
        // visited.
        try
        {
            //load groups
            IndexedStrings[] groups = loadGroupRecords("Groups");
            // If loadGroupRecords returns null after a failed read, groups.length throws, and the
            // catch below skips the contacts as well.
            for (int i = 0; i < groups.length; i++)
            {
                visitor.visitGroup(groups[i].index, groups[i].options[0],
                    groups[i].options[1]);
            }

            //load contacts
            rs = RecordStore.openRecordStore("Contacts", true);
            // With no comparator, contacts arrive in the enumeration's order, not sorted by id or
            // name.
            RecordEnumeration enu = rs.enumerateRecords(null, null, true);
            try
            {
                while (enu.hasNextElement())
                {
                    int id = enu.nextRecordId();
                    byte[] data = rs.getRecord(id);

                    //Read strings
                    String sData = new String(data, "UTF-8");
                    // A contact split into fewer than nine parts throws at parsed[8], which ends
                    // the whole load through the silent catch.
                    String[] parsed = splitString(sData, "$[#");

                    visitor.visitContact(id, parsed[0], //first name
                        parsed[1], //contact
                        parsed[2], //email address
                        RepaintRegion.split(parsed[3], ','), //membership
                        parsed[4], //local id
                        "", //remote id
                        flagToBoolean(parsed[5]), //synced
                        flagToBoolean(parsed[6]), //saved
                        flagToBoolean(parsed[7]), //deleted
                        parsed[8]); //notes
                }
            }
            finally
            {
                enu.destroy();
            }

        }
        catch (Throwable e)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final int addGroup(int id, String name, String localId)
    {
        // Stores the name and local id as one length-prefixed record in Groups. An id in 1..count
        // overwrites that record, anything else appends; the id returned, or -1 on failure, is the
        // one loadContacts later passes to visitGroup.
        return saveStringArray("Groups",
            new String[]
            {
            name, localId
        }, id);
    }

    private static String getSamsungUser()
    {
        // Returns record 1 of the per-model user store as text, or an empty string when it is
        // empty or cannot be read, so the caller can append the result without a null check.
        String user = null;
        byte[] data = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("UserSamsung", true);

            int records = rs.getNumRecords();
            if (records > 0)
            {
                data = rs.getRecord(1);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (data != null)
        {
            user = new String(data);
        }
        else
        {
            user = "";
        }

        return user;
    }

    private static String getSamsungPass()
    {
        // Same pattern as the user reader, for the per-model password store.
        String pass = null;
        byte[] data = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("PassSamsung", true);

            int records = rs.getNumRecords();
            if (records > 0)
            {
                data = rs.getRecord(1);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (data != null)
        {
            pass = new String(data);
        }
        else
        {
            pass = "";
        }

        return pass;
    }

    private static String getSamsungAuto()
    {
        // Same pattern for the per-model auto-login flag; an empty result reads as false through
        // flagToBoolean.
        String auto = null;
        byte[] data = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("AutoSamsung", true);

            int records = rs.getNumRecords();
            if (records > 0)
            {
                data = rs.getRecord(1);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (data != null)
        {
            auto = new String(data);
        }
        else
        {
            auto = "";
        }

        return auto;
    }

    public static final void saveUserCredentials(byte service,
        boolean autoLogin, String user, String pass)
    {
        // On the two models tested here it writes the user, password and flag to three separate
        // single-record stores, ignoring service, and returns. Elsewhere it first tries
        // updateUserRecord in SET mode on the User store; if no group for service exists, it
        // appends a new group of four records. Example: the first service saved gets ids 1 to 4
        // and a second service gets 5 to 8, the stride updateUserRecord walks.
        if (DeviceInfo.getInstance().isModel("gt-b3410") ||
            DeviceInfo.getInstance().isModel("gt-c3510"))
        {
            String userStr = user;
            String passStr = pass;
            // The flag uses the same "t"/"f" text as booleanToFlag.
            String autoStr = "f";

            if (autoLogin)
            {
                autoStr = "t";
            }

            RecordStore rs = null;
            try
            {
                rs = RecordStore.openRecordStore("UserSamsung", true);

                int records = rs.getNumRecords();

                //update or add record
                if (records > 0)
                {
                    rs.setRecord(1, userStr.getBytes(), 0, userStr.getBytes().length);
                }
                else
                {
                    rs.addRecord(userStr.getBytes(), 0, userStr.getBytes().length);
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.closeRecordStore();
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // rs is reset so that, if opening the next store fails, the following finally does not
            // close the previous store a second time.
            rs = null;
            try
            {
                rs = RecordStore.openRecordStore("PassSamsung", true);

                int records = rs.getNumRecords();

                //update or add record
                if (records > 0)
                {
                    rs.setRecord(1, passStr.getBytes(), 0, passStr.getBytes().length);
                }
                else
                {
                    rs.addRecord(passStr.getBytes(), 0, passStr.getBytes().length);
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.closeRecordStore();
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            rs = null;
            try
            {
                rs = RecordStore.openRecordStore("AutoSamsung", true);

                int records = rs.getNumRecords();

                //update or add record
                if (records > 0)
                {
                    rs.setRecord(1, autoStr.getBytes(), 0, autoStr.length());
                }
                else
                {
                    rs.addRecord(autoStr.getBytes(), 0, autoStr.length());
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (rs != null)
                {
                    try
                    {
                        rs.closeRecordStore();
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("User", true);

            String autoStr = "f";
            if (autoLogin)
            {
                autoStr = "t";
            }

            // The SET branch reads the buffers through toString(), so wrapping the strings here
            // lets one helper serve both reading and writing.
            StringBuffer userBuffer = new StringBuffer(user);
            StringBuffer passBuffer = new StringBuffer(pass);
            StringBuffer autoBuffer = new StringBuffer(autoStr);

            //update user record
            boolean update = updateUserRecord(rs, (byte)1, service, userBuffer,
                passBuffer, autoBuffer);

            // The four adds must run in this order so the service byte lands on an id of the form
            // 4k + 1 that updateUserRecord checks; a failure between them leaves the group
            // incomplete.
            if (!update)
            {
                byte[] serviceByte = new byte[1];
                serviceByte[0] = service;
                rs.addRecord(serviceByte, 0, 1);
                rs.addRecord(user.getBytes(), 0, user.getBytes().length);
                rs.addRecord(pass.getBytes(), 0, pass.getBytes().length);
                rs.addRecord(autoStr.getBytes(), 0, autoStr.length());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // Each saved user takes four records: service, user, password, auto login
    private static boolean updateUserRecord(RecordStore rs, byte operation,
        byte service, StringBuffer user, StringBuffer pass,
        StringBuffer autoLogin) throws RecordStoreException
    {
        // Walks groups starting at ids 1, 5, 9 and so on, and stops at the first whose first
        // record holds service as its byte. GET clears and fills the buffers, SET overwrites the
        // three records after the match; both set rv to true, and false means no group matched. It
        // depends on record ids running contiguously from 1, as saveUserCredentials creates them.
        boolean rv = false;
        // Every record read into data must fit in its 113 bytes; a longer one makes getRecord
        // throw ArrayIndexOutOfBoundsException, which reaches the caller's catch.
        byte[] data = new byte[113];

        //operations constants
        final byte GET = 0;
        final byte SET = 1;

        int records = rs.getNumRecords();
        for (int i = 1; i <= records && !rv; i += 4)
        {
            rs.getRecord(i, data, 0);
            byte messenger = data[0];
            if (messenger == service)
            {
                int dataLength;
                switch (operation)
                {
                    case (GET):
                        user.delete(0, user.length());
                        pass.delete(0, pass.length());
                        autoLogin.delete(0, autoLogin.length());

                        dataLength = rs.getRecord(i + 1, data, 0);
                        // Only dataLength bytes are decoded, so leftover bytes from a longer
                        // record read earlier into the shared buffer are left out; trim() then
                        // drops surrounding whitespace.
                        user.append(new String(data, 0, dataLength).trim());
                        dataLength = rs.getRecord(i + 2, data, 0);
                        pass.append(new String(data, 0, dataLength).trim());
                        dataLength = rs.getRecord(i + 3, data, 0);
                        autoLogin.append(new String(data, 0, dataLength).trim());

                        rv = true;
                        break;
                    case (SET):
                        rs.setRecord(i + 1, user.toString().getBytes(), 0,
                            user.toString().getBytes().length);
                        rs.setRecord(i + 2, pass.toString().getBytes(), 0,
                            pass.toString().getBytes().length);
                        rs.setRecord(i + 3, autoLogin.toString().getBytes(), 0,
                            autoLogin.length());

                        rv = true;
                        break;
                }
            }
        }

        return rv;
    }

    public static final Vector loadSavedMails(String localId, byte service, String account)
    {
        // Scans every SavedMails record and rebuilds a MailMessage for each one whose local id
        // (field 0) and service (field 1) match, using the field order saveMail writes. Rebuilt
        // mails are marked stored and synced and given account. A malformed record throws, and the
        // catch ends the scan, returning the mails built so far.
        Vector mails = new Vector();

        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore("SavedMails", true);

            RecordEnumeration enuRec = rs.enumerateRecords(null, null,
                true);
            try
            {
                while (enuRec.hasNextElement())
                {
                    int index = enuRec.nextRecordId();
                    String[] split = splitString(new String(rs.getRecord(index)),
                        "$[#");
                    // service is compared as decimal text because saveMail appends the byte
                    // through StringBuffer, e.g. service 3 is stored as "3".
                    if (split[1].equals(String.valueOf(service)) && split[0].equals(localId))
                    {
                        MailMessage mail = new MailMessage();

                        mail.id = split[2];
                        mail.from = split[3];
                        mail.to = split[4];
                        mail.cc = split[5];
                        mail.bcc = split[6];
                        mail.subject = split[7];
                        mail.body = split[8];
                        mail.replyTo = split[9];
                        mail.folder = split[10];
                        // saveMail writes read with append(boolean), so this field holds "true" or
                        // "false".
                        mail.read = split[11].equals(String.valueOf(true));
                        // Field 12 holds the date in epoch milliseconds and field 13 the size; the
                        // date comes before the size in the record.
                        mail.size = Integer.parseInt(split[13]);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(new Date(Long.parseLong(split[12])));
                        mail.date = cal;
                        mail.account = account;
                        mail.stored = true;
                        mail.synced = true;

                        // If there is a preview of the attachment we add it
                        if (split[14] != null && 
                            !split[14].equals("") &&  
                            split[15] != null && 
                            !split[15].equals(""))
                        {
                            // Records saved without an attachment end with the size and a
                            // separator, so split[14] is "" and the test above stops before
                            // reading split[15], which does not exist in that case.
                            mail.addAttachment(null, split[14], null, split[15]);
                        }

                        mails.addElement(mail);
                    }
                }
            }
            finally
            {
                enuRec.destroy();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        return mails;
    }

    public static final void saveMail(String localId, MailMessage mail, byte service)
    {
        RecordStore rs = null;
        try
        {
            // Writes mail as one record of "$[#"-separated text, replacing the record whose field
            // 2 equals mail.id or appending when none does; the match checks only the mail id, not
            // the local id or service. The fields are local id, service, id, from, to, cc, bcc,
            // subject, body, reply-to, folder, read, date in milliseconds and size, then two
            // values from the first attachment if there are any, and a separator always ends the
            // record.
            rs = RecordStore.openRecordStore("SavedMails", true);

            int index = -1;
            RecordEnumeration enuRec = rs.enumerateRecords(null, null,
                true);
            try
            {
                while (enuRec.hasNextElement())
                {
                    int i = enuRec.nextRecordId();
                    String[] split = splitString(new String(rs.getRecord(i)),
                        "$[#");
                    if (split[2].equals(String.valueOf(mail.id)))
                    {
                        index = i;
                        break;
                    }
                }
            }
            finally
            {
                enuRec.destroy();
            }

            //Create data again
            StringBuffer sBuf = new StringBuffer();
            sBuf.append(localId);
            sBuf.append("$[#");
            sBuf.append(service);
            sBuf.append("$[#");
            sBuf.append(mail.id);
            sBuf.append("$[#");
            sBuf.append(mail.from);
            sBuf.append("$[#");
            sBuf.append(mail.to);
            sBuf.append("$[#");
            sBuf.append(mail.cc);
            sBuf.append("$[#");
            sBuf.append(mail.bcc);
            sBuf.append("$[#");
            sBuf.append(mail.subject);
            sBuf.append("$[#");
            sBuf.append(mail.body);
            sBuf.append("$[#");
            sBuf.append(mail.replyTo);
            sBuf.append("$[#");
            sBuf.append(mail.folder);
            sBuf.append("$[#");
            sBuf.append(mail.read);
            sBuf.append("$[#");
            // mail.date must be set; getTime().getTime() turns the Calendar into epoch
            // milliseconds, which loadSavedMails turns back with new Date.
            sBuf.append(String.valueOf(mail.date.getTime().getTime()));
            sBuf.append("$[#");
            
            // Add the preview of the attachment
            if(mail.attachments.size() > 0)
            {
                // With an attachment the record splits into 17 elements (fields 0 to 15 plus the
                // empty tail), without one into 15, and readers tell them apart by whether field
                // 14 is empty. Elements 1 and 4 of the first attachment's Object[] become fields
                // 14 and 15, the order loadSavedMails passes to addAttachment.
                sBuf.append(mail.size);
                sBuf.append("$[#");
                sBuf.append(((Object[])mail.attachments.elementAt(0))[1]);
                sBuf.append("$[#");
                sBuf.append(((Object[])mail.attachments.elementAt(0))[4]);
            }
            else
            {
                sBuf.append(mail.size);
            }
            sBuf.append("$[#");
            // getBytes() here and new String in the readers both use the platform default
            // encoding, unlike the explicit UTF-8 used for contacts.
            byte[] data = sBuf.toString().getBytes();

            if (index == -1)
            {
                // add the record
                rs.addRecord(data, 0, data.length);
            }
            else
            {
                // edit existing mail
                rs.setRecord(index, data, 0, data.length);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static final void deleteMail(String id)
    {
        // Deletes the first record whose field 2 equals id; when no record matches, nothing is
        // deleted.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("SavedMails", true);

            int index = -1;
            RecordEnumeration enuRec = rs.enumerateRecords(null, null,
                true);
            try
            {
                while (enuRec.hasNextElement())
                {
                    int i = enuRec.nextRecordId();
                    String[] split = splitString(new String(rs.getRecord(i)),
                        "$[#");
                    if (split[2].equals(String.valueOf(id)))
                    {
                        index = i;
                        break;
                    }
                }
            }
            finally
            {
                enuRec.destroy();
            }

            if (index > -1)
            {
                rs.deleteRecord(index);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    // Rewrites the saved mail with the given id, marking it as read
    public static final void rewriteMail(String id)
    {
        // Field 11 is replaced with "true" and every other field is copied through. The loop from
        // 15 copies the optional attachment fields and the empty tail element, so the trailing
        // separator comes back. Example: a record without an attachment splits into 15 elements,
        // split[14] is the empty tail, the loop runs zero times, and the text still ends with the
        // separator.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("SavedMails", true);

            int index = -1;
            String mail = "";
            RecordEnumeration enuRec = rs.enumerateRecords(null, null,
                true);
            try
            {
                while (enuRec.hasNextElement())
                {
                    int i = enuRec.nextRecordId();
                    String[] split = splitString(new String(rs.getRecord(i)),
                        "$[#");
                    if (split[2].equals(String.valueOf(id)))
                    {
                        index = i;
                        mail = split[0]+"$[#";
                        mail += split[1]+"$[#";
                        mail += split[2]+"$[#";
                        mail += split[3]+"$[#";
                        mail += split[4]+"$[#";
                        mail += split[5]+"$[#";
                        mail += split[6]+"$[#";
                        mail += split[7]+"$[#";
                        mail += split[8]+"$[#";
                        mail += split[9]+"$[#";
                        mail += split[10]+"$[#";
                        mail += String.valueOf(true)+"$[#";
                        mail += split[12]+"$[#";
                        mail += split[13]+"$[#";
                        mail += split[14];
                        // a mail with an attachment preview has more fields
                        for (int k = 15; k < split.length; k++)
                        {
                            mail += "$[#"+split[k];
                        }
                        break;
                    }
                }
            }
            finally
            {
                enuRec.destroy();
            }

            if (index > -1)
            {
                byte[] data = mail.getBytes();
                rs.setRecord(index, data, 0, data.length);
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static final int addTransferPath(String path)
    {
        // Appends path as its own record and returns the new id, which removeTransferPath takes to
        // delete it; -1 means the write failed. A null path throws before the try, so that error
        // reaches the caller.
        int index = -1;
        byte[] data = path.getBytes();
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("TransferPaths", true);

            index = rs.addRecord(data, 0, data.length);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        return index;
    }

    public static final void removeTransferPath(int index)
    {
        // Deletes record index of TransferPaths; an unknown index throws inside the try and is
        // only printed.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("TransferPaths", true);

            rs.deleteRecord(index);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static final String[] getTransferPaths()
    {
        // Returns every stored path as text in the enumeration's order, or an empty array when the
        // store has no records or cannot be read.
        Vector vector = new Vector();
        
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("TransferPaths", true);

            RecordEnumeration enuRec = rs.enumerateRecords(null, null,
                true);
            try
            {
                while (enuRec.hasNextElement())
                {
                    vector.addElement(new String(enuRec.nextRecord()));
                }
            }
            finally
            {
                enuRec.destroy();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        String[] ret = new String[vector.size()];
        vector.copyInto(ret);
        return ret;
    }
    
    public static final void deleteTransferPaths()
    {
        // Deleting the store removes all paths at once; later adds start a new store.
        try
        {
            RecordStore.deleteRecordStore("TransferPaths");
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
    
    public static final boolean hasBuildUpdate()
    {
        // True when the buildUpdate store holds at least one record; the store is created empty if
        // it is missing.
        boolean hasUpdate = false;

        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("buildUpdate", true);
            RecordEnumeration e = rs.enumerateRecords(null, null, true);
            try
            {
                if (e.hasNextElement())
                {
                    hasUpdate = true;
                }
            }
            finally
            {
                e.destroy();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return hasUpdate;
    }
    
    public static final boolean containsBuildUpdate(String url)
    {
        // Compares each stored record, as text, with url using equals; a null url never matches,
        // and the scan stops at the first match.
        boolean found = false;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("buildUpdate", true);
            RecordEnumeration e = rs.enumerateRecords(null, null, true);
            try
            {
                while (e.hasNextElement())
                {
                    int index = e.nextRecordId();
                    byte[] data = rs.getRecord(index);
                    String rec = new String(data);
                    if (rec.equals(url))
                    {
                        found = true;
                        break;
                    }
                }
            }
            finally
            {
                e.destroy();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }

        return found;
    }
    
    public static final void addBuildUpdate(String url)
    {
        // Appends url only when no record already equals it, so the store holds each URL once; the
        // check and the add run under the same open store.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("buildUpdate", true);
            RecordEnumeration e = rs.enumerateRecords(null, null, true);
            boolean found = false;
            try
            {
                while (e.hasNextElement())
                {
                    int index = e.nextRecordId();
                    byte[] data = rs.getRecord(index);
                    String rec = new String(data);
                    if (rec.equals(url))
                    {
                        found = true;
                        break;
                    }
                }
            }
            finally
            {
                e.destroy();
            }
            if (!found)
            {
                rs.addRecord(url.getBytes(), 0, url.length());
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final void deleteBuildUpdate()
    {

        // Removes all stored update URLs at once; any failure is ignored.
        try
        {
            RecordStore.deleteRecordStore("buildUpdate");
        }
        catch (Throwable t)
        {
        }
    }
    
    public static final void deleteAutoSubscription() {
        
        // Deleting the store resets the value, so getAutoSubscription then returns "false"; any
        // failure is ignored.
        try
        {
            RecordStore.deleteRecordStore("autoSuscription");
        }
        catch (Throwable t)
        {
        }
        
    }
    
    public static void saveAutoSubscription(String suscription) {
        // Keeps one value in record 1, overwritten on later saves; getAutoSubscription returns it
        // as raw text.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("autoSuscription", true);

            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, suscription.getBytes(), 0, suscription.length());
            }
            else
            {
                rs.addRecord(suscription.getBytes(), 0, suscription.length());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static String getAutoSubscription() {
        // Opens without create, so a missing store throws, the error is ignored, and the default
        // "false" is returned; stored text is returned as is, without parsing.
        String str = "false";
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("autoSuscription", false);

            RecordEnumeration e = rs.enumerateRecords(null, null, true);
            try
            {
                if (e.hasNextElement())
                {
                    int index = e.nextRecordId();
                    byte[] data = rs.getRecord(index);
                    str = new String(data);
                }
                
            }
            finally
            {
                e.destroy();
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return str;
    }

    // ---------------- Connection

    public static final void saveConnection(String path, String user)
    {
        // Writes path to record 1 and user to record 2, counting again between the two so a fresh
        // store gets ids 1 and 2 in that order; getConnection reads them back by those ids.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Connection", true);

            //update or add record
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, path.getBytes(), 0, path.length());
            }
            else
            {
                rs.addRecord(path.getBytes(), 0, path.length());
            }

            if (rs.getNumRecords() > 1)
            {
                rs.setRecord(2, user.getBytes(), 0, user.length());
            }
            else
            {
                rs.addRecord(user.getBytes(), 0, user.length());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // ---------------- Server

    public static final void saveServer(String server)
    {
        // Stores server as text in record 1; getServer parses it back with Integer.parseInt.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Server", true);

            //update or add record
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, server.getBytes(), 0, server.length());
            }
            else
            {
                rs.addRecord(server.getBytes(), 0, server.length());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final int getServer()
    {
        // Returns -1 when the store is missing (it is opened without create), empty, or holds text
        // that Integer.parseInt rejects. Example: a stored "2" gives 2.
        int server = -1;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Server", false);

            RecordEnumeration e = rs.enumerateRecords(null, null, true);
            try
            {
                if (e.hasNextElement())
                {
                    int index = e.nextRecordId();
                    byte[] data = rs.getRecord(index);
                    String dat = new String(data);
                    server = Integer.parseInt(dat);
                }
                
            }
            finally
            {
                e.destroy();
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return server;
    }

    // ----------------- Encrypted

    public static final void saveEncrypted(boolean encrypted)
    {
        // Stores the flag as "t" or "f" in record 1; isEncrypted reads it back through
        // flagToBoolean.
        RecordStore rs = null;
        try
        {
            String encryptedFlag = booleanToFlag(encrypted);

            rs = RecordStore.openRecordStore("Encrypted", true);

            //update or add record
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, encryptedFlag.getBytes(), 0,
                    encryptedFlag.length());
            }
            else
            {
                rs.addRecord(encryptedFlag.getBytes(), 0, encryptedFlag.length());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final boolean isEncrypted()
    {
        // Defaults to false; only a stored "t" in the first enumerated record gives true.
        boolean encrypted = false;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("Encrypted", true);

            RecordEnumeration e = rs.enumerateRecords(null, null, true);
            try
            {
                if (e.hasNextElement())
                {
                    int index = e.nextRecordId();
                    byte[] data = rs.getRecord(index);
                    String dat = new String(data);
                    encrypted = flagToBoolean(dat);
                }
                
            }
            finally
            {
                e.destroy();
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return encrypted;
    }
    
    public static String getContactsOrder()
    {
        // Returns the first enumerated record as text, or null when the store is missing or empty.
        // It is opened without create, so reading never makes the store.
        String order = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("ContactsOrder", false);

            RecordEnumeration e = rs.enumerateRecords(null, null, true);
            try
            {
                if (e.hasNextElement())
                {
                    int index = e.nextRecordId();
                    byte[] data = rs.getRecord(index);
                    order = new String(data);
                }
                
            }
            finally
            {
                e.destroy();
            }
        }
        catch (RecordStoreNotFoundException t)
        {
        }
        catch (Throwable t)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return order;
    }
    
    public static void saveContactsOrder(String order)
    {
        // Keeps one order string in record 1, overwritten on later saves; a null order throws
        // inside the try and is only printed.
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("ContactsOrder", true);

            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, order.getBytes(), 0, order.length());
            }
            else
            {
                rs.addRecord(order.getBytes(), 0, order.length());
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // ----------------- PhoneNumber
    public static final void savePhoneNumber(String number)
    {
        // Index 1 overwrites record 1 after the first save, so only one number is kept.
        saveStringArray("PhoneNumber",
            new String[]
            {
            number
        }, 1);
    }
    
    public static final String getPhoneNumber()
    {
        // Returns the first string of record 1, or null when nothing has been saved.
        String[] data = readStringArray("PhoneNumber", -1);
        if (data == null)
        {
            return null;
        }
        else
        {
            return data[0];
        }
    }
    /** Forgets the saved sign-in: the User records. */
    public static final void clearCredentials()
    {
        // Only the User store is removed; the per-model stores used on the two listed devices are
        // left in place.
        try
        {
            RecordStore.deleteRecordStore("User");
        }
        catch (Throwable t)
        {
        }
    }

    /** Forgets the cached session and contact records (sign out and forget me). */
    public static final void clearCache()
    {
        // Deletes Session and, through clearSession, ListId; deleteContacts also removes Groups;
        // then the saved state goes too. Each step ignores a missing store, so the call works on a
        // fresh install.
        clearSession();
        deleteContacts();
        deleteSavedState();
    }

    /** Does nothing: the settings are saved as they change. */
    public static final void save()
    {
    }

    /** Remembers the new version's URL as announced (build-update records), so it is not offered again. */
    public static final void storeUrl(String url)
    {
        // Null and empty URLs are skipped; addBuildUpdate ignores a URL already stored, so
        // repeated calls keep one record for it.
        if (url != null && url.length() > 0)
        {
            addBuildUpdate(url);
        }
    }
}
