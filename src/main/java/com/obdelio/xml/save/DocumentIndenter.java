/*
 * Writes a document tree as XML that is indented and wrapped to a line length, on top of the base
 * DocumentWriter. Each element and each preserved inclusion gets a State pushed on a stack. The
 * State records the layout (vertical, horizontal or verbatim), the column range for its lines, and
 * an optional WrappedLine buffer. Horizontal descendants share that buffer. The write methods push
 * a root pseudo-state first, so every overridden write callback can read topState(). That state
 * decides whether a token is buffered in the wrapped line or written straight to the LineWriter at
 * the computed indent. Layout is derived from the element's content type and xml:space: the
 * content type is declared by the document type, or guessed when the type gives no information.
 */
package com.obdelio.xml.save;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.EntityRef;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.AttributeDefaultValue;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.ContentTypeUtil;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xml.validate.PreserveSpaceDefaultValue;
import com.obdelio.xml.validate.Structure;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Writes a {@linkplain Document Document} to an output stream of type
 * {@linkplain Writer Writer}.
 *
 *<p>Unlike DocumentWriter, DocumentIndenter <em>indents</em> the 
 * textual XML output in a consistent way.
 * 
 * @see DocumentWriter
 * @see SaveOptions
 */
public class DocumentIndenter extends DocumentWriter
{
    // Constants. ...........................................................

    /**
     * Maximum indent: 16.
     */
    public static final int MAX_INDENT = 16;    
    
    /**
     * Minimum line length: 40.
     */
    public static final int MIN_LINE_LENGTH = 40;

    // ......................................................................
    
    protected boolean guessContentType;
    /**
     * Spaces per level. setIndent clamps it to 0..MAX_INDENT, but the constructor maps the option
     * value without that upper clamp.
     */
    protected int indent;
    /**
     * Integer.MAX_VALUE when wrapping is disabled, otherwise at least MIN_LINE_LENGTH.
     */
    protected int maxLineLength;
    protected boolean addOpenLines;

    /**
     * One entry for the root pseudo-state, plus one per open element and per XInclusion being
     * written. pushState grows the array.
     */
    protected State[] stateStack;
    protected int stateStackSize;    

    /**
     * Scratch output for getStructure, reused by pushElement and pushInclusion. Each call
     * overwrites it, so its items must be read before the next getStructure call.
     */
    protected Structure structure = new Structure();
    /**
     * One-slot out-parameter, reused by pushElement to learn whether the content type was guessed.
     */
    protected boolean[] guessed = new boolean[1];

    // ......................................................................

    /**
     * Default settings are taken from {@linkplain SaveOptions SaveOptions}.
     *
     * @param out If &lt;code&gt;out&lt;/code&gt; is not a
     * {@linkplain LineWriter LineWriter}, it's automatically converted to
     * a LineWriter.
     */
    public DocumentIndenter(Writer out)
    {
        // Wrapping guarantees that the (LineWriter) casts in the write methods below succeed.
        super(out instanceof LineWriter ? out : new LineWriter(out));

        // Installs AnyDocumentType, which also turns guessContentType on.
        setDocumentType(null);

        // Set default settings.
        SaveOptions opts = SaveOptions.INSTANCE;

        indent = opts.indent;
        // Option mapping: -1 becomes 0, and any value below -1 becomes -2 - value. For example, -4
        // becomes 2.
        if (indent < -1) {
            indent = -2 - indent;
        } else if (indent == -1) {
            indent = 0;
        }

        // Goes through the setter, so an option of 0 or less disables wrapping.
        setMaxLineLength(opts.maxLineLength);

        addOpenLines = opts.addOpenLines;

        // Initial capacity only; pushState doubles the array when it is full.
        this.stateStack = new State[10];
        this.stateStackSize = 0;
    }

    // ......................................................................

    /**
     * Sets output document's {@linkplain DocumentType DocumentType}. Value
     * &lt;code&gt;null&lt;/code&gt; means the default DocumentType is used.
     *
     * @param documentType Output Document's DocumentType. Value
     * &lt;code&gt;null&lt;/code&gt; means the default
     * {@linkplain AnyDocumentType AnyDocumentType} is used.
     */
    public void setDocumentType(DocumentType documentType)
    {
        // @Overrides DocumentWriter.setDocumentType.

        if (documentType == null) {
            documentType = AnyDocumentType.INSTANCE;
        }

        super.setDocumentType(documentType);

        // With AnyDocumentType, State.getElementContentType guesses from the element's own
        // children, even when an element type is known.
        guessContentType = (documentType instanceof AnyDocumentType);
    }

