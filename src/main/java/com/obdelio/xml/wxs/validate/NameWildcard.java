package com.obdelio.xml.wxs.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.validate.NameClass;

import java.io.Serializable;

/**
 * A wildcard has one of three forms. Both fields null means ANY. A non-null excludedNamespace
 * matches every qualified name outside that namespace, so excluding NONE means any qualified name.
 * A non-null includedNamespaces matches only the listed namespaces, where NONE stands for
 * unqualified names. No constructor sets both fields.
 */
public class NameWildcard implements NameClass, Serializable {
    /**
     * Returns the specificity of this name class.  The specificity is
     * zero, that is, a low priority (the lowest possible specificity) if
     * this name class is of type <code>ANY</code> (i.e.
     * <code>{excludedNamespace}</code> and
     * <code>{includedNamespaces}</code> are both null).
     *
     * @return specificity.
     */
    public int getSpecificity() {
        // Exclusion ranks 1, above ANY (0) and below every list. A list of 2 namespaces gives
        // MAX_VALUE - 2, which ranks above a list of 3 at MAX_VALUE - 3.
        if (excludedNamespace != null) {
            return 1;
        }

        if (includedNamespaces != null) {
            // The shorter the list, the more specific.
            return Integer.MAX_VALUE - includedNamespaces.length;
        }

        // Any.
        return 0;
    }

