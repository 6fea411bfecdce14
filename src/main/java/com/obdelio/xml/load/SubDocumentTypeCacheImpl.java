package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.validate.SubDocumentType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;

/**
 * Concrete LRU SubDocumentTypeCache.
*/
public final class SubDocumentTypeCacheImpl implements SubDocumentTypeCache
{
    private static final String LF = "\n";

    private static final String DIRECTORY = "directory.txt";
    private static final String UTF8 = "UTF-8";

    private static final String OPEN_BRACE = "{";
    private static final String CLOSE_BRACE = "}";

    private static final String SERIAL_EXTENSION = "ser";
    private static final String SERIAL_SUFFIX = "." + SERIAL_EXTENSION;

    /**
     * Maximum number of entries cached by this cache.
    */
    public final int capacity;

    /**
     * The directory where on-disk entries are saved. Maybe null iff this
     * cache is not on-disk.
    */
    public final File cacheDir;

    public final long buildDate;

    // If last == null => first == null => size == 0
    // If last != null => first != null
    // If last != null && last == first => size == 1
    private Entry first, last;
    private int size;

    /**
     * Constructs a LRU on-disk cache.
     * @param capacity maximum number of entries cached by this cache.
     * @param cacheDir The directory where on-disk entries are saved.
     * May be null (in which case the constructed cache is not on-disk).
    */
    public SubDocumentTypeCacheImpl(int capacity, File cacheDir)
        throws IOException
    {
        this(capacity, cacheDir, 1779701200894L);
    }

    protected SubDocumentTypeCacheImpl(int capacity, File cacheDir,
                                       long buildDate)
        throws IOException
    {
        if (capacity <= 0)
            capacity = 1;

        if (cacheDir != null) {
            cacheDir = cacheDir.getCanonicalFile();
            if (!cacheDir.isDirectory() ||
                !cacheDir.canRead() || !cacheDir.canWrite()) {
                throw new IOException(Msg.msg("unusableCacheDir", cacheDir));
            }
        }

        this.capacity = capacity;
        this.cacheDir = cacheDir;
        this.buildDate = buildDate;

        first = last = null;
        size = 0;

        loadEntries(null);
    }

    // Implementation of SubDocumentTypeCache.

    public synchronized SubDocumentType fetchSubDocumentType(URL[] schemaURLs,
                                                             Console console)
    {
        // Found?

        Entry entry = find(schemaURLs);
        if (entry == null)
            return null;

        detach(entry); // MRU

        // Fresh?

        if (entry.isObsolete()) {
            // entry.previous and entry.next are null.

            if (entry.serialFile != null)
                deleteFile(entry.serialFile, console);

            saveEntries(console);
            return null;
        }

        // Lazy deserialization?

        if (entry.subDocumentType == null) {
            assert (entry.serialFile != null);

            reportInfo(Msg.msg("deserializingEntry", entry), console);

            try {
                ObjectInputStream in = new ObjectInputStream
                    (new BufferedInputStream
                     (new FileInputStream(entry.serialFile), 64*1024));
                try {
                    entry.subDocumentType = (SubDocumentType) in.readObject();
                } finally {
                    in.close();
                }
            } catch (Throwable t) {
                String msg = Msg.msg
                    ("cannotDeserializeEntry",
                     entry, entry.serialFile, ThrowableUtil.reason(t));
                reportError(msg, console);
            }

            if (entry.subDocumentType == null) {
                // entry.previous and entry.next are null.
                deleteFile(entry.serialFile, console);
                saveEntries(console);
                return null;
            }
        }

        // Reattach at the end (MRU position).

        attach(entry); // MRU
        reportInfo(Msg.msg("entryFetched", entry), console);

        return entry.subDocumentType;
    }

    private Entry find(URL[] schemaURLs)
    {
        // From MRU => LRU.

        Entry entry = last;
        while (entry != null) {
            if (Arrays.equals(entry.schemaURLs, schemaURLs))
                return entry;
            entry = entry.previous;
        }

        return null;
    }

    private void detach(Entry entry)
    {
        assert (entry.previous != null || entry.next != null ||
                entry == last);

        Entry prev = entry.previous, next = entry.next;

        entry.previous = entry.next = null;

        if (prev == null)
            first = next;
        else
            prev.next = next;

        if (next == null)
            last = prev;
        else
            next.previous = prev;

        size--;
    }

    private void attach(Entry entry)
    {
        assert (entry.previous == null && entry.next == null &&
                entry != last); // may be empty

        if (last == null)
            first = last = entry;
        else {
            last.next = entry;
            entry.previous = last;
            last = entry;
        }

        size++;
    }