    // ......................................................................

    /**
     * Sets number of spaces per indentation level.
     *
     * @param indent This is usually 2 or 4. If less than or equal to 0, 
     * output is not indented. Values greater than MAX_INDENT are replaced
     * by MAX_INDENT.
     *
     * @see SaveOptions#indent
     */
    public void setIndent(int indent)
    {
        // Negative values become 0 (no indentation), and values above MAX_INDENT become 16.
        if (indent < 0) {
            indent = 0;
        } else if (indent > MAX_INDENT) {
            indent = MAX_INDENT;
        }

        this.indent = indent;
    }

    /**
     * Gets number of spaces per indentation level.
     *
     * @return The number of spaces, as understood by setIndent.
     */
    public int getIndent()
    {
        return this.indent;
    }
    
    /**
     * Sets maximum line length.
     *
     * @param maxLineLength Maximum number of characters per line.
     * If less than or equal to 0, output lines are not line
     * wrapped. Values less than MIN_LINE_LENGTH are replaced by
     * MIN_LINE_LENGTH.
     *
     * @see SaveOptions#maxLineLength
     */
    public void setMaxLineLength(int maxLineLength)
    {
        // Integer.MAX_VALUE makes every column comparison fall short of the limit. A value such as
        // 30 is raised to 40.
        if (maxLineLength <= 0) {
            // Line wrapping disabled.
            maxLineLength = Integer.MAX_VALUE;
        } else if (maxLineLength < MIN_LINE_LENGTH) {
            maxLineLength = MIN_LINE_LENGTH;
        }

        this.maxLineLength = maxLineLength;
    }

    /**
     * Gets maximum line length.
     *
     * @return Maximum number of characters per line.
     */
    public int getMaxLineLength()
    {
        return this.maxLineLength;
    }

    /**
     * Specifies whether an extra newline is written after the child nodes
     * of vertically laid out Elements, for those nodes that have a
     * successor.
     *
     * @param addOpenLines true to add the extra newlines, false otherwise.
     *
     * @see SaveOptions#addOpenLines
     */
    public void setAddOpenLines(boolean addOpenLines)
    {
        this.addOpenLines = addOpenLines;
    }

    /**
     * Returns the value of the addOpenLines flag.
     *
     * @return The value of the addOpenLines flag.
     */
    public boolean getAddOpenLines()
    {
        return this.addOpenLines;
    }

    // ......................................................................

    /**
     * Writes the specified Document.
     *
     * @param document Document.
     */
    public void write(Document document)
        throws IOException
    {
        // @Overrides DocumentWriter.write.

        pushState(createInitialState());

        // The root pseudo-state must be on the stack before any write callback runs, because the
        // callbacks call topState().
        super.write(document);

        popState();
    }

    /**
     * Writes an Element, the root of a Document fragment.
     *
     * @param element Element.
     */
    public void write(Element element)
        throws IOException
    {
        // @Overrides DocumentWriter#write.

        pushState(createInitialState());

        super.write(element);

        popState();
    }

    // ......................................................................

    protected void writeComment(Comment comment)
        throws IOException
    {
        // @Overrides DocumentWriter.#writeComment.

        checkComment(comment);

        // Inside a wrapped line, the opening delimiter is added and the line flushed. The comment
        // body, written directly to out, then follows everything buffered so far and is never
        // wrapped.
        State state = topState();

        if (state.wrappedLine != null) {
            state.wrappedLine.add("<!--");
            state.wrappedLine.flush();
        } else {
            out.write("<!--");
        }

        out.write(comment.getText());
        out.write("-->");
    }

    protected void writeProcessingInstruction(ProcessingInstruction pi)
        throws IOException
    {
        // @Overrides DocumentWriter.#writeProcessingInstruction.

        checkProcessingInstruction(pi);

        State state = topState();

        // Same as for comments: the target is buffered and flushed, then the PI text is written
        // unbroken.
        if (state.wrappedLine != null) {
            state.wrappedLine.add("<?");
            state.wrappedLine.add(pi.getTarget());
            state.wrappedLine.add(' ');
            state.wrappedLine.flush();
        } else {
            out.write("<?");
            out.write(pi.getTarget());
            out.write(' ');
        }
        
        out.write(pi.getText());
        out.write("?>");
    }

    // ......................................................................

