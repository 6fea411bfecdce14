package com.obdelio.xml.save;

import com.obdelio.xml.name.PrefixEntry;

/**
 * Options of {@link SaveDocument#save SaveDocument.save}.
 *
 * <p>{@link #INSTANCE} holds the global defaults, which are also those of
 * a new {@link DocumentIndenter}.
 */
public final class SaveOptions
{
    /**
     * The global defaults.
     */
    public static final SaveOptions INSTANCE = new SaveOptions();

    /**
     * The encoding of the saved file.
     */
    public String encoding = "UTF-8";

    /**
     * Number of spaces per indentation level. -1 means: do not indent.
     */
    public int indent = 2;

    /**
     * Maximum number of characters per line of an indented file. 0 or less
     * means: do not wrap lines.
     */
    public int maxLineLength = 78;

    /**
     * Whether indenting adds an open line between the child elements of a
     * vertically laid out element.
     */
    public boolean addOpenLines = true;

    /**
     * Whether to write markup that is more likely to be understood by other
     * applications, web browsers in particular.
     */
    public boolean favorInteroperability = false;

    /**
     * Whether the characters for which the DTD of the document declares an
     * entity are saved as references to this entity.
     */
    public boolean saveCharsAsEntityRefs = true;

    /**
     * Whether the namespace prefixes of the document (its
     * NAMESPACE_PREFIX_MAP_PROPERTY) are used.
     */
    public boolean useOriginalPrefixes = true;

    /**
     * Whether the XML declaration is omitted. <code>null</code> means: only
     * when favoring interoperability and saving in UTF-8, which needs no
     * declaration.
     */
    public Boolean omitXMLDeclaration = null;

    /**
     * Namespace prefixes to use. These have precedence over the original
     * prefixes. May be <code>null</code>.
     */
    public PrefixEntry[] preferredPrefixes = null;

    /**
     * A new instance has the defaults written above, not the current values of INSTANCE. The
     * fields of INSTANCE are public and can be changed, and such a change affects every caller
     * that reads INSTANCE. It does not affect options made with this constructor. Every field may
     * be set directly after construction.
     */
    public SaveOptions()
    {
    }
}