    public synchronized boolean
        cacheSubDocumentType(URL[] schemaURLs, SubDocumentType subDocumentType,
                             Console console)
    {
        if (schemaURLs == null || schemaURLs.length == 0)
            return false;

        Entry entry = find(schemaURLs);
        if (entry != null) {
            // An entry with schemaURLs already exists => uncache it.
            uncache(entry, console);
        }

        if (size >= capacity) {
            // Entries already occupy all the capacity of the cache
            // => uncache LRU.
            uncache(first, console);
        }

        if (subDocumentType instanceof Serializable && cacheDir != null) {
            // Disk-based cache.

            // Find a non-existing file name to which subDocumentType could
            // be serialized.

            File serialFile = null;
            String base =
                URIComponent.setExtension(URLUtil.getBaseName(schemaURLs[0]),
                                          null);

            for (int i = 0; i < 100; ++i) {
                StringBuilder buf = new StringBuilder(base);
                if (i > 0) {
                    buf.append('-');
                    buf.append(Integer.toString(1+i));
                }
                buf.append(SERIAL_SUFFIX);

                File f = new File(cacheDir, buf.toString());
                if (!f.exists()) {
                    serialFile = f;
                    break;
                }
            }

            entry = new Entry(schemaURLs, subDocumentType, serialFile);

            if (serialFile == null) {
                String msg = Msg.msg("noMoreSerialFiles", entry, cacheDir);
                reportError(msg, console);
                return false;
            }

            reportInfo(Msg.msg("serializingEntry", entry), console);

            try {
                ObjectOutputStream out = new ObjectOutputStream
                    (new BufferedOutputStream
                     (new FileOutputStream(serialFile), 64*1024));
                try {
                    out.writeObject(subDocumentType);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Throwable t) {
                String msg = Msg.msg
                    ("cannotSerializeEntry",
                     entry, serialFile, ThrowableUtil.reason(t));
                reportError(msg, console);
                return false;
            }
        } else // Memory-based cache.
            entry = new Entry(schemaURLs, subDocumentType, null);

        attach(entry); // MRU
        saveEntries(console);
        reportInfo(Msg.msg("entryCached", entry), console);

        return true;
    }

    private void uncache(Entry entry, Console console)
    {
        detach(entry);

        if (entry.serialFile != null)
            deleteFile(entry.serialFile, console);

        saveEntries(console);
    }

    public synchronized void uncacheSubDocumentTypes(Console console)
    {
        first = last = null;
        size = 0;

        if (cacheDir != null) {
            // On-disk cache => empty serialFiles and directory.txt.
            emptyDir(cacheDir, console);
        }

        reportInfo(Msg.msg("cacheCleared"), console);
    }

    // Utilities

    private boolean emptyDir(File dir, Console console)
    {
        // Delete every file in dir, but NOT dir itself.
        boolean ok = FileUtil.doEmptyDir(dir);
        if (!ok)
            reportError(Msg.msg("cannotEmptyDir", dir), console);

        return ok;
    }

    private boolean deleteFile(File file, Console console)
    {
        boolean ok = file.delete();
        if (!ok)
            reportError(Msg.msg("cannotDeleteFile", file), console);

        return ok;
    }

    private void reportError(String msg, Console console)
    {
        if (console != null)
            console.showMessage(msg, Console.MessageType.ERROR);
    }

    private void reportInfo(String msg, Console console)
    {
        if (console != null) {
            console.showMessage(msg, Console.MessageType.INFO);
        }
    }

    // on-disk cache => directory.txt
    private void loadEntries(Console console)
    {
        if (cacheDir == null)
            return;

        File file = new File(cacheDir, DIRECTORY);
        if (!file.isFile()) {
            emptyDir(cacheDir, console);
            return;
        }

        long when = -1L;
        boolean error = false;

        try {
            when = doLoadEntries(file);
        } catch (IOException e) {
            reportError(Msg.msg("cannotLoadEntries",
                                file, ThrowableUtil.reason(e)),
                        console);
            error = true;
        }

        if (error || when != buildDate) {
            // Cache was created by another build
            // (or this method could not load existing entries correctly).

            // Discard existing cache.
            emptyDir(cacheDir, console);
            first = last = null;
            size = 0;
        }
    }

    private long doLoadEntries(File file) throws IOException
    {
        String[] lines =
            StringUtil.split(FileUtil.loadString(file, UTF8), '\n');

        long when = -1L;
        boolean error = false;

        int beg = -1;
        for (int i = 0; i < lines.length; ++i) {
            lines[i] = lines[i].trim();

            String line = lines[i];
            if (line.length() == 0) {
                continue;
            }

            if (line.startsWith("#")) {
                if (i == 0) {
                    try {
                        when = Long.parseLong(line.substring(1));
                    } catch (NumberFormatException e) {
                    }
                }
            } else if (OPEN_BRACE.equals(line)) {
                if (beg >= 0) {
                    error = true;
                    break;
                }

                beg = i + 1;
            } else if (CLOSE_BRACE.equals(line)) {
                int end = i - 1;
                if (beg < 0 || end - beg <= 0) {
                    error = true;
                    break;
                }

                Entry entry = Entry.parse(lines, beg, end, cacheDir);
                if (entry != null) {
                    beg = -1;
                    attach(entry);
                } else {
                    error = true;
                    break;
                }
            }
        }

        if (!error && beg >= 0)
            error = true;

        if (error)
            throw new IOException(Msg.msg("cannotParseEntries", file));

        return when;
    }

    // on-disk cache => save directory.txt
    private void saveEntries(Console console)
    {
        if (cacheDir == null)
            return;

        File file = new File(cacheDir, DIRECTORY);
        try {
            doSaveEntries(file);
        } catch (IOException e) {
            reportError(Msg.msg("cannotSaveEntries",
                                file, ThrowableUtil.reason(e)),
                        console);
        }
    }

    private void doSaveEntries(File file) throws IOException
    {
        StringBuilder buf = new StringBuilder();

        buf.append('#');
        buf.append(Long.toString(buildDate));
        buf.append('\n');

        buf.append("# Created by com.obdelio.xml.load.SubDocumentTypeCacheImpl.\n");
        buf.append("# PLEASE DO NOT EDIT!\n");

        Entry entry = first; // LRU => MRU
        while (entry != null) {
            if (entry.serialFile != null) {
                buf.append(OPEN_BRACE);
                buf.append('\n');

                entry.format(buf);

                buf.append(CLOSE_BRACE);
                buf.append('\n');
            }

            entry = entry.next;
        }

        FileUtil.saveString(buf.toString(), file, UTF8);
    }

    /**
     * Representation of a SubDocumentTypeCacheImpl entry.
    */
    private static final class Entry
    {
        public Entry previous;
        public Entry next;

        public final URL[] schemaURLs;
        public SubDocumentType subDocumentType; // non-null iff loaded
        public final File serialFile; // null iff memory cache

        // Variables needed to compute isObsolete().
        private final File[] sourceFiles;
        private final long[] sourceDates;

        // only used by toString
        private String s;

        public Entry(URL[] schemaURLs, SubDocumentType subDocumentType,
                     File serialFile)
        {
            this.schemaURLs = schemaURLs;
            this.subDocumentType = subDocumentType;
            this.serialFile = serialFile;

            int n = schemaURLs.length;

            sourceFiles = new File[n];
            sourceDates = new long[n];
            for (int i = 0; i < n; ++i) {
                sourceFiles[i] = URLUtil.urlToFile(schemaURLs[i]);
                if (sourceFiles[i] != null)
                    sourceDates[i] = sourceFiles[i].lastModified();
            }
        }

        private Entry(URL[] schemaURLs, File serialFile,
                      File[] sourceFiles, long[] sourceDates)
        {
            this.schemaURLs = schemaURLs;
            this.subDocumentType = null;
            this.serialFile = serialFile;
            this.sourceFiles = sourceFiles;
            this.sourceDates = sourceDates;
        }

        // Returns true if any of the local schema files has changed since
        // this entry was created.
        public boolean isObsolete()
        {
            for (int i = 0, n = sourceFiles.length; i < n; ++i) {
                if (sourceFiles[i] == null || sourceDates[i] <= 0L)
                    continue;

                if (!sourceFiles[i].isFile() ||
                    sourceFiles[i].lastModified() != sourceDates[i])
                    return true;
            }

            return false;
        }

        public String toString()
        {
            if (s == null) {
                StringBuilder buf = new StringBuilder();

                for (int i = 0; i < schemaURLs.length; ++i) {
                    if (i > 0)
                        buf.append(' ');

                    buf.append(schemaURLs[i]);
                }

                s = buf.toString();
            }

            return s;
        }

        public static Entry
            parse(String[] lines, int beg, int end, File cacheDir)
        {
            String name = lines[beg++];
            File serialFile = new File(cacheDir, name);

            if (!serialFile.isFile())
                return null;

            int n = (end - beg + 1)/2;
            if (n <= 0)
                return null;

            URL[] schemaURLs = new URL[n];
            File[] sourceFiles = new File[n];
            long[] sourceDates = new long[n];

            n = 0;
            while (beg <= end) {
                try {
                    schemaURLs[n] = URLUtil.newURL(lines[beg]);
                    sourceFiles[n] = URLUtil.urlToFile(schemaURLs[n]);
                    sourceDates[n] = Long.parseLong(lines[beg + 1]);
                    ++n;
                    beg += 2;
                } catch (Exception e) {
                    return null;
                }
            }

            return new Entry(schemaURLs, serialFile, sourceFiles, sourceDates);
        }

        public void format(StringBuilder buf)
        {
            buf.append(serialFile.getName());
            buf.append(LF);

            for (int i = 0; i < schemaURLs.length; ++i) {
                buf.append(schemaURLs[i].toExternalForm());
                buf.append(LF);
                buf.append(Long.toString(sourceDates[i]));
                buf.append(LF);
            }
        }
    }
}