    protected void writeInclusion(Inclusion inclusion,
                                  Node firstNode, 
                                  Node lastNode)
        throws IOException
    {
        // @Overrides DocumentWriter.#writeInclusion.

        if (inclusion instanceof EntityRef) {
            State state = topState();

            // An entity reference is one token `&name;`. In a wrapped line it is tagged with
            // addInclusion so the line can report it when writing.
            if (state.wrappedLine != null) {
                WrappedLine wrappedLine = state.wrappedLine;

                wrappedLine.addInclusion(inclusion);
                wrappedLine.add('&');
                wrappedLine.add(((EntityRef) inclusion).name);
                wrappedLine.add(';');

            } else {
                // Vertical layout puts the reference on its own line, one level deeper than the
                // parent's start tag.
                if (state.layout == Layout.VERTICAL) {
                    ((LineWriter) out).writeIndent(state.lineFirst + indent);
                }

                ((LineWriter) out).writingInclusion(inclusion);
                out.write('&');
                out.write(((EntityRef) inclusion).name);
                out.write(';');

                // With addOpenLines, a blank line separates the reference from a following
                // sibling, but nothing is added after the last child.
                if (state.layout == Layout.VERTICAL && addOpenLines &&
                    lastNode.getNextSibling() != null)
                {
                    out.write('\n');
                }
            }            
        
        } else if (inclusion instanceof XInclusion) {
            // Gets the nodes to write in place of the included range. pushInclusion gives these
            // nodes their own child-type table, built from the substituted child list.
            Node[] nodes = ((XInclusion) inclusion).uninclude(firstNode, 
                                                              lastNode);
            pushInclusion(inclusion, firstNode, lastNode, nodes);

            // The inclusion state copies the parent's layout, line range and wrapped line, so the
            // nodes flow like ordinary children.
            State state = topState();
            
            if (state.wrappedLine != null) {
                WrappedLine wrappedLine = state.wrappedLine;

                wrappedLine.addInclusion(inclusion);

            } else {
                ((LineWriter) out).writingInclusion(inclusion);
            }

            // Each node is dispatched like element content. In vertical layout each starts on a
            // new line at lineFirst + indent.
            for (Node node : nodes) {
                if (state.layout == Layout.VERTICAL) {
                    ((LineWriter) out).writeIndent(state.lineFirst + indent);
                }

                switch (node.getType()) {
                case TEXT:
                    writeText((Text) node);
                    break;
                case COMMENT:
                    writeComment((Comment) node);
                    break;
                case PROCESSING_INSTRUCTION:
                    writeProcessingInstruction((ProcessingInstruction) node);
                    break;
                case ELEMENT:
                    writeElement((Element) node);
                    break;
                }

                if (state.layout == Layout.VERTICAL && addOpenLines &&
                    lastNode.getNextSibling() != null)
                {
                    out.write('\n');
                }

            }

            // Removes the state pushed by pushInclusion above, so topState() is the parent again.
            popInclusion();

        } else {
            // Only EntityRef and XInclusion can be written. Any other Inclusion type aborts the
            // write.
            throw new IOException(Msg.msg("unsupportedInclusion",
                inclusion.getClass().getName()));
        }
    }

    // ......................................................................

