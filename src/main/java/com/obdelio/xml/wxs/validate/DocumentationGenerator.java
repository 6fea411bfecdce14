/*
 * Builds HTML documentation for the element declarations of a W3C XML Schema, one page per
 * distinct element plus an index page and a namespaces page. initSubDocumentType must run first:
 * it walks the global declarations and, recursively, the element fields of complex types, filling
 * the entries, page-name and child-to-parent maps that every page generator later reads. Entries
 * are keyed by name and type identity, so the same declaration reached twice is documented once.
 * Each element page renders the content model, the attributes, and links to its parents and
 * children. A single mutable probe Entry and a single wildcards map are shared across calls and
 * overwritten by each use.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.util.FileUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.DocumentationGeneratorBase;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.Pattern;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The DocumentationGenerator for W3C XML Schema.
 * See {@link DocumentationGeneratorBase DocumentationGeneratorBase}.
 */
public final class DocumentationGenerator extends DocumentationGeneratorBase
{
    /**
     * Set by initSubDocumentType; the later lookups fall back to its global element and attribute
     * declarations.
     */
    private Schema schema;
    /**
     * Maps each Entry to itself, so that a probe carrying only a declaration can retrieve the
     * stored Entry together with its occurrence number.
     */
    private HashMap<Entry, Entry> entries;
    /**
     * Filled in add with each new entry's page name, which lets getElementDeclaration and
     * getElementType answer for a page name.
     */
    private HashMap<String, ElementDeclaration> pageNameToElementDecl;
    /**
     * Keys are fresh Entry objects equal by name and type to the child, and values are the parents
     * with no duplicates; after initSubDocumentType each array with more than one parent is in
     * compareTo order.
     */
    private HashMap<Entry, Entry[]> childToParentEntries;

    /**
     * Wraps an element declaration and compares by its name and type references rather than by the
     * declaration object, so two declarations that share both are treated as one element.
     */
    private static final class Entry implements Comparable<Entry> {
        private ElementDeclaration decl;
        /**
         * Starts at 0 and is set in initSubDocumentType to 1, 2, … among entries with the same
         * Name, in sortEntries order.
         */
        private int occurrenceOfName; // count elements with the same name

        public Entry(ElementDeclaration decl) {
            this.decl = decl;
        }

        private Entry() {
        }

        public ElementDeclaration getElementDeclaration() {
            return decl;
        }

        public Name getName() {
            return decl.name;
        }

        public Type getType() {
            return decl.type;
        }

        public int getOccurrenceOfName() {
            return occurrenceOfName;
        }

        // -----------------------------------------------------------------
        // Identity: same name and same type.
        // -----------------------------------------------------------------

        @Override
        public int hashCode() {
            // Combines identity hashes because equals compares name and type with ==; it must stay
            // consistent with equals for the HashMap lookups.
            return System.identityHashCode(decl.name) ^
                System.identityHashCode(decl.type);
        }

        @Override
        public boolean equals(Object object) {
            if (object != null && object instanceof Entry) {
                Entry other = (Entry) object;
                // Reads decl from both sides, so a probe must have its decl set before any lookup.
                return (decl.name == other.decl.name &&
                    decl.type == other.decl.type);
            } else {
                return false;
            }
        }

        // -----------------------------------------------------------------
        // Miscellaneous.
        // -----------------------------------------------------------------

        public String toPageName() {
            // The page name depends on the declaration object itself and not only on name and
            // type. For example, a local part "item" and an identity hash of 1295 give
            // "item__zz.html", since 1295 is "zz" in base 36.
            StringBuilder builder = new StringBuilder();
            builder.append(decl.name.localPart);
            builder.append("__"); // to prevent conflict with "index.html"
            builder.append(Integer.toString(System.identityHashCode(decl), 36));
            builder.append(".html");
            return builder.toString();
        }

        // -----------------------------------------------------------------
        // Comparable interface.
        // -----------------------------------------------------------------

        @Override
        public int compareTo(Entry other) {
            // Names are compared by reference first. Entries with the same Name are ordered by
            // their occurrence numbers, so the result is meaningful only after initSubDocumentType
            // has assigned them.
            Name name = getName();
            Name otherName = other.getName();

            if (name == otherName) {
                return occurrenceOfName - other.occurrenceOfName;
            } else {
                return name.compareTo(otherName);
            }
        }
    }

    public DocumentationGenerator()
    {}