    /**
     * Returns true if and only if the specified name is matched by this
     * name class.
     *
     * @param a_name name to be tested.
     * @return true if and only if name matches.
     */
    public boolean match(Name a_name) {
        if (excludedNamespace != null) {
            Namespace namespace = a_name.namespace;
            // Unqualified names never match an exclusion wildcard, whatever namespace is excluded.
            // Namespaces are compared by reference throughout this class.
            return namespace != excludedNamespace && namespace != Namespace.NONE;
        }

        if (includedNamespaces != null) {
            Namespace namespace = a_name.namespace;
            for (int i = 0; i < includedNamespaces.length; ++i) {
                if (namespace == includedNamespaces[i]) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Returns the hash code for this object.
     *
     * @return hash code for this object.
     */
    public int hashCode() {
        // Hashing is consistent with equals. Identity hashes match the reference comparison, and
        // XOR ignores order, just as equals compares the lists without regard to order.
        if (excludedNamespace != null) {
            return System.identityHashCode(excludedNamespace);
        }

        if (includedNamespaces != null) {
            int m = 0;
            for (int i = 0; i < includedNamespaces.length; ++i) {
                m ^= System.identityHashCode(includedNamespaces[i]);
            }
            return m;
        }

        return 0;
    }

    /**
     * Compares this object for equality with the specified object.
     *
     * @param o object to be compared to this object.
     * @return true if and only if objects are equal.
     */
    public boolean equals(Object o) {
        if (o == null || !(o instanceof NameWildcard)) {
            return false;
        }
        NameWildcard other = (NameWildcard) o;

        // An exclusion never equals a list or ANY, because those forms have a null
        // excludedNamespace.
        if (excludedNamespace != null) {
            return other.excludedNamespace == excludedNamespace;
        }

        if (includedNamespaces != null) {
            if (other.includedNamespaces == null ||
                    other.includedNamespaces.length !=
                    includedNamespaces.length) {
                return false;
            }

            // The lengths are already equal, so only each of our namespaces is looked up in the
            // other list.
            final int n = includedNamespaces.length;
            for (int i = 0; i < n; ++i) {
                Namespace namespace = includedNamespaces[i];

                boolean found = false;
                for (int j = 0; j < n; ++j) {
                    if (other.includedNamespaces[j] == namespace) {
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

        // Neither excludedNamespace nor includedNamespaces!.
        return other.excludedNamespace == null &&
                other.includedNamespaces == null;
    }

    ///////////////////////////////////////////////////////////////////////

    /**
     * Returns the union of this wildcard and the specified one, or null
     * if this union cannot be expressed as a NameWildcard.
     */
    public NameWildcard union(NameWildcard other) {
        if (equals(other)) {
            return this;
        }

        // ANY absorbs any operand in a union.
        if ((excludedNamespace == null && includedNamespaces == null) ||
                (other.excludedNamespace == null &&
                        other.includedNamespaces == null)) {
            return ANY;
        }

        /*
         * Here we know that this and other are not equal and that
         * neither this nor other are of type ANY.
         */

        if (includedNamespaces != null &&
                other.includedNamespaces != null) {
            // The first part of the array holds our list unchanged, and other's entries not
            // already in it are appended after. For example, {a, b} union {b, c} fills 3 of 4
            // slots with {a, b, c}, and the array is then trimmed.
            Namespace[] namespaces = new Namespace[includedNamespaces.length +
                    other.includedNamespaces.length];

            int n = includedNamespaces.length;
            System.arraycopy(includedNamespaces, 0, namespaces, 0, n);

            for (int j = 0; j < other.includedNamespaces.length; ++j) {
                Namespace namespace = other.includedNamespaces[j];

                boolean found = false;
                for (int i = 0; i < includedNamespaces.length; ++i) {
                    if (namespace == includedNamespaces[i]) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    namespaces[n++] = namespace;
                }
            }

            if (n != namespaces.length) {
                Namespace[] tmp = new Namespace[n];
                System.arraycopy(namespaces, 0, tmp, 0, n);
                namespaces = tmp;
            }

            return new NameWildcard(namespaces);
        } else if (excludedNamespace != null &&
                other.excludedNamespace != null) {
            // Two different excluded namespaces: any qualified name is
            // matched by one of them.
            return NAMESPACE_NOT_NONE;
        } else if ((excludedNamespace != null &&
                other.includedNamespaces != null) ||
                (includedNamespaces != null &&
                        other.excludedNamespace != null)) {
            // Union is symmetric, so the operands are ordered here with op1 as the exclusion and
            // op2 as the list.
            NameWildcard op1;
            NameWildcard op2;
            if (excludedNamespace != null) {
                op1 = this;
                op2 = other;
            } else {
                op1 = other;
                op2 = this;
            }

            // op1 excludes a real namespace X, so it already matches every qualified name except
            // X. If the list holds X, the union covers all qualified names, and NONE in the list
            // adds unqualified ones, giving ANY. If the list avoids X and NONE, op1 alone covers
            // it. If the list avoids X but holds NONE, the union is every name except X-qualified
            // ones, which no single wildcard expresses, hence null.
            if (op1.excludedNamespace != Namespace.NONE) {
                boolean disjoint = true;
                boolean hasNoNamespace = false;

                for (int i = 0; i < op2.includedNamespaces.length; ++i) {
                    Namespace namespace = op2.includedNamespaces[i];
                    if (op1.excludedNamespace == namespace) {
                        // I.e. op2 contains excluded namespace (not
                        // disjoint).
                        disjoint = false;
                    } else if (Namespace.NONE == namespace) {
                        hasNoNamespace = true;
                    }
                }

                if (!disjoint) {
                    return hasNoNamespace ? ANY : NAMESPACE_NOT_NONE;
                }

                return hasNoNamespace ? null : op1;
            } else {
                // op1.excludedNamespace == NONE.
                boolean hasNoNamespace = false;
                for (int i = 0; i < op2.includedNamespaces.length; ++i) {
                    if (Namespace.NONE == op2.includedNamespaces[i]) {
                        hasNoNamespace = true;
                        break;
                    }
                }

                return hasNoNamespace ? ANY : NAMESPACE_NOT_NONE;
            }
        }

        return null;
    }

    /**
     * Returns the intersection of this wildcard and the specified one, or
     * null if this intersection is empty or cannot be expressed as a
     * NameWildcard.
     */
    public NameWildcard intersection(NameWildcard other) {
        if (equals(other)) {
            return this;
        }

        // ANY is neutral in an intersection, so the other operand is returned unchanged.
        if (excludedNamespace == null && includedNamespaces == null) {
            return other;
        }

        if (other.excludedNamespace == null &&
                other.includedNamespaces == null) {
            return this;
        }

        /*
         * Here we know that this and other are not equal and that
         * neither this nor other are of type ANY.
         */

        if ((excludedNamespace != null &&
                other.includedNamespaces != null) ||
                (includedNamespaces != null &&
                        other.excludedNamespace != null)) {
            NameWildcard op1;
            NameWildcard op2;
            if (excludedNamespace != null) {
                op1 = this;
                op2 = other;
            } else {
                op1 = other;
                op2 = this;
            }

            // Exclusion intersected with a list keeps each listed namespace that is neither the
            // excluded one nor NONE. NONE is dropped because exclusions never match unqualified
            // names. For example, not-X with {X, Y, NONE} gives {Y}.
            Namespace[] namespaces = new Namespace[op2.includedNamespaces.length];
            int n = 0;
            for (int i = 0; i < op2.includedNamespaces.length; ++i) {
                Namespace namespace = op2.includedNamespaces[i];

                if (namespace != op1.excludedNamespace &&
                        namespace != Namespace.NONE) {
                    namespaces[n++] = namespace;
                }
            }

            if (n != namespaces.length) {
                Namespace[] tmp = new Namespace[n];
                System.arraycopy(namespaces, 0, tmp, 0, n);
                namespaces = tmp;
            }

            return new NameWildcard(namespaces);
        } else if (includedNamespaces != null &&
                other.includedNamespaces != null) {
            // The result cannot be longer than the shorter list. For example, {a, b, c}
            // intersected with {b, d} gives {b}, and the 2-slot array is trimmed to 1.
            Namespace[] namespaces =
                    new Namespace[Math.min(includedNamespaces.length,
                            other.includedNamespaces.length)];

            int n = 0;
            for (int j = 0; j < other.includedNamespaces.length; ++j) {
                Namespace namespace = other.includedNamespaces[j];

                boolean found = false;
                for (int i = 0; i < includedNamespaces.length; ++i) {
                    if (namespace == includedNamespaces[i]) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    namespaces[n++] = namespace;
                }
            }

            if (n == 0) {
                // Intersection is empty!.
                return null;
            }

            if (n != namespaces.length) {
                Namespace[] tmp = new Namespace[n];
                System.arraycopy(namespaces, 0, tmp, 0, n);
                namespaces = tmp;
            }

            return new NameWildcard(namespaces);
        } else if ((excludedNamespace != null &&
                excludedNamespace != Namespace.NONE) &&  // i.e. not ##local.
                other.excludedNamespace == Namespace.NONE) {
            // other.excludedNamespace == ##local.
            return this;
        } else if ((other.excludedNamespace != null &&
                other.excludedNamespace !=
                        Namespace.NONE) &&  // i.e. not ##local.
                excludedNamespace == Namespace.NONE) {
            // this.excludedNamespace == ##local.
            return other;
        }

        return null;
    }

    /**
     * Tells whether every name matched by this wildcard is also matched
     * by the specified one.
     */
    public boolean isSubsetOf(NameWildcard other) {
        // Every wildcard is a subset of ANY.
        if (other.excludedNamespace == null &&
                other.includedNamespaces == null) {
            return true;
        }

        if (excludedNamespace != null &&
                (excludedNamespace == other.excludedNamespace ||
                        other.excludedNamespace == Namespace.NONE)) {
            // i.e. same "##other", or other matches any qualified name.
            return true;
        }

        if (includedNamespaces != null) {
            // i.e. "ns1 ns2 ns3".

            if (other.includedNamespaces != null) {
                for (int i = 0; i < includedNamespaces.length; ++i) {
                    Namespace namespace = includedNamespaces[i];

                    boolean found = false;
                    for (int j = 0; j < other.includedNamespaces.length; ++j) {
                        if (namespace == other.includedNamespaces[j]) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        return false;
                    }
                }
            } else {
                // A list fits inside an exclusion only if it names neither the excluded namespace
                // nor NONE.
                for (int i = 0; i < includedNamespaces.length; ++i) {
                    Namespace namespace = includedNamespaces[i];

                    if (other.excludedNamespace == namespace ||
                            Namespace.NONE == namespace) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    ///////////////////////////////////////////////////////////////////////

    /**
     * Constructs a NameWildcard which matches any name.  This is the
     * NameWildcard used by {@link #ANY}.
     */
    public NameWildcard() {
        excludedNamespace = null;
        includedNamespaces = null;
    }

    /**
     * Constructs a NameWildcard which matches any qualified name with
     * namespace different from the specified namespace.  This is the
     * NameWildcard used by {@link #NAMESPACE_NOT_NONE}, whose
     * <code>namespace</code> is Namespace.NONE.
     */
    public NameWildcard(Namespace a_namespace) {
        excludedNamespace = a_namespace;
        includedNamespaces = null;
    }

    /**
     * Constructs a NameWildcard which matches any name with namespace
     * URI's in the specified set of namespace URI's.
     */
    public NameWildcard(Namespace[] a_namespaces) {
        excludedNamespace = null;
        includedNamespaces = a_namespaces;
    }

    protected Namespace excludedNamespace;
    protected Namespace[] includedNamespaces;

    /**
     * NameWildcard which matches any name.  This corresponds to an
     * &lt;any namespace="##any"/&gt;.
     */
    public static final NameWildcard ANY = new NameWildcard();

    /**
     * Excludes NONE, so it matches every qualified name and no unqualified one.
     */
    public static final NameWildcard NAMESPACE_NOT_NONE =
            new NameWildcard(Namespace.NONE);

    protected static final Name A_NAME;

    static {
        // Holds a name in a fixed namespace other than NONE, so both ANY and NAMESPACE_NOT_NONE
        // match it.
        A_NAME =
                Name.get(
                        Namespace.get("http://www.obdelio.com/xmleditor/namespace/private"),
                        "x");
   }

    /**
     * Returns a sample name matched by this NameWildcard.
     */
    public Name getSampleName() {
        // An empty list or a non-list form falls back to A_NAME.
        if (includedNamespaces != null && includedNamespaces.length > 0) {
            return Name.get(includedNamespaces[0], "x");
        } else {
            return A_NAME;
        }
    }

    /**
     * Returns a short human-readable label describing this NameWildcard.
     */
    public String getLabel(NamespaceToPrefixes a_map) {
        // These locals shadow the fields of the same names.
        final Namespace excludedNamespace = this.excludedNamespace;
        if (excludedNamespace != null) {
            if (excludedNamespace == Namespace.NONE) {
                return Msg.msg("anyQualified");
            } else {
                StringBuilder sb = new StringBuilder();

                sb.append(Msg.msg("not"));
                sb.append(' ');
                sb.append(formatWildcard(excludedNamespace, a_map));

                return sb.toString();
            }
        } else {
            final Namespace[] includedNamespaces = this.includedNamespaces;
            if (includedNamespaces == null) {
                return "*";
            } else {
                StringBuilder sb = new StringBuilder();
                String or = null;

                for (int n = 0; n < includedNamespaces.length; ++n) {
                    Namespace namespace = includedNamespaces[n];

                    if (sb.length() > 0) {
                        sb.append(' ');
                        if (or == null) {
                            // Compute lazily.
                            or = Msg.msg("or");
                        }
                        sb.append(or);
                        sb.append(' ');
                    }

                    if (namespace == Namespace.NONE) {
                        sb.append(Msg.msg("anyUnqualified"));
                    } else {
                        sb.append(formatWildcard(namespace, a_map));
                    }
                }

                return sb.toString();
            }
        }
    }

    // "ns1:x" --> "ns1:*"; "x" --> "*".
    protected static final String formatWildcard(Namespace a_namespace,
                                                 NamespaceToPrefixes a_map) {
        // The local name is the single character "x", so dropping the last character of the
        // formatted name leaves only the prefix part. A formatted length of 1 means there is no
        // prefix.
        String prefix =
                Name.get(a_namespace, "x").format(true, a_map);

        int n = prefix.length();
        if (n == 1) {
            return "*";
        } else {
            return prefix.substring(0, n - 1) + '*';
        }
    }

    ///////////////////////////////////////////////////////////////////////

    public String toString() {
        StringBuilder sb = new StringBuilder();

        toString(sb);

        return sb.toString();
    }

    public void toString(StringBuilder a_sb) {
        a_sb.append("namespace='");

        // Every exclusion prints as "##other", including an exclusion of NONE.
        if (excludedNamespace != null) {
            a_sb.append("##other");
        } else if (includedNamespaces != null) {
            for (int i = 0; i < includedNamespaces.length; ++i) {
                if (i > 0) {
                    a_sb.append(' ');
                }

                if (includedNamespaces[i] == Namespace.NONE) {
                    a_sb.append("##local");
                } else {
                    a_sb.append(includedNamespaces[i]);
                }
            }
        } else {
            a_sb.append("##any");
        }

        a_sb.append('\'');
    }

    ///////////////////////////////////////////////////////////////////////

    /**
     * Returns a short HTML document describing this NameWildcard.
     *
     * @return a short HTML document.
     */
    public String getHTMLDescription(boolean a_isAttribute) {
        StringBuilder sb = new StringBuilder();

        getHTMLDescription(a_isAttribute, sb);

        return sb.toString();
    }

    /**
     * Sames as {@link #getHTMLDescription(boolean)} but the description
     * is appended to <code>a_sb</code>.
     */
    public void getHTMLDescription(boolean a_isAttribute, StringBuilder a_sb) {
        String what = (a_isAttribute ? Msg.msg("attribute") : Msg.msg("element"));

        if (excludedNamespace != null) {
            if (excludedNamespace == Namespace.NONE) {
                XMLText.escapeXML(Msg.msg("wildcard1", what), a_sb);
            } else {
                XMLText.escapeXML(Msg.msg("wildcard2", what), a_sb);
                a_sb.append(": \"");
                // URIs are escaped because the output is HTML.
                XMLText.escapeXML(excludedNamespace.uri, a_sb);
                a_sb.append('"');
            }
        } else if (includedNamespaces != null) {
            boolean first = true;
            boolean hasNoNamespace = false;

            for (int i = 0; i < includedNamespaces.length; ++i) {
                // NONE entries are left out of the URI list and reported once, after it.
                if (includedNamespaces[i] == Namespace.NONE) {
                    hasNoNamespace = true;
                    continue;
                }

                if (first) {
                    first = false;

                    XMLText.escapeXML(Msg.msg("wildcard3", what), a_sb);
                    a_sb.append(": ");
                } else {
                    a_sb.append(", ");
                }

                a_sb.append('"');
                XMLText.escapeXML(includedNamespaces[i].uri, a_sb);
                a_sb.append('"');
            }

            if (hasNoNamespace) {
                // The line break separates the unqualified note from the URI list when the list
                // has more than one entry.
                if (includedNamespaces.length > 1) {
                    a_sb.append("<br>\n");
                }

                XMLText.escapeXML(Msg.msg("wildcard4", what), a_sb);
            }
        } else {
            XMLText.escapeXML(Msg.msg("wildcard5", what), a_sb);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // NameClass.
    ///////////////////////////////////////////////////////////////////////

    /**
     * Tells whether this name class contains the specified name.
     *
     * @param a_name tested name.
     * @return true if given name is contained in this name class.
     */
    public boolean containsName(Name a_name) {
        return match(a_name);
    }


    /**
     * Returns true if this name class can match any name (wildcard
     * equivalent to ##any).
     *
     * @return true if this name class is a wildcard (equivalent
     * to ##any).
     */
    public boolean containsAnyName() {
        return excludedNamespace == null && includedNamespaces == null;
    }

    ///////////////////////////////////////////////////////////////////////
    // End of NameClass.
    ///////////////////////////////////////////////////////////////////////
}