    protected void writeElement(Element element)
        throws IOException
    {
        // @Overrides DocumentWriter.#writeElement.

        State parentState = topState();

        // parentState was captured first so that, after the end tag, the code can tell whether
        // this element owns its wrapped line. pushElement pushes the element's State, which the
        // next line reads.
        pushElement(element);

        State state = topState();

        // StartTag.
        Name name = element.getName();
        String elementTag = qNameHelper.toQName(name, 
                                                /*emptyDefaultNS*/false);

        writeStartTag(elementTag, element);
        writeAttributes(element);                
        writeFrame();

        // Empty elements get one of the empty end-tag forms chosen by writeEmptyEndTag, with no
        // content loop.
        if (isEmptyElement(element)) {
            writeEmptyEndTag(elementTag, element);

        } else {
            // End of start tag.
            if (state.wrappedLine != null) {
                // A verbatim element flushes and drops the wrapped line for its own state only, so
                // its content goes straight to out. A horizontal parent keeps its own reference to
                // the shared line.
                state.wrappedLine.add('>');

                if (state.layout == Layout.VERBATIM) {
                    state.wrappedLine.flush();
                    state.wrappedLine = null;
                }

            } else {
                out.write('>');
            }

            writeElementProperties(element);

            // Content.
            Node next = element.getFirstChild();

            while (next != null) {
                Node node = next;
                next = node.getNextSibling();

                // Inclusion.
                Inclusion inclusion;

                // Consecutive siblings carrying the same Inclusion object, compared by identity,
                // form one range written once by writeInclusion.
                if (preserveInclusions && 
                    (inclusion = node.getInclusion()) != null) 
                {
                    Node firstNode = node;
                    Node lastNode = firstNode;

                    // The condition reassigns node. The loop stops at the first sibling with a
                    // different inclusion, and that sibling stays in next. For children A and B
                    // from inclusion X followed by C, the range is A..B and next is C.
                    while (next != null && 
                           (node = next).getInclusion() == inclusion)
                    {
                        lastNode = node;
                        next = node.getNextSibling();
                    }

                    writeInclusion(inclusion, firstNode, lastNode);

                } else {
                    // Vertical layout starts each child on a new line, one indent level deeper
                    // than this element.
                    if (state.layout == Layout.VERTICAL) {
                        ((LineWriter) out).writeIndent(state.lineFirst + indent);
                    }

                    switch (node.getType()) {
                    case TEXT:
                        // Text becomes a CDATA section only when cdataSections is set and matches
                        // this element.
                        if (cdataSections != null && cdataSections.match(element)) {
                            writeCDATA((Text) node, element);
                            
                        } else {
                            writeText((Text) node);
                        }
                        break;
                    case COMMENT:
                        writeComment((Comment) node);
                        break;
                    case PROCESSING_INSTRUCTION:
                        writeProcessingInstruction((ProcessingInstruction) node);
                        break;
                    case ELEMENT:
                        writeElement((Element) node);
                        break;
                    }

                    // The blank line goes between children only: next is null after the last one.
                    if (state.layout == Layout.VERTICAL && addOpenLines &&
                        next != null)
                    {
                        out.write('\n');
                    }
                }
            }

            writeEndTag(elementTag, element);
        }

        // Pops the element's State. The local state variable is still used below.
        popElement();

        // Only a wrapped line this element created, as a horizontal element under a non-horizontal
        // parent, is flushed here. A shared line from a horizontal parent is flushed by the
        // ancestor that owns it.
        if (state.wrappedLine != null &&
            state.wrappedLine != parentState.wrappedLine)
        {
            state.wrappedLine.flush();
        }
    }

    protected void writeStartTag(String elementTag,
                                 Element element)
        throws IOException
    {
        // @Overrides DocumentWriter.#writeStartTag.

        State state = topState();

        // Save the Element tag for use by writeAttribute.
        state.elementTag = elementTag;

        // Inside a wrapped line the start tag is buffered. A vertical element can only get here by
        // inheriting a horizontal parent's line, and it then flushes and drops that line so its
        // attributes and children are written directly.
        if (state.wrappedLine != null) {
            WrappedLine wrappedLine = state.wrappedLine;

            wrappedLine.addElement(element);
            wrappedLine.add('<');
            wrappedLine.add(elementTag);

            if (state.layout == Layout.VERTICAL) {
                wrappedLine.flush();
                state.wrappedLine = null;
            }

        } else {
            ((LineWriter) out).writingElement(element);
            out.write('<');
            out.write(elementTag);
        }
    }

    protected void writeAttribute(String name,
                                  String value)
        throws IOException
    {
        // @Overrides DocumentWriter.#writeAttribute.

        StringBuilder buffer = new StringBuilder();

        // The attribute is built as one `name="escaped"` string so it is never split across lines.
        buffer.append(name);
        buffer.append("=\"");

        char[] chars = value.toCharArray();

        textHelper.escapeXML(/*isAttributeValue*/true,
                             chars, 0, chars.length, 
                             buffer);

        buffer.append('"');

        State state = topState();

        // In a wrapped line, where to break is left to WrappedLine; addSpace supplies the
        // separator.
        if (state.wrappedLine != null) {
            state.wrappedLine.addSpace();
            state.wrappedLine.add(buffer.toString());

        } else {
            int indent;

            // Under a vertical parent, continuation lines align with the first attribute. For
            // example, lineFirst 4 and tag "item" give 4 + 1 ('<') + 4 + 1 (space) = 10. Otherwise
            // they are indented one level.
            if (state.parentIsVertical) {
                indent = state.lineFirst + 1 + state.elementTag.length() + 1;

            } else {
                indent = state.lineFirst + this.indent;
            }

            int column = ((LineWriter) out).getColumnNumber();

            // A break is written only when already past the continuation column and the space plus
            // the attribute would pass lineEnd. For example, column 70, length 15 and lineEnd 80
            // give 86 > 80. The column > indent test stops an overlong attribute from forcing a
            // new line on every call.
            if ((column > indent) && 
                (column + 1 + buffer.length() > state.lineEnd))
            {
                ((LineWriter) out).writeIndent(indent);

            } else {
                out.write(' ');
            }

            out.write(buffer.toString());
        }
    }

