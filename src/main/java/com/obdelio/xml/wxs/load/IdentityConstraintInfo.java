/*
 * Base for key, keyref and unique. init reads the name and parses xpath attributes from selector
 * and field children, rejecting absolute paths, and for a selector also paths that select
 * attributes. Accepted field paths are appended in document order. Subclasses supply
 * toIdentityConstraint, and sameXPaths lets them compare the paths of two constraints.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.Path;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.wxs.validate.IdentityConstraint;

// Superclass for { key, keyref, unique }.
abstract class IdentityConstraintInfo extends Info
{
    // Obtained from a xs:selector child.
    public XPath selector;

    // Obtained from a xs:field child.
    public XPath[] fields;

    protected IdentityConstraintInfo(Info parent)
    {
        super(parent);

        this.selector = null;
        this.fields = null;
    }

    /**
     * Grows the array by one with a copy, so field order follows the document.
     */
    public void add(XPath xpath)
    {
        if (this.fields == null) {
            this.fields = new XPath[] {xpath};
        } else {
            XPath[] tmp = new XPath[this.fields.length + 1];
            System.arraycopy(this.fields, 0, tmp, 0, this.fields.length);
            tmp[this.fields.length] = xpath;
            this.fields = tmp;
        }
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext ctx, SchemaErrors errors,
                     SchemaErrors errors2)
    {
        super.init(element, schemaInfo, ctx, errors, errors2);

        this.name = getNCNameAttribute(element, _NAME, schemaInfo.targetNamespace,
                                       null);

        for (Node i = element.getFirstChild(); i != null; i = i.getNextSibling())
        {
            if (i.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) i;
            Name name2 = child.getName();

            if (name2 == XSD_FIELD) {
                // A field or selector without an xpath attribute is skipped, and no error is
                // reported here.
                String str = child.getAttribute(_XPATH);
                if (str != null) {
                    XPath xpath = XPath.fromString(str, child);
                    // A path that does not parse, or that fails checkXPath, is reported as
                    // c-fields-xpaths and not added.
                    if ((xpath != null) && checkXPath(xpath, false)) {
                        add(xpath);
                    } else {
                        errors2.append(this, "c-fields-xpaths",
                                       "invalidXPath", str);
                    }
                }

            } else if (name2 == XSD_SELECTOR) {
                String str = child.getAttribute(_XPATH);
                if (str != null) {
                    this.selector = XPath.fromString(str, child);
                    if ((this.selector == null) || !checkXPath(this.selector, true))
                    {
                        errors2.append(this, "c-selector-xpath",
                                       "invalidXPath", str);
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------

    // Rejects absolute paths and, for a selector, paths selecting attributes.
    private static boolean checkXPath(XPath xpath, boolean isSelector)
    {
        // Every alternative in the expression is checked, and a single failing one rejects the
        // whole expression.
        Path[] paths = xpath.getPaths();

        for (int i = 0; i < paths.length; ++i) {
            Path path = paths[i];
            if (path.isAbsolute()) {
                return false;
            }

            if (isSelector && path.isSelectingAttributes()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Field order is ignored: both arrays must have the same length, and each field here must
     * equal some field of the other; for example, [a, b] matches [b, a].
     */
    protected boolean sameXPaths(IdentityConstraintInfo other)
    {
        // Passes when both selectors are null or when they are equal.
        if (((this.selector == null) && (other.selector != null)) ||
            ((this.selector != null) && !this.selector.equals(other.selector)))
        {
            return false;
        }

        // Two null arrays match; a null array never matches a non-null one.
        if ((this.fields == null) || (other.fields == null)) {
            return (this.fields == other.fields);
        }

        if (this.fields.length != other.fields.length) {
            return false;
        }

        for (int i = 0; i < this.fields.length; ++i)
        {
            XPath p1 = this.fields[i];

            boolean found = false;
            for (int j = 0; j < other.fields.length; ++j)
            {
                XPath p2 = other.fields[j];
                if (p1.equals(p2)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }

    public abstract IdentityConstraint toIdentityConstraint(LoadState state);
}