    @Override
    public void initSubDocumentType(SubDocumentType subDocType)
    {
        // Resets all maps, so calling this again discards everything collected for a previous
        // schema.
        this.schema = (Schema) subDocType;
        entries = new HashMap<Entry, Entry>();
        pageNameToElementDecl = new HashMap<String, ElementDeclaration>();

        childToParentEntries = new HashMap<Entry, Entry[]>();

        // Each global declaration not yet reached through another element is added, and add then
        // recurses into its element fields.
        Iterator<ElementDeclaration> iter = schema.getElementDeclarations();
        while (iter.hasNext()) {
            ElementDeclaration decl = iter.next();
            if (!containsEntry(decl)) {
                add(decl);
            }
        }

        // The numbering follows sortEntries order, which already depends on the complete parent
        // map, so this pass must come after all adds. For example, sorted names a, a, b receive 1,
        // 2, 1, and entryName then shows them as "a", "a#2", "b".
        Entry[] sortedEntries = sortEntries();
        Name name = null;
        int occurrenceOfName = 1;

        for (int i = 0; i < sortedEntries.length; ++i) {
            Entry entry = sortedEntries[i];

            Name entryName = entry.getName();
            if (entryName != name) {
                occurrenceOfName = 1;
                entry.occurrenceOfName = occurrenceOfName;
            } else {
                entry.occurrenceOfName = ++occurrenceOfName;
            }
            name = entryName;
        }

        // Runs after numbering because compareTo uses occurrenceOfName to break ties between equal
        // names.
        for (Entry[] parents : childToParentEntries.values()) {
            if (parents.length > 1) {
                // Get a stable sort.
                Arrays.sort(parents);
            }
        }
    }

    /**
     * Reused for every map lookup by name and type. Only its decl field is ever set, and each
     * lookup overwrites the value left by the previous one.
     */
    private Entry probe = new Entry();

    private boolean containsEntry(ElementDeclaration decl)
    {
        probe.decl = decl;
        return entries.containsKey(probe);
    }

    private Entry getEntry(ElementDeclaration decl)
    {
        probe.decl = decl;
        return entries.get(probe);
    }

    private void add(ElementDeclaration decl)
    {
        // The entry is stored before its children are walked. A recursive content model, such as
        // an element containing itself, therefore finds itself in containsEntry and the recursion
        // stops.
        Entry entry = new Entry(decl);
        entries.put(entry, entry);
        pageNameToElementDecl.put(entry.toPageName(), decl);

        Type type = decl.type;
        if (!(type instanceof ComplexType)) {
            return;
        }
        ComplexType complexType = (ComplexType) type;

        // For each element field, the local declaration wins over the global one, and names that
        // resolve to neither are skipped.
        Name[] elementFields = complexType.getElementFields();
        for (int i = 0; i < elementFields.length; ++i) {
            Name elementName = elementFields[i];

            // First, look for a local element with this name. If no such
            // element, then look for a global one. If no global, then
            // too bad; we'll ignore this nonexistent element reference.
            ElementDeclaration elementDecl =
                complexType.getElementDeclaration(elementName);

            if (elementDecl == null) {
                elementDecl = schema.getElementDeclaration(elementName);
            }

            if (elementDecl != null) {
                // The parent link is recorded even when the child is already known, so an element
                // reached from several parents collects all of them.
                addParent(elementDecl, entry);

                if (!containsEntry(elementDecl)) {
                    add(elementDecl);
                }
            }

        }
    }