    protected void writeEmptyEndTag(String elementTag,
                                    Element element)
        throws IOException
    {
        // @Overrides DocumentWriter.#writeEmptyEndTag.

        State state = topState();
        // The State on top must be this element's, pushed by pushElement. The same check appears
        // in hasEmptyContentType and writeEndTag.
        assert(element == state.element);        

        // In interoperability mode, only elements whose content type is EMPTY use ` />`. Other
        // childless elements get an explicit `></tag>` pair. Otherwise the compact `/>` is used.
        if (favorInteroperability) {
            if (hasEmptyContentType(element)) {
                if (state.wrappedLine != null) {
                    state.wrappedLine.add(" />");
                } else {
                    out.write(" />");
                }
                
            } else {
                if (state.wrappedLine != null) {
                    state.wrappedLine.add("></");
                    state.wrappedLine.add(elementTag);
                    state.wrappedLine.add('>');
                } else {
                    out.write("></");
                    out.write(elementTag);
                    out.write('>');
                }
            }
            
        } else {
            if (state.wrappedLine != null) {
                state.wrappedLine.add("/>");
            } else {
                out.write("/>");
            }
        }
    }

    protected boolean hasEmptyContentType(Element element)
    {
        // XHTML elements use the base writer's rule. Other elements use the declared or guessed
        // content type of the current State.
        if (element.getNamespace() == Namespace.XHTML) {
            return super.hasEmptyContentType(element);

        } else {
            State state = topState();
            assert(element == state.element);        

            ContentType contentType = state.getElementContentType();
            return (contentType == ContentType.EMPTY);
        }
    }

    protected void writeEndTag(String elementTag,
                               Element element)
        throws IOException
    {
        // @Overrides DocumentWriter.#writeEndTag.

        State state = topState();
        assert(element == state.element);

        // Vertical layout puts the end tag on its own line at lineFirst, the column of the
        // matching start tag.
        if (state.wrappedLine != null) {
            state.wrappedLine.add("</");
            state.wrappedLine.add(elementTag);
            state.wrappedLine.add('>');

        } else {
            if (state.layout == Layout.VERTICAL) {
                ((LineWriter) out).writeIndent(state.lineFirst);
            }

            out.write("</");
            out.write(elementTag);
            out.write('>');
        }
    }

    protected void writeCDATA(Text text,
                              Element element)
        throws IOException
    {
        // @Overrides DocumentWriter.#writeCDATA.

        String startDelim;
        String endDelim;

        Name name = element.getName();

        if (favorInteroperability &&
            (name == Name.SCRIPT || name == Name.STYLE))
        {
            startDelim = "/*<![CDATA[*/";
            endDelim = "/*]]>*/";

        } else {
            startDelim = "<![CDATA[";
            endDelim = "]]>";
        }

        String s = text.getText();

        // Text containing "]]>" cannot fit in one CDATA section, so it falls back to escaped text.
        if (s.indexOf("]]>") < 0) {
            State state = topState();

            // Flushing before the raw body keeps the output in order and leaves the CDATA content
            // unwrapped.
            if (state.wrappedLine != null) {
                state.wrappedLine.add(startDelim);
                state.wrappedLine.flush();
                
            } else {
                out.write(startDelim);
            }

            out.write(s);
            out.write(endDelim);

        } else {
            writeText(text);
        }
    }

    protected void writeText(Text text)
        throws IOException
    {
        // @Overrides DocumentWriter.#writeText.

        StringBuilder buffer = new StringBuilder();
        
        // The text is escaped once here, whichever path is then taken.
        textHelper.escapeXML(/*isAttributeValue*/false,
                             text.getTextChars(), 0, text.getTextLength(), 
                             buffer);

        State state = topState();

        // Buffered text goes to the wrapped line through addAll, while markup tokens use add.
        if (state.wrappedLine != null) {
            state.wrappedLine.addAll(buffer.toString());
        } else {
            out.write(buffer.toString());
        }
    }

    // ......................................................................

    protected enum Layout
    {
        /**
         * Children each start on their own indented line, and the end tag gets its own line too.
         */
        VERTICAL,
        /**
         * Content flows through a WrappedLine bounded by lineFirst and lineEnd.
         */
        HORIZONTAL,
        /**
         * Content is written as it is, without indentation or wrapping. Used for data and empty
         * content types and for space-preserving content.
         */
        VERBATIM
    }

    /**
     * Formatting context of one open element or inclusion. pushElement and pushInclusion fill it
     * from the parent's State.
     */
    protected final class State
    {
        public Element element;
        public ElementType elementType;

