package com.obdelio.w2x.docx.packaging;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;

/**
 * <p>
 * A Part models a part (zipped file) of a zipped package (usually a
 * Microsoft Office Open XML document). See the {@link Package} class.
 * </p>
 */
public final class Part
    implements Comparable<Part>
{
    /**
     * Owning package. getInputStream reads from its zip, so the package must still be open.
     */
    public final Package container;

    /**
     * The name of this part. Should begin with a '/'
     * (slash) character. Example: "/word/document.xml".
     */
    public final String name;

    /**
     * Null when neither an Override nor a Default in [Content_Types].xml matches.
     */
    public final String contentType;

    /**
     * One entry per piece, already in piece order. An unsplit part has a single element.
     */
    private final ZipEntry[] zipEntries;  // immutable

    // Non-null if this part has its own relationships.
    HashMap<String, Related> idToRelated;

    // Lazily built from idToRelated.
    private HashMap<String, Related[]> typeToRelated;

    /**
     * Shared zero-length array returned for empty results.
     */
    public static final Part[] EMPTY_LIST = new Part[0];

    public Part(Package container, String name, String contentType,
                ZipEntry[] zipEntries)
    {
        this.container = container;

        this.name = name;
        this.contentType = contentType;

        this.zipEntries = zipEntries;
    }

    /**
     * Case-sensitive String comparison of names, used to sort getAllParts.
     */
    public int compareTo(Part o)
    {
        return this.name.compareTo(o.name);
    }

    /**
     * Opens a new stream over all pieces on each call; the caller must close it.
     */
    public InputStream getInputStream()
        throws IOException
    {
        return new PartInputStream(container.zip, zipEntries);
    }

    /**
     * The stream is closed even when parsing fails. The system id looks like
     * "zip:file:/home/user/foo.docx!/word/document.xml".
     */
    public Document getDocument()
        throws IOException
    {
        Document doc = null;
        InputStream instream = getInputStream();

        String partURI = PartNameUtil.partNameToSystemId(container.docxURI,
                                                         name);
        try {
            doc = Util.loadDocument(instream, partURI);

        } finally {
            instream.close();
        }

        return doc;
    }

    /**
     * Reads the same system id property that ParseException uses for its location prefix.
     */
    public static String getDocumentURI(Document doc)
    {
        return (String) doc.getProperty(Util.SYSTEM_ID_PROPERTY);
    }

    /**
     * Retrieves the relationship with the given id (for this part).
     *
     * @param relId The id of the relationship to retrieve.
     * @return The corresponding Related (may be <code>null</code> if this
     *         part does not define such a relationship).
     */
    public Related getRelated(String relId)
    {
        return (idToRelated == null) ? null : idToRelated.get(relId);
    }

    /**
     * Retrieves as array all the relationships defined for this part. The
     * returned array has 0-length if this part defines no relationship.
     *
     * @return An array of all the relationships defined for this part,
     *         sorted.
     */
    public Related[] getAllRelated()
    {
        Related[] kids;

        if (idToRelated == null) {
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
     * Retrieves a part related to this part by the relationship with the
     * given id (for this part).
     *
     * @param relatedId the id of the relationship between this part and the
     *        other part.
     * @return The corresponding Part (may be <code>null</code> if the
     *         relationship is external or does not exist).
     */
    public Part getRelatedPart(String relatedId)
    {
        Related related = getRelated(relatedId);

        Part related2 = null;

        if (related != null && !related.external) {
            // The target is looked up among the container's parts; the result is null when no part
            // has that name.
            related2 = container.getPart(related.target);
        }

        return related2;
    }

    /**
     * Retrieves as array all the relationships that are defined for this
     * part and satisfy a given relation, a predicate specifying the type of
     * a relationship. The returned array has 0-length if this part has no
     * such relationship.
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
     * Retrieves as array all other parts related to this part by a
     * relationship (for this part) that satisfy a given relation, a
     * predicate specifying the type of a relationship. The returned array
     * has 0-length if this part has no such relationship.
     *
     * @param relation The type of the searched relationships.
     * @return An array of all parts for the given relation, related to this
     *         part. External relationships are skipped.
     */
    public Part[] getRelatedPartByRelation(String relation)
    {
        Part[] parts;

        // Empty if this part is not related to any part for the
        // given relation.
        Related[] kids = getRelatedByRelation(relation);

        if (kids.length == 0) {
            parts = EMPTY_LIST;

        } else {
            parts = new Part[kids.length];

            int j = 0;

            for (Related kid : kids) {
                if (!kid.external) {
                    Part part = container.getPart(kid.target);
                    // A target that names no part leaves a null element in the result.
                    parts[j++] = part;
                }
            }

            // Shorter only when external relationships were skipped.
            if (j != parts.length) {
                parts = ArrayUtil.trimToSize(parts, j);
            }
        }

        return parts;
    }
}
