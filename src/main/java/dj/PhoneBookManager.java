/*
 * Stores a phone book and a call log for each conference as text files under the user's home
 * directory, one '+'-separated record per line. Reads go through getPhoneNumberInfo and
 * parsePhoneNumberInfo, which return a list of entries, or null if the file can't be read. Each
 * add or remove call reloads the whole file, edits the list in memory and rewrites it through
 * writePhoneInfo. That method writes a temporary file, keeps the previous file as ".old" and
 * renames the new one into place. The phone book is sorted on every write, while the call log
 * keeps its list order. No state lives between calls except the logger and the path constants.
 */
package dj;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhoneBookManager {

    private static final Logger logger = Logger.getLogger(PhoneBookManager.class.getName());

    /**
     * Shorthand that logs at INFO, the level used by every message in this class.
     */
    private static void log(String msg) {
        log(Level.INFO, msg);
    }

    private static void log(Level lvl, String msg) {
        logger.log(lvl, msg);
    }

    /**
     * Directory under the user's home that holds one subdirectory per conference id; for example
     * home /home/u and id "c1" give /home/u/.phoneInfo/c1/phoneBook.txt.
     */
    private static final String PHONE_INFO_DIR = ".phoneInfo";
    private static final String CALL_LOG = "callLog.txt";
    private static final String PHONE_BOOK = "phoneBook.txt";

    public static ArrayList<PhoneBookEntry> getPhoneBookInfo(String conferenceId) {
        String phoneBook = System.getProperty("user.home") + File.separator + PHONE_INFO_DIR + File.separator + conferenceId + File.separator + PHONE_BOOK;
        return getPhoneNumberInfo(phoneBook);
    }

    public static ArrayList<PhoneBookEntry> getCallLogInfo(String conferenceId) {
        String callLog = System.getProperty("user.home") + File.separator + PHONE_INFO_DIR + File.separator + conferenceId + File.separator + CALL_LOG;
        // The call log is in reverse chronological order
        return getPhoneNumberInfo(callLog);
    }

    /**
     * Returns null when opening or reading fails, including a missing file, so callers must treat
     * null as "no entries yet" rather than as an empty list.
     */
    private static ArrayList<PhoneBookEntry> getPhoneNumberInfo(String path) {
        try {
            log("Phonebook path: " + path);
            Reader reader = new FileReader(new File(path));
            return parsePhoneNumberInfo(reader);
        } catch (IOException ex) {
            log("Unable to read call log: " + ex.getMessage());
        } catch (ParseException ex) {
            log("Unable to parse call log: " + path + ": " + ex.getMessage());
        }
        return null;
    }

    /**
     * Skips blank lines and malformed lines instead of failing, so one bad line never loses the
     * rest of the file.
     */
    private static ArrayList<PhoneBookEntry> parsePhoneNumberInfo(Reader reader) throws IOException, ParseException {
        ArrayList<PhoneBookEntry> phoneInfo = new ArrayList<PhoneBookEntry>();
        BufferedReader br = new BufferedReader(reader);

        // Counted before the blank-line check, so logged line numbers match the file's real lines,
        // blank ones included.
        int lineNumber = 0;
        String line;
        String[] fields;  
        while ((line = br.readLine()) != null) {
            lineNumber++;
            // Only truly empty lines are skipped; a line of spaces splits into one field and is
            // reported as malformed.
            if (line.length() == 0) {
                continue;
            }
            // split takes a regex, so '+' goes in a character class to match it literally. The
            // limit -1 keeps trailing empty fields, so "Al+Here+Talk+false+" gives 5 fields.
            fields = line.split("[+]", -1);
            if (fields.length != 5) {
                log("Error at line " + lineNumber + ": Format must be <name> | <phone number>");
                continue;
            }
            // Fields map to name, location, topic, blackListed and phoneNumber; any text other
            // than exactly "true" gives false, and that field is not cleaned.
            PhoneBookEntry entry = new PhoneBookEntry(clean(fields[0]), clean(fields[1]), clean(fields[2]), fields[3].equals("true"), clean(fields[4]));
            phoneInfo.add(entry);
        }
        try {
            br.close();
        } catch (IOException ex) {
            log("Unable to close buffered reader:  " + ex.getMessage());
        }
        try {
            reader.close();
        } catch (IOException ex) {
            log("Unable to close reader:  " + ex.getMessage());
        }
        return phoneInfo;
    }

    /**
     * Replaces the first stored entry whose name equals entry.name, or appends a new one, then
     * rewrites the whole file; a missing or unreadable file starts a fresh list.
     */
    public static void addPhoneBookEntry(String conferenceId, PhoneBookEntry entry) {
        ArrayList<PhoneBookEntry> phoneBookEntries = getPhoneBookInfo(conferenceId);
        PhoneBookEntry removeEntry = null;
        if (phoneBookEntries != null) {
            for (PhoneBookEntry e : phoneBookEntries) {
                if (e.name.equals(entry.name)) {
                    removeEntry = e;
                    break;
                }
            }
            if (removeEntry != null) {
                phoneBookEntries.remove(removeEntry);
            }
        } else {
            phoneBookEntries = new ArrayList<PhoneBookEntry>();
        }
        phoneBookEntries.add(entry);
        writePhoneBookInfo(conferenceId, phoneBookEntries);
    }

    /**
     * Removes by name after cleaning it the same way stored names were cleaned when written; with
     * duplicate names the loop has no break, so the last match is removed.
     */
    public static void removePhoneBookEntry(String conferenceId, String name) {
        ArrayList<PhoneBookEntry> phoneBookEntries = getPhoneBookInfo(conferenceId);
        if (phoneBookEntries == null) {
            return;
        }
        PhoneBookEntry entryToRemove = null;
        // Example: " Al+B " becomes "Al_B", which is the form a stored name would have.
        name = clean(name);
        for (PhoneBookEntry entry : phoneBookEntries) {
            log("entry name '" + entry.name + "' name '" + name + "'");
            if (entry.name.equals(name)) {
                entryToRemove = entry;
            }
        }
        if (entryToRemove != null) {
            phoneBookEntries.remove(entryToRemove);
            writePhoneBookInfo(conferenceId, phoneBookEntries);
        } else {
            log("Didn't find phone book entry for " + name);
        }
    }

    /**
     * Replaces every '+' with '_' and trims whitespace, so a field can never add an extra
     * separator; " A+B " becomes "A_B".
     */
    private static String clean(String s) {
        s = s.replaceAll("[+]", "_");
        return s.trim();
    }

    private static void writePhoneBookInfo(String conferenceId, ArrayList<PhoneBookEntry> entries) {
        String phoneBook = System.getProperty("user.home") + File.separator + PHONE_INFO_DIR + File.separator + conferenceId + File.separator + PHONE_BOOK;
        // Sorts in PhoneBookEntry's natural order before every write, so the phone book file is
        // always stored sorted.
        Collections.sort(entries);
        writePhoneInfo(phoneBook, entries);
    }

    /**
     * Moves a caller who already appears in the log to the front, so each name appears at most
     * once.
     */
    public static void addCallLogEntry(String conferenceId, PhoneBookEntry entry) {
        ArrayList<PhoneBookEntry> callLogEntries = getCallLogInfo(conferenceId);
        PhoneBookEntry entryToRemove = null;
        if (callLogEntries != null) {
            for (PhoneBookEntry e : callLogEntries) {
                if (e.name.equals(entry.name)) {
                    entryToRemove = e;
                    break;
                }
            }
            if (entryToRemove != null) {
                callLogEntries.remove(entryToRemove);
            }
        } else {
            callLogEntries = new ArrayList<PhoneBookEntry>();
        }
        // Inserting at index 0 with no sort is what keeps the newest call first.
        callLogEntries.add(0, entry);
        writeCallLogInfo(conferenceId, callLogEntries);
    }

    /**
     * Works like removePhoneBookEntry but on the call log, and writes without sorting so the order
     * is preserved.
     */
    public static void removeCallLogEntry(String conferenceId, String name) {
        ArrayList<PhoneBookEntry> callLogEntries = getCallLogInfo(conferenceId);
        if (callLogEntries == null) {
            return;
        }
        PhoneBookEntry entryToRemove = null;
        name = clean(name);
        for (PhoneBookEntry entry : callLogEntries) {
            log("entry name '" + entry.name + "' name '" + name + "'");
            if (entry.name.equals(name)) {
                entryToRemove = entry;
            }
        }
        if (entryToRemove != null) {
            callLogEntries.remove(entryToRemove);
            writeCallLogInfo(conferenceId, callLogEntries);
        } else {
            log("Didn't find call log entry for " + name);
        }
    }

    private static void writeCallLogInfo(String conferenceId, ArrayList<PhoneBookEntry> entries) {
        String callLog = System.getProperty("user.home") + File.separator + PHONE_INFO_DIR + File.separator + conferenceId + File.separator + CALL_LOG;
        writePhoneInfo(callLog, entries);
    }

    private static void writePhoneInfo(String path, ArrayList<PhoneBookEntry> entries) {
        File newFile = new File(path);
        newFile.mkdirs();
        // The new content goes to a ".tmp" file first, so the live file is replaced only after
        // every line has been written.
        String tmp = path + ".tmp";
        File tmpFile = new File(tmp);
        tmpFile.delete();
        try {
            tmpFile.createNewFile();
        } catch (IOException ex) {
            log("Unable to create " + tmp + ": " + ex.getMessage());
            return;
        }
        FileWriter fileWriter;
        try {
            fileWriter = new FileWriter(tmpFile);
        } catch (IOException ex) {
            log("Unable to create file writer for " + tmp + ": " + ex.getMessage());
            return;
        }
        BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

        for (PhoneBookEntry entry : entries) {
            // Field order must match what parsePhoneNumberInfo reads back: name, location, topic,
            // blackListed, phoneNumber. A '+' in a field would split it, so it is cleaned first.
            String s = clean(entry.name) + "+" + clean(entry.location) + "+" + clean(entry.topic) + "+" + entry.blackListed + "+" + clean(entry.phoneNumber) + "\n";
            try {
                bufferedWriter.write(s, 0, s.length());
            } catch (IOException ex) {
                log("Unable to write to " + tmp + ": " + ex.getMessage());
                return;
            }
        }
        try {
            bufferedWriter.close();
        } catch (IOException ex) {
            log("Unable to close " + tmp + ": " + ex.getMessage());
            return;
        }
        // Rotation order: delete the old backup, move the current file to ".old", then move the
        // temp file into place; the previous version survives as ".old".
        String old = path + ".old";
        File oldFile = new File(old);
        oldFile.delete();
        newFile.renameTo(oldFile);
        tmpFile.renameTo(newFile);
        try {
            fileWriter.close();
        } catch (IOException ex) {
            log("Unable to close fileWriter: " + ex.getMessage());
        }
        try {
            bufferedWriter.close();
        } catch (IOException ex) {
            log("Unable to close bufferedWriter: " + ex.getMessage());
        }
    }
}