        /**
         * Parallel arrays. pushElement finds an element's declared type by identity match in its
         * parent's childElements.
         */
        public Element[] childElements;
        public ElementType[] childElementTypes;

        /**
         * True when xml:space resolves to "preserve". Inherited when the element has no value of
         * its own.
         */
        public boolean hasPreserveSpace;

        /**
         * Read by writeAttribute to choose the column for continuation lines.
         */
        public boolean parentIsVertical;
        public Layout layout;
        /**
         * lineFirst is the column of this element's start tag; lineEnd is the rightmost column to
         * fill.
         */
        public int lineFirst;
        public int lineEnd;
        /**
         * Non-null only while content is being flowed. Horizontal children share their parent's
         * instance.
         */
        public WrappedLine wrappedLine;
        /**
         * Set by writeStartTag so writeAttribute can measure the tag length.
         */
        public String elementTag;

        public ContentType getElementContentType()
        {
            return getElementContentType(null/*wasGuessed*/);
        }

        public ContentType getElementContentType(boolean[] wasGuessed)
        {
            // The content type is guessed from the element's own children when the document type
            // is the any type or no specific element type is known. Otherwise the declared type is
            // used.
            if (guessContentType || 
                elementType == null || elementType instanceof AnyElementType) 
            {
                // wasGuessed is optional. When given, slot 0 reports which branch ran.
                if (wasGuessed != null) {
                    wasGuessed[0] = true;
                }

                return ContentTypeUtil.guessContentType(element);

            } else {
                if (wasGuessed != null) {
                    wasGuessed[0] = false;
                }

                return elementType.getElementContentType();
            }
        }
    }

    /**
     * Pseudo-parent of the root element, with no element and no child table.
     */
    protected State createInitialState()
    {
        State state = new State();

        // faked root parent info.
        state.element = null;
        state.elementType = null;

        state.childElements = null;
        state.childElementTypes = null;

        state.hasPreserveSpace = false;

        // The vertical pseudo-parent makes the root an ordinary vertical child, so root attributes
        // align after its tag.
        state.parentIsVertical = true;
        state.layout = Layout.VERTICAL;
        // lineFirst is set to -indent so that the root Element starts
        // at column 0.
        state.lineFirst = -indent;
        // The root pseudo-state takes the full maxLineLength without going through computeLineEnd.
        state.lineEnd = maxLineLength;
        state.wrappedLine = null;
        state.elementTag = null;

        return state;
    }

