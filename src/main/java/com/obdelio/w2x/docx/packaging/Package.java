package com.obdelio.w2x.docx.packaging;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * <p>
 * A Package models a zipped package (usually a Microsoft Office Open XML
 * document).
 * </p>
 *
 * <p>
 * A Package object should be {@link #close closed} as soon as it is no
 * longer needed.
 * </p>
 */
public final class Package
{
    /**
     * The <code>.docx</code> file managed by this package object.
     */
    public final File docxFile;

    /**
     * The URI of the <code>.docx</code> file managed by this package object.
     */
    public final URI docxURI;

    /**
     * Package-private because Part and PartInputStream read part data through it, so it must stay
     * open until close.
     */
    final ZipFile zip;

    private final ContentTypeMap contentTypeMap;

    /**
     * Keyed by absolute part name, e.g. "/word/document.xml". Names ending in ".rels" are never
     * stored here.
     */
    private final HashMap<String, Part> parts;
    /**
     * Relationships of the package itself, read from "_rels/.rels". Null when that entry is
     * absent.
     */
    private final HashMap<String, Related> idToRelated;

    // Lazily built from idToRelated.
    private HashMap<String, Related[]> typeToRelated;

    /**
     * Creates a Package object to manipulate a zipped package.
     *
     * @param docxFile The <code>.docx</code> file to use to create a
     *        Package object.
     */
    public Package(File docxFile)
        throws IOException, PackageException
    {
        this.docxFile = docxFile;
        this.docxURI = FileUtil.fileToURI(docxFile);
        this.zip = new ZipFile(docxFile);

        boolean loaded = false;
        try {
        // Build a temporary (name -> Entry) map from the ZipFile's content.
        HashMap<String, Entry> entries = new HashMap<String, Entry>();

        Enumeration<? extends ZipEntry> itEntries = zip.entries();

        while (itEntries.hasMoreElements()) {
            ZipEntry zipEntry = itEntries.nextElement();

            // Directory entries are skipped.
            if (!zipEntry.isDirectory()) {
                Piece piece = new Piece(zipEntry);
                String name = getZipEntryName(zipEntry);

                if (piece.number >= 0) {
                    // "abc/[3].piece" to "abc".

                    final int start = name.lastIndexOf("/[");
                    // Holds because getPieceNumber returns 0 or more only when "/[" occurs after
                    // position 0.
                    assert (start > 0);

                    name = name.substring(0, start);
                }

                // Pieces are appended in zip order here; getZipEntries sorts them later.
                Entry entry = entries.get(name);

                if (entry == null) {
                    entry = new Entry(name, piece);
                    entries.put(name, entry);

                } else {
                    entry.addPiece(piece);
                }
            }
        }

        // Build various maps.

        this.contentTypeMap = new ContentTypeMap();
        // Content types must be loaded before loadParts, which reads a content type for each Part
        // as it builds it. Removing the entry keeps it from becoming a part itself.
        Entry entry = entries.remove("[Content_Types].xml");

        if (entry != null) {
            loadContentTypes(entry);
        }

        // Package relationships have the owner "/". Removing the entry leaves loadParts with only
        // part entries and part .rels files.
        entry = entries.remove("_rels/.rels");

        if (entry != null) {
            this.idToRelated = new HashMap<String, Related>();
            loadRelated(entry, "/", idToRelated);
        } else {
            this.idToRelated = null;
        }

        this.parts = new HashMap<String, Part>();
        loadParts(entries);
        loaded = true;
        } finally {
            if (!loaded) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // -----------------------------------------------------------------------

    // In addition to an entry name, an Entry object records all the pieces
    // of the entry. A part may be stored as several zip entries named
    // "abc/[N].piece" (the last one being "abc/[N].last.piece"). These
    // pieces must be concatenated in order to produce the part.

    private final class Entry
    {
        public final String prefix;
        public Piece[] pieces;

        public Entry(String prefix, Piece piece)
        {
            this.prefix = prefix;
            this.pieces = new Piece[] {piece};
        }

        public void addPiece(Piece piece)
        {
            pieces= ArrayUtil.append(pieces, piece);
        }

        /**
         * Returns the pieces' entries in number order. A single entry, pieced or not, is returned
         * as is. Several entries must be numbered 0 to n-1, or PackageException is thrown.
         */
        public ZipEntry[] getZipEntries()
            throws PackageException
        {
            if (!sortPieces()) {
                throw new PackageException(Msg.msg("inconsistentMultiPieceEntry",
                                               prefix, docxFile));
            }

            final int count = pieces.length;
            ZipEntry[] zipEntries = new ZipEntry[count];

            for (int i = 0; i < count; i++) {
                zipEntries[i] = pieces[i].zipEntry;
            }

            return zipEntries;
        }

        /**
         * Pieces 0,1,2 pass. Pieces 1,2 fail (no 0), 0,2 fail (gap) and 0,0 fail (duplicate). A
         * plain "abc" entry next to "abc/[0].piece" sorts first with number -1 and also fails.
         */
        private boolean sortPieces()
        {
            if (pieces.length > 1) {
                // Pieces must be numbered 0, 1, 2, ... without gaps.

                Arrays.sort(pieces);
                // Starts at -1 so the first sorted piece must be 0.
                int expected = -1;

                for (Piece piece : pieces) {
                    if (piece.number != expected + 1) {
                        return false;
                    }

                    expected = piece.number;
                }
            }

            return true;
        }
    }

    private void loadContentTypes(Entry entry)
        throws IOException, PackageException
    {
        Document doc = loadDocument(entry);
        contentTypeMap.loadFrom(doc);
    }

    /**
     * The stream is closed even when parsing fails. The document is loaded under the part's "zip:"
     * system id.
     */
    private Document loadDocument(Entry entry)
        throws IOException, PackageException
    {
        Document doc = null;
        InputStream instream = createInputStream(entry);

        // Zip names carry no leading slash and this adds one: "word/_rels/document.xml.rels"
        // becomes "/word/_rels/document.xml.rels".
        String partName = PartNameUtil.zipToPartName(entry.prefix);
        String partURI = PartNameUtil.partNameToSystemId(docxURI, partName);

        try {
            doc = Util.loadDocument(instream, partURI);

        } finally {
            instream.close();
        }

        return doc;
    }

    private InputStream createInputStream(Entry entry)
        throws IOException, PackageException
    {
        return new PartInputStream(zip, entry.getZipEntries());
    }

    /**
     * ownerName is "/" for the package relationships and the part name for those of a part.
     */
    private void loadRelated(Entry entry, String ownerName,
                             Map<String, Related> idToRelated)
        throws IOException, PackageException
    {
        Document doc = loadDocument(entry);
        Related.loadFrom(doc, ownerName, docxURI, idToRelated);
    }

    /**
     * Iterates a HashMap, so parts load in no set order. Entries ending in ".rels" are not parts.
     * Each is read only when its owner part is found, so a .rels file with no owner part is
     * ignored.
     */
    private void loadParts(Map<String, Entry> entries)
        throws IOException, PackageException
    {
        for (Entry entry : entries.values()) {
            // "entry.prefix" contains the name of a part or the name of a
            // .rels file.

            String prefix = entry.prefix;

            if (!prefix.endsWith(".rels")) {
                String partName = PartNameUtil.zipToPartName(prefix);

                String contentType = contentTypeMap.getContentType(partName);
                Part part = new Part(this, partName, contentType,
                                     entry.getZipEntries());

                // Two zip names can yield one part name: "word/a.xml" and "/word/a.xml" both
                // become "/word/a.xml".
                if (parts.put(partName, part) != null) {
                    throw new PackageException(Msg.msg("duplicatePart", docxFile,
                                                   partName));
                }

                // Looked up with the zip prefix rather than the part name, so the key has no
                // leading slash, like the map keys: "word/document.xml" gives
                // "word/_rels/document.xml.rels". Reassigning entry does not affect the loop.
                entry = entries.get(toRelsName(prefix));

                if (entry != null) {
                    part.idToRelated= new HashMap<String, Related>();
                    loadRelated(entry, partName, part.idToRelated);
                }
            }
        }
    }

    // "dir/base" to "dir/_rels/base.rels".
    private static String toRelsName(String partName)
    {
        String dir, base;

        // A name with no slash is at the root: "a.xml" becomes "_rels/a.xml.rels".
        final int lastSlash = partName.lastIndexOf('/');

        if (lastSlash < 0) {
            dir = "";
            base = partName;

        } else {
            dir = partName.substring(0, lastSlash+1);
            base = partName.substring(lastSlash+1);
        }

        StringBuilder buf = new StringBuilder();
        buf.append(dir);
        buf.append("_rels/");
        buf.append(base);
        buf.append(".rels");

        return buf.toString();
    }

    // -----------------------------------------------------------------------

    /**
     * Retrieves the part with the given name.
     *
     * @param partName The name of the part to retrieve. Should begin with a
     *        '/' (slash) character. Example: "/word/document.xml".
     * @return The corresponding Part (may be <code>null</code> if the
     *         package contains no part with the given name).
     */
    public Part getPart(String partName)
    {
        return parts.get(partName);
    }

    /**
     * Retrieves as array all parts in this package. The returned array has
     * 0-length if the package has no part.
     *
     * @return An array of all the parts in this package, in ascending order
     *         by part name.
     */
    public Part[] getAllParts()
    {
        // Builds a new array on each call, sorted by name through Part.compareTo.
        Part[] kids = new Part[parts.size()];
        parts.values().toArray(kids);

        if (kids.length > 1) {
            Arrays.sort(kids);
        }

        return kids;
    }

    /**
     * Retrieves the relationship with the given id (for this package).
     *
     * @param relId The id of the relationship to retrieve.
     * @return The corresponding Related (may be <code>null</code> if the
     *         package does not define such a relationship).
     */
    public Related getRelated(String relId)
    {
        return (idToRelated == null) ? null : idToRelated.get(relId);
    }

    /**
     * Retrieves as array all the relationships defined for this package. The
     * returned array has 0-length if the package defines no relationship.
     *
     * @return An array of all the relationships defined for this package,
     *         sorted.
     */
    public Related[] getAllRelated()
    {
        Related[] kids;

        if (idToRelated == null) {
            // Shared zero-length array.
            kids = Related.EMPTY_LIST;

        } else {
            kids = new Related[idToRelated.size()];
            idToRelated.values().toArray(kids);

            if (kids.length > 1) {
                Arrays.sort(kids);
            }
        }

        return kids;
    }

    /**
     * Retrieves a part related to this package by the relationship with the
     * given id (for this package).
     *
     * @param relatedId the id of the relationship between this package and
     *        the part.
     * @return The corresponding Part (may be <code>null</code> if the
     *         relationship is external or does not exist).
     */
    public Part getRelatedPart(String relatedId)
    {
        Related related = getRelated(relatedId);

        // Also null when the target names no part of this package.
        Part related2 = null;

        if (related != null && !related.external) {
            related2 = getPart(related.target);
        }

        return related2;
    }

    /**
     * Retrieves as array all the relationships that are defined for this
     * package and satisfy a given relation, a predicate specifying the type
     * of a relationship. The returned array has 0-length if the package has
     * no such relationship.
     *
     * @param relation The type of the searched relationships.
     * @return An array of the searched relationships for the given relation,
     *         sorted.
     */
    public Related[] getRelatedByRelation(String relation)
    {
        Related[] kids = null;

        if (idToRelated != null) {
            // Grouping by type is done on the first call, then reused.
            if (typeToRelated == null) {
                typeToRelated = new HashMap<String, Related[]>();

                for (Related related : idToRelated.values()) {
                    Related[] entry = typeToRelated.get(related.type);

                    if (entry == null) {
                        entry = new Related[] {related};

                    } else {
                        entry = ArrayUtil.append(entry, related);
                    }

                    typeToRelated.put(related.type, entry);
                }
            }

            kids = typeToRelated.get(relation);
        }

        if (kids == null) {
            kids = Related.EMPTY_LIST;

        } else if (kids.length > 1) {
            // Sorts the cached array in place; every caller gets that same array.
            Arrays.sort(kids);
        }

        return kids;
    }

    /**
     * Retrieves as array all parts related to this package by a relationship
     * (for this package) that satisfies a given relation, a predicate
     * specifying the type of a relationship. The returned array has
     * 0-length if the package is not related to any part for the given
     * relation.
     *
     * @param relation The type of the searched relationships.
     * @return An array of all parts related to this package for the given
     *         relation. External relationships are skipped.
     */
    public Part[] getRelatedPartByRelation(String relation)
    {
        Part[] parts;

        // Empty if the package is not related to any part for the
        // given relation.
        Related[] kids = getRelatedByRelation(relation);

        if (kids.length == 0) {
            parts = Part.EMPTY_LIST;

        } else {
            parts = new Part[kids.length];

            int j = 0;

            for (Related kid : kids) {
                if (!kid.external) {
                    Part part = getPart(kid.target);
                    // A target that names no part leaves a null element in the result.
                    parts[j++] = part;
                }
            }

            // Shorter only when external relationships were skipped: 3 relationships with 1
            // external give 2 elements.
            if (j != parts.length) {
                parts = ArrayUtil.trimToSize(parts, j);
            }
        }

        return parts;
    }

    // -----------------------------------------------------------------------

    /**
     * Closes this package, i.e. releases any resource (like the
     * <code>.docx</code> file) associated with this package.
     */
    public void close()
        throws IOException
    {
        // After this, getInputStream and getDocument fail on every Part of this package, since
        // both read from zip.
        zip.close();
    }

    // -----------------------------------------------------------------------

    private static final class Piece
        implements Comparable<Piece>
    {
        // -1 unless this entry is a "piece" entry, i.e. it looks like
        // "abc/[N].piece" or "abc/[N].last.piece" where N>=0 identifies
        // the piece.

        public final int number;
        public final ZipEntry zipEntry;

        public Piece(ZipEntry zipEntry)
        {
            this.number = getPieceNumber(zipEntry);
            this.zipEntry = zipEntry;
        }

        /**
         * Orders pieces by number for sortPieces.
         */
        public int compareTo(Piece o)
        {
            return this.number - o.number;
        }
    }

    private static String getZipEntryName(ZipEntry zipEntry)
    {
        String name = zipEntry.getName();
        return name;
    }

    /**
     * "abc/[3].piece" and "abc/[3].last.piece" give 3. "abc/[x].piece" and the top-level
     * "[3].piece" give -1, because start must be past position 0. 12 and 7 are the lengths of
     * "].last.piece" and "].piece".
     */
    private static int getPieceNumber(ZipEntry zipEntry)
    {
        int number = -1;
        final String name = getZipEntryName(zipEntry);

        int start = name.lastIndexOf("/[");

        if (start > 0) {
            int end = -1;

            if (name.endsWith("].last.piece")) {
                end = name.length() - 12;

            } else if (name.endsWith("].piece")) {
                end = name.length() - 7;
            }

            // Skips "/[" so start points at the first character of N.
            start += 2;

            // Rules out an empty number: in "abc/[].piece", end equals start.
            if (end > start) {
                try {
                    number = Integer.parseInt(name.substring(start, end));

                } catch (NumberFormatException ignored) {
                }
            }
        }

        return number;
    }
}