    private void addParent(ElementDeclaration elementDecl,
        Entry parentEntry)
    {
        // The lookup goes through the shared probe, so parentEntries is read before the probe is
        // reused.
        Entry[] parentEntries = getParentEntries(elementDecl);

        if (parentEntries != null) {
            boolean found = false;

            for (int i = 0; i < parentEntries.length; ++i) {
                if (parentEntries[i].equals(parentEntry)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // Grows the array by one copy per new parent. Putting a fresh key equal to the
                // existing one only replaces the value in the map.
                Entry[] newParentEntries =
                    new Entry[parentEntries.length + 1];
                System.arraycopy(parentEntries, 0, newParentEntries, 0,
                    parentEntries.length);
                newParentEntries[parentEntries.length] = parentEntry;

                childToParentEntries.put(new Entry(elementDecl),
                    newParentEntries);
            }
        } else {
            // First parent for this child, so a new single-element array is created.
            childToParentEntries.put(new Entry(elementDecl),
                new Entry[] { parentEntry });
        }
    }

    private Entry[] getParentEntries(ElementDeclaration elementDecl)
    {
        probe.decl = elementDecl;
        return childToParentEntries.get(probe);
    }

    @Override
    public void generateAll(File dir)
        throws IOException
    {
        // One PageInfo is refilled by each generate call, so every page is saved before the next
        // call overwrites html and name. Element pages are written in HashMap iteration order.
        PageInfo info = new PageInfo();

        Iterator<Entry> iter = entries.values().iterator();
        while (iter.hasNext()) {
            Entry entry = iter.next();

            generateElementPage(entry, info);
            FileUtil.saveString(info.html, new File(dir, info.name),
                charset);
        }

        generateIndexPage(info);
        FileUtil.saveString(info.html, new File(dir, info.name), charset);

        generateNamespacesPage(info);
        FileUtil.saveString(info.html, new File(dir, info.name), charset);
    }

    @Override
    public void generateIndexPage(PageInfo info)
    {
        // Lists every entry in sortEntries order, with a heading whenever the namespace reference
        // changes and a subheading whenever the first letter changes.
        Entry[] sortedEntries = sortEntries();

        final StringBuilder buf = new StringBuilder();

        appendPageStart(buf);

        buf.append("<title>");

        final String title = indexPageTitle;

        XMLText.escapeXML(title, buf);
        buf.append("</title>\n");

        appendPageMiddle(false, true, buf);

        buf.append("<h1>");

        XMLText.escapeXML(title, buf);
        buf.append("</h1>\n");

        if (sortedEntries.length > 0) {
            Namespace prevNamespace = null;
            char prevInitial = 0;

            for (int i = 0; i < sortedEntries.length; ++i) {
                Entry entry = sortedEntries[i];

                Name name = entry.getName();
                Namespace namespace = name.namespace;

                // Assumes every local part is non-empty, because charAt(0) would throw on an empty
                // one.
                char initial = name.localPart.charAt(0);

                if (namespace != prevNamespace) {
                    buf.append("<h2>");

                    if (namespace == Namespace.NONE) {
                        XMLText.escapeXML(Msg.msg("DG.noNamespaceHead"), buf);
                    } else {
                        XMLText.escapeXML(Msg.msg("DG.namespaceHead",
                                namespace), buf);
                    }

                    buf.append("</h2>\n");
                }

                // All initials that are not letters share the '_' group, so consecutive non-letter
                // names get a single non-breaking-space heading.
                if (!Character.isLetter(initial)) {
                    // last pseudo "group"
                    initial = '_';
                }

                if (initial != prevInitial) {
                    buf.append("<h3>");

                    if (Character.isLetter(initial)) {
                        XMLText.escapeXML(Character.toString(initial), buf);
                    } else {
                        buf.append("&#160;"); // &nbsp;
                    }

                    buf.append("</h3>\n");
                }

                appendLink(entry, buf);
                buf.append("<br>\n");

                prevNamespace = namespace;
                prevInitial = initial;
            }
        }

        appendPageEnd(false, true, buf);

        info.html = buf.toString();
        info.name = "index.html";
        info.title = title;
    }

    private Entry[] sortEntries()
    {
        // Unlike compareTo, this comparator breaks name ties by parent count, which is why it can
        // run before occurrence numbers exist.
        Entry[] sortedEntries = new Entry[entries.size()];
        entries.values().toArray(sortedEntries);

        Arrays.sort(sortedEntries, new Comparator<Entry>() {
                @Override
                public int compare(Entry entry1, Entry entry2) {
                    int n = entry1.getName().compareTo(entry2.getName());
                    if (n == 0) {
                        // Elements with the same name get sorted out
                        // decreasing order of number of parents: we like
                        // to see first those elements that have many parents.
                        Entry[] parents1 = childToParentEntries.get(entry1);
                        Entry[] parents2 = childToParentEntries.get(entry2);
                        // Negating the difference sorts by parent count in decreasing order. For
                        // example, parent counts of 3 and 1 give -(3-1) = -2, so the entry with
                        // three parents comes first and later becomes "#1".
                        return -((parents1 == null ? 0 : parents1.length) -
                            (parents2 == null ? 0 : parents2.length));
                    } else {
                        return n;
                    }

                }
            });

        return sortedEntries;
    }

    /**
     * Makes the xsi prefix available to the namespaces page, matching the xsi:nil row written by
     * appendAttributesSection.
     */
    private static final PrefixEntry[] EXTRA_PREFIX_ENTRIES = {
        new PrefixEntry("xsi", Namespace.XSI)
    };

    @Override
    public void generateNamespacesPage(PageInfo info)
    {
        // Schemas whose kind is DTD get no extra prefixes.
        if (schema.getSchemaKind() == SchemaKind.DTD) {
            generateNamespacesPage(null, info);
        } else {
            generateNamespacesPage(EXTRA_PREFIX_ENTRIES, info);
        }
    }

    /**
     * Returns the element declaration documented by the page having
     * specified name; <code>null</code> if there is no such page.
     */
    public ElementDeclaration getElementDeclaration(String pageName)
    {
        // Returns null for unknown names, including the index page name.
        return pageNameToElementDecl.get(pageName);
    }

    /**
     * Generates a documentation page for a given element declaration.
     * @param elementDecl an element declaration contained in this
     * DocumentationGenerator's SubDocumentType.
     * @param info ignored on input; on output info.html is the contents
     * of the doc page, info.name is the page name, info.title is the page
     * title. You should ignore info.name.
     * @return true if a page was generated; false if no such elementDecl was
     * found in this DocumentationGenerator's SubDocumentType.
     */
    public boolean generateElementPage(ElementDeclaration elementDecl,
        PageInfo info)
    {
        // Looks up by the declaration's name and type, so a different declaration object that
        // shares both will still find the stored entry.
        probe.decl = elementDecl;
        Entry entry = entries.get(probe);
        if (entry == null) {
            return false;
        }

        generateElementPage(entry, info);
        return true;
    }

    private void generateElementPage(Entry entry, PageInfo info)
    {
        final StringBuilder buf = new StringBuilder();

        appendPageStart(buf);

        buf.append("<title>");

        // The occurrence suffix becomes part of the title, so same-named elements get distinct
        // headings.
        final String entryName = entryName(entry);
        final String title = Msg.msg("DG.elementPageTitle", entryName);

        XMLText.escapeXML(title, buf);
        buf.append("</title>\n");

        appendPageMiddle(true, true, buf);

        buf.append("<h1>");

        XMLText.escapeXML(title, buf);
        buf.append("</h1>\n");

        ElementDeclaration elementDecl = entry.getElementDeclaration();
        // Assumes an element's default value is a datatype Value, as the cast requires.
        Value defaultValue = (Value) elementDecl.defaultValue;
        boolean fixedValue = elementDecl.isFixedValue;

        Type type = entry.getType();
        ComplexType complexType = null;
        SimpleType simpleType = null;

        // Any type that is not complex is cast to SimpleType, so exactly one of the two locals is
        // non-null.
        if (type instanceof ComplexType) {
            complexType = (ComplexType) type;
        } else {
            simpleType = (SimpleType) type;
        }

        DataType dataType = type.getDataType();

        buf.append("<h2>");
        XMLText.escapeXML(Msg.msg("DG.contentModelHead"), buf);
        buf.append("</h2>\n");

        // Simple types and complex types of kind DATA share the datatype and default table. EMPTY
        // produces a single sentence, MIXED produces a sentence followed by the particle tree, and
        // every other kind produces only the particle tree.
        if (simpleType != null) {
            appendDataContent(dataType, defaultValue, fixedValue, buf);
        } else {
            ComplexType.ContentType contentType = complexType.getContentType();
            switch (contentType) {
            case DATA:
                appendDataContent(dataType, defaultValue, fixedValue, buf);
                break;
            case EMPTY:
                buf.append("<p>");
                XMLText.escapeXML(Msg.msg("DG.emptyContent"), buf);
                buf.append("</p>\n");
                break;
            case MIXED:
                buf.append("<p>");
                XMLText.escapeXML(Msg.msg("DG.mixedContentBlurb", entryName),
                    buf);
                buf.append(".</p>\n");
                appendComplexContent(complexType, buf);
                break;
            default:
                appendComplexContent(complexType, buf);
                break;
            }
        }

        boolean nillable = elementDecl.isNillable;

        // Simple types have no attribute uses, so the shared empty array stands in for them and
        // keeps uses.length valid.
        AttributeUse[] uses = NO_ATTRIBUTE_USES;

        Wildcard wildcard = null;

        if (complexType != null) {
            uses = complexType.getAttributeUses();
            wildcard = complexType.getAttributeWildcard();
        }

        // The section is skipped entirely when there is nothing to list. Otherwise it is written
        // even if every attribute later fails to resolve.
        if (nillable || uses.length > 0 || wildcard != null) {
            appendAttributesSection(nillable, complexType, uses, wildcard, buf);
        }

        // Parents are listed in the order fixed by initSubDocumentType; a global element that no
        // complex type references has none and gets no section.
        Entry[] parents = getParentEntries(entry.getElementDeclaration());
        if (parents != null) {
            buf.append("<h2>");
            XMLText.escapeXML(Msg.msg("DG.parentsHead"), buf);
            buf.append("</h2>\n");

            buf.append("<p>");
            XMLText.escapeXML(Msg.msg("DG.parentsBlurb",
                    entryName(entry)), buf);
            buf.append(": ");

            boolean firstParent = true;

            for (int i = 0; i < parents.length; ++i) {
                if (firstParent) {
                    firstParent = false;
                } else {
                    buf.append(",\n");
                }

                appendLink(parents[i], buf);
            }
            buf.append(".</p>\n");
        }

        if (complexType != null) {
            // Children come from the field names in sorted order. The array is sorted only when it
            // has two or more names, and a clone is sorted so the array returned by
            // getElementFields keeps its original order.
            Name[] children = complexType.getElementFields();
            if (children.length > 0) {
                if (children.length > 1) {
                    children = children.clone();
                    Arrays.sort(children);
                }

                buf.append("<h2>");
                XMLText.escapeXML(Msg.msg("DG.childrenHead"), buf);
                buf.append("</h2>\n");

                buf.append("<p>");
                XMLText.escapeXML(Msg.msg("DG.childrenBlurb",
                        entryName(entry)), buf);
                buf.append(": ");

                boolean firstChild = true;

                for (int i = 0; i < children.length; ++i) {
                    Name elementName = children[i];

                    // Uses the same local-then-global resolution as add, so a resolved child
                    // normally has an entry. Any name that fails to resolve, or has no entry, is
                    // skipped without leaving a comma.
                    ElementDeclaration elementDecl2 =
                        complexType.getElementDeclaration(elementName);

                    if (elementDecl2 == null) {
                        elementDecl2 =
                            schema.getElementDeclaration(elementName);
                    }

                    if (elementDecl2 == null) {
                        continue;
                    }

                    Entry child = getEntry(elementDecl2);
                    if (child == null) {
                        continue;
                    }

                    if (firstChild) {
                        firstChild = false;
                    } else {
                        buf.append(",\n");
                    }

                    appendLink(child, buf);
                }
                buf.append(".</p>\n");
            }
        }

        appendPageEnd(true, true, buf);

        info.html = buf.toString();
        // Uses the same page name that add put into pageNameToElementDecl, so links and the lookup
        // by page agree.
        info.name = entry.toPageName();
        info.title = title;
    }

    private void appendLink(Entry entry, StringBuilder buf)
    {
        // The href is the page file name, and the link text carries the "#n" suffix when needed.
        buf.append("<a href='");
        XMLText.escapeXML(entry.toPageName(), buf);
        buf.append("'>");

        XMLText.escapeXML(entryName(entry), buf);

        buf.append("</a>");
    }

    private String entryName(Entry entry)
    {
        // Occurrence 1 leaves the formatted name unchanged. For example, the third element named
        // "item" is shown as "item#3".
        int occurrenceOfName = entry.getOccurrenceOfName();
        String name = entry.getName().format(false, this);
        if (occurrenceOfName == 1) {
            return name;

        } else {
            StringBuilder buf = new StringBuilder();
            buf.append(name);
            buf.append('#');
            buf.append(Integer.toString(occurrenceOfName));
            return buf.toString();
        }
    }

    private void appendComplexContent(ComplexType complexType, StringBuilder buf)
    {
        // A sequence with no particles is treated as empty content and emits nothing, not even
        // "()".
        Particle particle = complexType.getParticle();
        if (isEmptyParticle(particle)) {
            return;
        }

        // Cleared for each content model, so wildcard footnote numbers restart at [1] on every
        // page.
        wildcards.clear();
        int depth = 0;

        buf.append("<pre>");
        appendParticle(particle, depth, wildcards, complexType, buf);
        buf.append("</pre>\n");

        // Wildcards

        if (wildcards.size() > 0) {
            // The entries are sorted by their assigned id so the footnote table lists [1], [2] and
            // so on in order. Each row's anchor __wc__N is the target of the links written by
            // appendWildcardParticle.
            Map.Entry<NameWildcard, Integer>[] array =
                new Map.Entry[wildcards.size()];
            wildcards.entrySet().toArray(array);

            Arrays.sort(array, new Comparator<Map.Entry<NameWildcard, Integer>>() {
                    @Override
                    public int compare(Map.Entry<NameWildcard, Integer> entry1,
                            Map.Entry<NameWildcard, Integer> entry2) {
                        Integer i1 = entry1.getValue();
                        Integer i2 = entry2.getValue();
                        return i1.intValue() - i2.intValue();
                    }
                });

            buf.append("<p></p>\n");

            buf.append("<table border='0' cellspacing='0'>\n");
            for (int i = 0; i < array.length; ++i) {
                Map.Entry<NameWildcard, Integer> me = array[i];
                Integer id = me.getValue();

                buf.append("<tr valign='top'>\n");

                buf.append("<td nowrap><a name='__wc__");
                buf.append(id.toString());
                buf.append("'>[");
                buf.append(id.toString());
                buf.append("]</a></td>\n");

                buf.append("<td>");
                me.getKey().getHTMLDescription(false, buf);
                buf.append("</td>\n");

                buf.append("</tr>\n");
            }
            buf.append("</table>\n");
        }
    }

    private HashMap<NameWildcard, Integer> wildcards =
        new HashMap<NameWildcard, Integer>();

    /**
     * Only a sequence can be empty here. A choice or all group with no particles is still
     * rendered.
     */
    private static final boolean isEmptyParticle(Particle particle)
    {
        if (particle instanceof SequenceParticle) {
            SequenceParticle sp = (SequenceParticle) particle;
            return (sp.getParticles().length == 0);
        } else {
            return false;
        }
    }

    private void appendParticle(Particle particle, int depth,
        HashMap<NameWildcard, Integer> wildcards, ComplexType complexType,
        StringBuilder buf)
    {
        // Writes content-model notation. Sequences are joined with ',', choices with '|' and all
        // groups with '&', and each element is written as a link to its page.
        switch (particle.getType()) {
        case SEQUENCE: {
            SequenceParticle sequenceParticle = (SequenceParticle) particle;
            appendParticle(',', sequenceParticle.getParticles(),
                sequenceParticle.getMinOccurs(),
                sequenceParticle.getMaxOccurs(), depth, wildcards,
                complexType, buf);
            break;
        }
        case CHOICE: {
            ChoiceParticle choiceParticle = (ChoiceParticle) particle;
            appendParticle('|', choiceParticle.getParticles(),
                choiceParticle.getMinOccurs(), choiceParticle.getMaxOccurs(),
                depth, wildcards, complexType, buf);
            break;
        }
        case ALL: {
            AllParticle allParticle = (AllParticle) particle;
            appendParticle('&', allParticle.getParticles(),
                allParticle.getMinOccurs(), allParticle.getMaxOccurs(), depth,
                wildcards, complexType, buf);
            break;
        }
        case ELEMENT:
            appendElementParticle((ElementParticle) particle, complexType,
                buf);
            break;
        case WILDCARD:
            appendWildcardParticle((WildcardParticle) particle,
                wildcards, buf);
            break;
        default:
            break;
        }
    }

    private void appendParticle(char separator, Particle[] particles,
        int minOccurs, int maxOccurs, int depth,
        HashMap<NameWildcard, Integer> wildcards, ComplexType complexType,
        StringBuilder buf)
    {
        // The flag stays true only when no child is a sequence, choice or all group. The inner
        // break exits the loop at the first such child.
        boolean allCompositeParticlesAreChoices = true;

        for (int i = 0; i < particles.length; ++i) {
            switch (particles[i].getType()) {
            case SEQUENCE:
            case CHOICE:
            case ALL:
                allCompositeParticlesAreChoices = false;
                break;

            default:
                continue; // next i
            }
            break;
        }

        buf.append('(');

        for (int i = 0; i < particles.length; ++i) {
            if (i > 0) {
                buf.append(' ');
                buf.append(separator);
                buf.append(' ');

                // Within the pre block, a group whose children are all elements or wildcards
                // breaks lines only every fifth item. For example, seven children put items 0 to 4
                // on the first line and items 5 and 6 on the next. Any nested group puts each item
                // on its own line, indented by depth+1 spaces.
                if ((allCompositeParticlesAreChoices && i % 5 == 0) ||
                    !allCompositeParticlesAreChoices) {
                    // We use <pre> tags.
                    buf.append('\n');
                    appendIndent(depth + 1, buf);
                }
            }

            appendParticle(particles[i], depth + 1, wildcards, complexType,
                buf);
        }

        buf.append(')');
        appendOccurs(minOccurs, maxOccurs, buf);
    }

    private static final void appendIndent(int n, StringBuilder buf)
    {
        for (; n > 0; --n) {
            buf.append(' ');
        }
    }

    private void appendElementParticle(ElementParticle elementParticle,
        ComplexType complexType, StringBuilder buf)
    {
        // Uses the same local-then-global resolution as add and the children list.
        Name name = elementParticle.elementName;

        // First, look for a local element with this name. If no such
        // element, then look for a global one. If no global, then
        // too bad; we'll ignore this nonexistent element reference.
        ElementDeclaration elementDecl = complexType.getElementDeclaration(name);

        if (elementDecl == null) {
            elementDecl = schema.getElementDeclaration(name);
        }

        // An unresolved name contributes neither a link nor an occurrence marker, though the
        // surrounding separator has already been written.
        if (elementDecl == null) {
            return; // safety
        }

        appendLink(getEntry(elementDecl), buf);

        appendOccurs(elementParticle.getMinOccurs(),
            elementParticle.getMaxOccurs(), buf);
    }

    private void appendWildcardParticle(WildcardParticle wildcardParticle,
        HashMap<NameWildcard, Integer> wildcards, StringBuilder buf)
    {
        NameWildcard nameWildcard =
            wildcardParticle.wildcard.nameWildcard;

        // Ids are given in first-seen order and a repeated wildcard reuses its id. For example,
        // wildcards A, B, A are written as [1], [2], [1].
        Integer id = wildcards.get(nameWildcard);
        if (id == null) {
            wildcards.put(nameWildcard,
                id = Integer.valueOf(1 + wildcards.size()));
        }

        buf.append("<a href='#__wc__");
        buf.append(id.toString());
        buf.append("'>[");
        buf.append(id.toString());
        buf.append("]</a>");

        appendOccurs(wildcardParticle.getMinOccurs(),
            wildcardParticle.getMaxOccurs(), buf);
    }

    private static final void appendOccurs(int minOccurs, int maxOccurs,
        StringBuilder buf)
    {
        // A maxOccurs of -1 stands for unbounded here. For example, (0,1) gives "?", (0,-1) gives
        // "*", (1,-1) gives "+", and (1,1) gives nothing. Other pairs use braces: (2,5) gives
        // "{2,5}" and (2,-1) gives "{2,}".
        if (minOccurs == 0 && maxOccurs == 1) {
            buf.append('?');
        } else if (minOccurs == 0 && maxOccurs == -1) {
            buf.append('*');
        } else if (minOccurs == 1 && maxOccurs == -1) {
            buf.append('+');
        } else if (minOccurs != 1 || maxOccurs != 1) {
            buf.append('{');
            buf.append(Integer.toString(minOccurs));
            buf.append(',');
            if (maxOccurs != -1) {
                buf.append(Integer.toString(maxOccurs));
            }
            buf.append('}');
        }
    }

    private void appendDataContent(DataType dataType, Value defaultValue,
        boolean fixedValue, StringBuilder buf)
    {
        // Element content is never marked as required, so a missing default shows a non-breaking
        // space.
        buf.append("<table border='1'>");

        buf.append("<tr align='center'>\n");

        buf.append("<th>");
        XMLText.escapeXML(Msg.msg("DG.elementDataType"), buf);
        buf.append("</th>\n");

        buf.append("<th>");
        XMLText.escapeXML(Msg.msg("DG.elementDefaultValue"), buf);
        buf.append("</th>\n");

        buf.append("</tr>\n");

        buf.append("<tr valign='top'>\n");

        buf.append("<td>");
        appendDataType(dataType, buf);
        buf.append("</td>\n");

        buf.append("<td>");
        appendDefaultValue(defaultValue, fixedValue, dataType, false, buf);
        buf.append("</td>\n");

        buf.append("</tr>\n");

        buf.append("</table>\n");
    }

    private static final AttributeUse[] NO_ATTRIBUTE_USES =
        new AttributeUse[0];

    private void appendAttributesSection(boolean nillable,
        ComplexType complexType, AttributeUse[] uses, Wildcard wildcard,
        StringBuilder buf)
    {
        buf.append("<h2>");
        XMLText.escapeXML(Msg.msg("DG.attributesHead"), buf);
        buf.append("</h2>\n");

        // When only a wildcard exists, the heading is followed by the wildcard paragraph and no
        // table.
        if (nillable || uses.length > 0) {
            if (uses.length > 1) {
                // Sorts a clone so the array from getAttributeUses keeps its original order.
                uses = uses.clone();
                Arrays.sort(uses);
            }

            // --- Summary

            buf.append("<table border='1'>\n");

            buf.append("<tr align='center'>\n");

            buf.append("<th>");
            XMLText.escapeXML(Msg.msg("DG.attributeName"), buf);
            buf.append("</th>\n");

            buf.append("<th>");
            XMLText.escapeXML(Msg.msg("DG.attributeDataType"), buf);
            buf.append("</th>\n");

            buf.append("<th>");
            XMLText.escapeXML(Msg.msg("DG.attributeDefaultValue"), buf);
            buf.append("</th>\n");

            buf.append("</tr>\n");

            for (int i = 0; i < uses.length; ++i) {
                AttributeUse use = uses[i];
                Name name = use.name;

                // First, look for a local attribute with this name. If no
                // such attribute, then look for a global one. If no
                // global, then too bad; we'll ignore this nonexistent
                // attribute reference.
                AttributeDeclaration attrDecl =
                    complexType.getAttributeDeclaration(name);

                // Unresolved attribute names are skipped, so the table may have fewer rows than
                // uses.
                if (attrDecl == null) {
                    attrDecl = schema.getAttributeDeclaration(name);
                }

                if (attrDecl == null) {
                    continue;
                }

                DataType dataType = attrDecl.dataType;

                Value defaultValue = attrDecl.defaultValue;

                boolean fixedValue = attrDecl.isFixedValue;

                buf.append("<tr valign='top'>\n");

                buf.append("<td>");

                // Required names are bold and fixed names are bold italic; when an attribute is
                // both, only the bold styling is applied.
                if (use.isRequired) {
                    buf.append("<b>");
                } else if (fixedValue) {
                    buf.append("<b><i>");
                }

                XMLText.escapeXML(name.format(true, this), buf);

                if (use.isRequired) {
                    buf.append("</b>");
                } else if (fixedValue) {
                    buf.append("</i></b>");
                }

                buf.append("</td>\n");

                buf.append("<td>");
                appendDataType(dataType, buf);
                buf.append("</td>\n");

                buf.append("<td>");
                appendDefaultValue(defaultValue, fixedValue, dataType,
                    use.isRequired, buf);
                buf.append("</td>\n");

                buf.append("</tr>\n");
            }

            // The xsi:nil row is always last, after the sorted attributes, and is written with
            // fixed text.
            if (nillable) {
                buf.append("<tr valign='top'>\n");

                buf.append("<td>xsi:nil</td>\n");
                buf.append("<td>boolean</td>\n");
                buf.append("<td>\"false\"</td>\n");

                buf.append("</tr>\n");
            }

            buf.append("</table>\n"); // <table>
        }

        // --- Attribute wildcard

        if (wildcard != null) {
            // The wildcard description comes from NameWildcard itself; the true argument here
            // differs from the false used for the content-model footnotes.
            buf.append("<p></p>\n");

            buf.append("<p><b>");
            XMLText.escapeXML(Msg.msg("DG.attributeWildcardBlurb"), buf);
            buf.append(":</b><br>\n");
            wildcard.nameWildcard.getHTMLDescription(true, buf);
            buf.append("</p>\n");
        }
    }

    private void appendDataType(DataType dataType, StringBuilder buf)
    {
        // Only facets that the root type lacks are listed, so built-in properties inherited from
        // the root are not repeated on every page.
        DataType base = dataType.getRootType();

        XMLText.escapeXML(dataType.getDataTypeLabel(this), buf);

        // Each power-of-two code is checked in turn, and when hasFacet holds, a line is appended
        // with its message label and the value read from the matching getter.
        if (hasFacet(dataType, base, 1)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.length"), buf);
            buf.append(": ");

            buf.append(Integer.toString(dataType.getLength()));
        }

        if (hasFacet(dataType, base, 2)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.minLength"), buf);
            buf.append(": ");

            buf.append(Integer.toString(dataType.getMinLength()));
        }

        if (hasFacet(dataType, base, 4)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.maxLength"), buf);
            buf.append(": ");

            buf.append(Integer.toString(dataType.getMaxLength()));
        }

        if (hasFacet(dataType, base, 8)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.pattern"), buf);
            buf.append(": ");

            Pattern[] patterns = dataType.getPattern();
            for (int i = 0; i < patterns.length; ++i) {
                if (i > 0) {
                    buf.append(", ");
                }

                buf.append('"');
                appendLongLine(patterns[i].toString(), buf);
                buf.append('"');
            }
        }

        if (hasFacet(dataType, base, 16)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.enumeration"), buf);
            buf.append(": ");

            Value[] values = dataType.getEnumeration();
            for (int i = 0; i < values.length; ++i) {
                if (i > 0) {
                    buf.append(", ");
                }

                buf.append('"');
                appendLongLine(values[i].toString(this), buf);
                buf.append('"');
            }
        }

        if (hasFacet(dataType, base, 32)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.whiteSpace"), buf);
            buf.append(": ");

            XMLText.escapeXML(dataType.getWhiteSpace().toString(), buf);
        }

        if (hasFacet(dataType, base, 64)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.maxInclusive"), buf);
            buf.append(": ");

            XMLText.escapeXML(dataType.getMaxInclusive().toString(this), buf);
        }

        if (hasFacet(dataType, base, 128)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.maxExclusive"), buf);
            buf.append(": ");

            XMLText.escapeXML(dataType.getMaxExclusive().toString(this), buf);
        }

        if (hasFacet(dataType, base, 256)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.minExclusive"), buf);
            buf.append(": ");

            XMLText.escapeXML(dataType.getMinExclusive().toString(this), buf);
        }

        if (hasFacet(dataType, base, 512)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.minInclusive"), buf);
            buf.append(": ");

            XMLText.escapeXML(dataType.getMinInclusive().toString(this), buf);
        }

        if (hasFacet(dataType, base, 1024)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.totalDigits"), buf);
            buf.append(": ");

            buf.append(Integer.toString(dataType.getTotalDigits()));
        }

        if (hasFacet(dataType, base, 2048)) {
            buf.append("<br>\n");

            XMLText.escapeXML(Msg.msg("DG.fractionDigits"), buf);
            buf.append(": ");

            buf.append(Integer.toString(dataType.getFractionDigits()));
        }
    }

    // A facet is shown only if it is not already a facet of the root type.
    private static final boolean hasFacet(DataType derived, DataType base,
        int facetCode)
    {
        // For example, a derived string type with a pattern is shown when its root type has no
        // pattern facet, and is hidden when the root has one too.
        return (derived.hasFacet(facetCode) && !base.hasFacet(facetCode));
    }

    private static final void appendLongLine(String string, StringBuilder buf)
    {
        // Splits text into chunks of at most 80 characters joined by line breaks. For example, 170
        // characters give chunks of 80, 80 and 10 with two breaks, and an empty string appends
        // nothing.
        final int len = string.length();

        final int maxLineLen = 80;
        int pos = 0;

        while (pos < len) {
            int newPos = Math.min(len, pos + maxLineLen);

            if (pos > 0) {
                buf.append("<br>\n");
            }

            XMLText.escapeXML(string.substring(pos, newPos), buf);

            pos = newPos;
        }
    }

    private void appendDefaultValue(Value defaultValue, boolean fixedValue,
        DataType dataType, boolean required, StringBuilder buf)
    {
        // With no default, a required attribute shows the required-value message and anything else
        // shows a non-breaking space. A fixed value is prefixed with its label before the quoted
        // text.
        if (defaultValue == null) {
            if (required) {
                XMLText.escapeXML(Msg.msg("DG.requiredValue"), buf);
            } else {
                buf.append("&#160;"); // &nbsp;
            }
        } else {
            if (fixedValue) {
                XMLText.escapeXML(Msg.msg("DG.fixedValue"), buf);
                buf.append(": ");
            }

            buf.append('"');
            appendLongLine(defaultValue.toString(this), buf);
            buf.append('"');
        }
    }

    @Override
    public SubDocumentType getSubDocumentType()
    {
        return schema;
    }

    @Override
    public ElementType getElementType(String pageName)
    {
        ElementDeclaration elementDecl = getElementDeclaration(pageName);
        if (elementDecl == null) {
            return null;
        }

        // Returns null for unknown page names, including the index and namespaces pages.
        return new ElementTypeImpl(schema, elementDecl, null);
    }

    @Override
    public boolean generateElementPage(ElementType elementType,
        PageInfo info)
    {
        // The argument must be an ElementTypeImpl, such as one returned by getElementType, because
        // the cast throws for any other ElementType.
        return generateElementPage(((ElementTypeImpl) elementType).decl, info);
    }
}