    protected void pushElement(Element element)
    {
        // @Overrides DocumentWriter.pushElement.

        super.pushElement(element);

        // super.pushElement does not push onto this stack, so topState() is still the parent here.
        State parentState = topState();

        State state = new State();
        state.element = element;
        
        ElementType elementType = null;

        // A non-root element looks up its type in the parent's table. The root asks the document
        // type. An element not found in the table falls back to AnyElementType.
        if (parentState.element != null) {
            Element[] childElements = parentState.childElements;

            for (int i = 0; i < childElements.length; ++i) {
                if (childElements[i] == element) {
                    elementType = parentState.childElementTypes[i];
                    break;
                }
            }

        } else {
            // root Element.
            elementType = documentType.getElementType(element);
        }

        state.elementType = (elementType == null)? 
            AnyElementType.INSTANCE : elementType;

        // getStructure fills structure. If the element does not fit its type, a LaxElementType
        // wrapper is used and asked again.
        if (!state.elementType.getStructure(element, 
                                            /*trimWhiteSpace*/false,
                                            structure))
        {
            state.elementType = new LaxElementType(state.elementType);
            state.elementType.getStructure(element, 
                                           /*trimWhiteSpace*/false,
                                           structure);
        }        

        // Items are indexed by child node position, so item i pairs with element.getChild(i).
        // Field items are the element children.
        Item[] items = structure.childNodeItems;
        int count = structure.childNodeItemCount;

        // Two passes: count the fields to size the arrays, then fill them in child order.
        int fieldCount = 0;

        for (int i = 0; i < count; ++i) {
            if (items[i] instanceof Field) {
                ++fieldCount;
            }
        }

        state.childElements = new Element[fieldCount];
        state.childElementTypes = new ElementType[fieldCount];

        int fieldIndex = 0;

        for (int i = 0; i < count; ++i) {
            if (items[i] instanceof Field) {
                Element child = (Element) element.getChild(i);
                ElementType childElementType;

                childElementType = state.elementType.getChildElementType((Field) items[i], child);
                if (childElementType == null) {
                    childElementType = AnyElementType.INSTANCE;
                }

                state.childElements[fieldIndex] = child;
                state.childElementTypes[fieldIndex] = childElementType;

                ++fieldIndex;
            }
        }

        // The lookup uses the element's own attribute or its default. If both are absent it tries
        // the declared default, and otherwise inherits the parent's flag. After trimming, only
        // "preserve" turns the flag on, so "default" turns it off.
        String s = getElementAttribute(element, elementType, 
            Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);

        if (s == null) {
            state.hasPreserveSpace = parentState.hasPreserveSpace;
        } else {
            s = s.trim();
            state.hasPreserveSpace = s.equals("preserve");
        }

        state.parentIsVertical = (parentState.layout == Layout.VERTICAL);

        // Data and empty content are verbatim. Element-only content is vertical, unless the type
        // was guessed and space is preserved. Mixed content is horizontal, or verbatim when space
        // is preserved.
        ContentType contentType = state.getElementContentType(guessed);
        boolean wasGuessed = guessed[0];

        switch (contentType) {
        case DATA:
        case EMPTY:
            state.layout = Layout.VERBATIM;
            break;

        case ELEMENT_ONLY:
            if (wasGuessed && state.hasPreserveSpace) {
                state.layout = Layout.VERBATIM;
            } else {
                state.layout = Layout.VERTICAL;
            }
            break;

        default:
            if (state.hasPreserveSpace) {
                state.layout = Layout.VERBATIM;
            } else {
                state.layout = Layout.HORIZONTAL;
            }
            break;
        }

        // Under a horizontal parent, empty elements are forced horizontal. A horizontal child
        // shares the parent's line range, while other layouts move one level in. Every child
        // inherits the parent's wrapped line, which writeStartTag or the '>' step drops for
        // vertical and verbatim children.
        if (parentState.layout == Layout.HORIZONTAL) {
            // Absolutely force EmptyElements to horizontal layout.
            if (isEmptyElement(element)) {
                state.layout = Layout.HORIZONTAL;
            }

            if (state.layout == Layout.HORIZONTAL) {
                state.lineFirst = parentState.lineFirst;
                state.lineEnd = parentState.lineEnd;

            } else {
                state.lineFirst = parentState.lineFirst + indent;
                state.lineEnd = computeLineEnd(state.lineFirst);
            }

            state.wrappedLine = parentState.wrappedLine;

        } else {
            // Under a vertical or verbatim parent the child moves one level in. Only a horizontal
            // child starts its own WrappedLine over its range.
            state.lineFirst = parentState.lineFirst + indent;
            state.lineEnd = computeLineEnd(state.lineFirst);

            if (state.layout == Layout.HORIZONTAL) {
                state.wrappedLine = new WrappedLine((LineWriter) out,
                                                    state.lineFirst, 
                                                    state.lineEnd);
            } else {
                state.wrappedLine = null;
            }
        }

        pushState(state);
    }

    protected static String getElementAttribute(Element element,
                                                ElementType elementType,
                                                Name name,
                                                AttributeDefaultValue defaultValue)
    {
        // Looks up the attribute on the element, using defaultValue. If that yields null, it falls
        // back on the element type's declared default formatted for this element. Returns null
        // when neither exists.
        String s = AttributeUtil.getAttribute(element, name, defaultValue);

        if (s == null && elementType != null) {
            Data data = elementType.getAttributeDefaultValue(name);

            if (data != null) {
                s = data.formatData(element);
            }
        }

        return s;
    }

    protected int computeLineEnd(int lineFirst)
    {
        // Guarantees at least minAvailable usable columns however deep the indent goes. With
        // maxLineLength 80, minAvailable is max(40, 53) = 53. lineFirst 10 leaves 70 columns and
        // returns 80, while lineFirst 40 leaves 40 and returns 93. With wrapping off, 2 *
        // Integer.MAX_VALUE overflows to -2, minAvailable becomes 40, and the result stays
        // Integer.MAX_VALUE.
        final int minAvailable = Math.max(MIN_LINE_LENGTH, 2 * maxLineLength / 3);

        if (maxLineLength - lineFirst < minAvailable) {
            return lineFirst + minAvailable;
        } else {
            return maxLineLength;
        }
    }

    protected void popElement()
    {
        // @Overrides DocumentWriter.#popElement.

        // Pops State pushed by pushElement.
        popState();

        super.popElement();
    }

    // ......................................................................

    protected void pushInclusion(Inclusion inclusion,
                                 Node firstNode, 
                                 Node lastNode,
                                 Node[] nodes)
    {
        // The inclusion state keeps the parent's element but builds a child-type table that
        // reflects the substituted nodes.
        State parentState = topState();

        State state = new State();

        state.element = parentState.element;
        state.elementType = parentState.elementType;

        if (state.elementType == null) {
            state.elementType = AnyElementType.INSTANCE;
        }

        // At document level there is no parent structure, so each included element gets its type
        // from the document type, or AnyElementType.
        if (state.element == null) {
            int count = 0;

            for (int i = 0; i < nodes.length; ++i) {
                if (nodes[i].getType() == Node.Type.ELEMENT) {
                    ++count;
                }
            }

            state.childElements = new Element[count];
            state.childElementTypes = new ElementType[count];

            int elementIndex = 0;

            for (int i = 0; i < nodes.length; ++i) {
                Node node = nodes[i];
                if (node.getType() != Node.Type.ELEMENT) {
                    continue;
                }

                Element child = (Element) node;
                ElementType childElementType;

                childElementType = documentType.getElementType(child);
                if (childElementType == null) {
                    childElementType = AnyElementType.INSTANCE;
                }

                state.childElements[elementIndex] = child;
                state.childElementTypes[elementIndex] = childElementType;

                ++elementIndex;
            }

        } else {
            // Children of the Element, with the included nodes in place
            // of [firstNode, lastNode].
            ArrayList<Node> list = new ArrayList<Node>();

            Node node = state.element.getFirstChild();
            
            while (node != null) {
                // Builds the parent's child list with the range replaced. For children A, B, C, D,
                // range B..C and nodes [X], the list is [A, X, D].
                if (node == firstNode) {
                    // Replace [firstNode, lastNode] by nodes[].

                    for (int i = 0; i < nodes.length; ++i) {
                        list.add(nodes[i]);
                    }

                    // Jumping to lastNode makes the getNextSibling below continue after the range.
                    node = lastNode;
                
                } else {
                    list.add(node);
                }

                node = node.getNextSibling();
            }

            Node[] a = new Node[list.size()];
            list.toArray(a);

            int count = 0;
            for (int i = 0; i < a.length; ++i) {
                if (a[i].getType() == Node.Type.ELEMENT) {
                    ++count;
                }
            }

            state.childElements = new Element[count];
            state.childElementTypes = new ElementType[count];

            int elementIndex = 0;
            Item[] items = null;

            Attribute[] attrs = state.element.getAllAttributes();

            // Structure is computed over the substituted list. If it does not fit, items stays
            // null and every child gets AnyElementType.
            if (state.elementType.getStructure(attrs, attrs.length, 
                                               a, a.length,
                                               /*trimWhiteSpace*/false, 
                                               this.structure)) 
            {
                items = this.structure.childNodeItems;
            }

            for (int i = 0; i < a.length; ++i) {
                node = a[i];
                if (node.getType() != Node.Type.ELEMENT) {
                    continue;
                }

                Element child = (Element) node;
                ElementType childElementType = null;

                if (items != null) {
                    // items and a share indexes, so i is the position in the substituted list, not
                    // the element count.
                    childElementType = state.elementType.getChildElementType((Field) items[i], child.getName());
                }

                if (childElementType == null) {
                    childElementType = AnyElementType.INSTANCE;
                }

                state.childElements[elementIndex] = child;
                state.childElementTypes[elementIndex] = childElementType;

                ++elementIndex;
            }
        }

        // Formatting is copied unchanged, so included nodes indent and wrap exactly like the
        // siblings they replace.
        state.hasPreserveSpace = parentState.hasPreserveSpace;

        state.parentIsVertical = parentState.parentIsVertical;
        state.layout = parentState.layout;
        state.lineFirst = parentState.lineFirst;
        state.lineEnd = parentState.lineEnd;
        state.wrappedLine = parentState.wrappedLine;
        state.elementTag = parentState.elementTag;

        pushState(state);
    }

    protected void popInclusion()
    {
        popState();
    }

    // ......................................................................

    protected void pushState(State state)
    {
        if (this.stateStackSize >= this.stateStack.length) {
            // Capacity doubles, with a minimum of 10, then existing entries are copied.
            State[] a = new State[Math.max(10, this.stateStack.length * 2)];
            System.arraycopy(this.stateStack, 0, a, 0, this.stateStack.length);
            this.stateStack = a;
        }

        this.stateStack[this.stateStackSize++] = state;
    }

    protected void popState()
    {
        // The slot is cleared so the popped State, with its element and wrapped line, is no longer
        // referenced. Popping an empty stack throws.
        this.stateStack[--this.stateStackSize] = null;
    }

    protected State topState()
    {
        // The stack must not be empty. The write methods push the root pseudo-state so this always
        // has an entry during output.
        return this.stateStack[this.stateStackSize - 1];
    }
}
