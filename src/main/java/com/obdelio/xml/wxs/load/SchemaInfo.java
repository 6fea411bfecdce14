/*
 * Holds one schema document's global components in identity maps keyed by Name, together with its
 * defaults: target namespace, element and attribute form, block and final. init reads the
 * xs:schema attributes and collects the namespace prefixes declared anywhere in the subtree. It
 * then walks the children, initialising each global declaration against the owner schema and
 * registering it by name, with duplicates reported under sch-props-correct.2. Include, import and
 * redefine children are handed to their own Info types, which may load further schemas. Imported
 * namespaces are recorded in a map created on first use.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.net.URL;
import java.util.IdentityHashMap;
import java.util.Iterator;

final class SchemaInfo extends Info
{
    // ---------------------------------------------------------------------
    // Reference properties
    // ---------------------------------------------------------------------

    public Namespace targetNamespace;
    /**
     * True when the constructor got a namespace other than NONE. It is cleared when the xs:schema
     * element declares its own targetNamespace.
     */
    public boolean inheritsTargetNamespace;
    public boolean attributeFormQualified = false;
    public boolean elementFormQualified = false;
    public int blockDefault = 0;
    public int finalDefault = 0;

    // Global component
    public IdentityHashMap<Name, TypeInfo> typeInfo = 
        new IdentityHashMap<Name, TypeInfo>();
    public IdentityHashMap<Name, ElementInfo> elementInfo = 
        new IdentityHashMap<Name, ElementInfo>();
    public IdentityHashMap<Name, AttributeInfo> attributeInfo = 
        new IdentityHashMap<Name, AttributeInfo>();
    public IdentityHashMap<Name, GroupInfo> groupInfo = 
        new IdentityHashMap<Name, GroupInfo>();
    public IdentityHashMap<Name, AttributeGroupInfo> attributeGroupInfo = 
        new IdentityHashMap<Name, AttributeGroupInfo>();
    public IdentityHashMap<Name, NotationInfo> notationInfo = 
        new IdentityHashMap<Name, NotationInfo>();

    // ---------------------------------------------------------------------
    // MODEL Properties
    // ---------------------------------------------------------------------

    public PrefixEntry[] declaredPrefixes = null;

    /**
     * Holds the element's source URL, or is empty when the element has none.
     */
    public URL[] sourceURLs = null;

    // All imported namespaces (by '<xs:import>' elements) 
    // ('included namespaces' by '<xs:include>' element ?)
    public IdentityHashMap<Namespace, Namespace> importedNamespaces = null;

    /**
     * Passes a null parent, so this Info is a root.
     */
    public SchemaInfo(Namespace targetNamespace) 
    {
        super(null);

        this.targetNamespace = targetNamespace;
        this.inheritsTargetNamespace = (targetNamespace != Namespace.NONE);
    }

    // <xs:schema>
    public void init(Element element, SchemaInfo ownerInfo, LoadContext loadCtx,
                     SchemaErrors fatalErrors, SchemaErrors errors)
    {
        super.init(element, ownerInfo, loadCtx, fatalErrors, errors);

        declaredPrefixes = loadDeclaredPrefixes(element);

        URL sourceURL = element.getSourceURL();
        if (sourceURL != null) {
            sourceURLs = new URL[] {sourceURL};
        } else {
            sourceURLs = new URL[0];
        }

        String targetNamespaceURI = 
            getNamespaceURIAttribute(element, _TARGET_NAMESPACE, null);
        // An explicit targetNamespace replaces the value given to the constructor.
        if (targetNamespaceURI != null) {
            targetNamespace = Namespace.get(targetNamespaceURI);
            inheritsTargetNamespace = false;
        }

        // Both forms default to unqualified when the attributes are absent.
        elementFormQualified = 
            getFormAttribute(element, _ELEMENT_FORM_DEFAULT, false);
        attributeFormQualified = 
            getFormAttribute(element, _ATTRIBUTE_FORM_DEFAULT, false);

        // Both defaults are 0 when the attributes are absent.
        blockDefault = getBlockAttribute(element, _BLOCK_DEFAULT, 0);
        finalDefault = getFinalAttribute(element, _FINAL_DEFAULT, 0);

        // Then the child components.

        for (Node child = element.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element c = (Element) child;
            Name name = c.getName();
            
            if (name == XSD_ELEMENT) {
                ElementInfo componentInfo = new ElementInfo(this);
                componentInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);

                // Unnamed declarations are not registered. put returns the previous entry, so a
                // duplicate replaces the earlier one in the map and the error is attached to the
                // later declaration.
                if (componentInfo.name != null) {
                    if (elementInfo.put(componentInfo.name, componentInfo) != null) {
                        errors.append(componentInfo, 
                                      "sch-props-correct.2", "duplicateElement",
                                      componentInfo.name.format(false, componentInfo));
                    }
                }
            } else if (name == XSD_ATTRIBUTE) {
                AttributeInfo componentInfo = new AttributeInfo(this);
                componentInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);

                if (componentInfo.name != null) {
                    if (attributeInfo.put(componentInfo.name, componentInfo) != null) {
                        errors.append(componentInfo, 
                                      "sch-props-correct.2", "duplicateAttribute",
                                      componentInfo.name.format(false, componentInfo));
                    }
                }
            } else if (name == XSD_SIMPLE_TYPE) {
                SimpleTypeInfo componentInfo = new SimpleTypeInfo(this);
                componentInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);

                if (componentInfo.name != null) {
                    if (ownerInfo.typeInfo.put(componentInfo.name, componentInfo) != null) {
                        errors.append(componentInfo, 
                                      "sch-props-correct.2", "duplicateType", 
                                      componentInfo.name.format(false, componentInfo));
                    }
                }

            } else if (name == XSD_COMPLEX_TYPE) {
                ComplexTypeInfo componentInfo = new ComplexTypeInfo(this);
                componentInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);
                
                if (componentInfo.name != null) {
                    if (typeInfo.put(componentInfo.name, componentInfo) != null) {
                        errors.append(componentInfo, 
                                      "sch-props-correct.2", "duplicateType", 
                                      componentInfo.name.format(false, componentInfo));
                    }
                }

            } else if (name == XSD_GROUP) {
                GroupInfo componentInfo = new GroupInfo(this);
                componentInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);

                if (componentInfo.name != null) {
                    if (groupInfo.put(componentInfo.name, componentInfo) != null) {
                        errors.append(componentInfo, 
                                      "sch-props-correct.2", "duplicateGroup", 
                                      componentInfo.name.format(false, componentInfo));
                    }
                }
            } else if (name == XSD_ATTRIBUTE_GROUP) {
                AttributeGroupInfo componentInfo = new AttributeGroupInfo(this);
                componentInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);

                if (componentInfo.name != null) {
                    if (attributeGroupInfo.put(componentInfo.name, componentInfo) != null) {
                        errors.append(componentInfo, 
                                      "sch-props-correct.2", "duplicateAttributeGroup", 
                                      componentInfo.name.format(false, componentInfo));
                    }
                }
            } else if (name == XSD_NOTATION) {
                NotationInfo componentInfo = new NotationInfo(this);
                componentInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);

                if (componentInfo.name != null) {
                    if (notationInfo.put(componentInfo.name, componentInfo) != null) {
                        errors.append(componentInfo, 
                                      "sch-props-correct.2", "duplicateNotation", 
                                      componentInfo.name.format(false, componentInfo));
                    }
                }
            } else if (name == XSD_INCLUDE) {
                // Include, import and redefine are not registered here; their init methods do all
                // the work, including any schema loading.
                IncludeInfo info = new IncludeInfo(this);
                info.init(c, ownerInfo, loadCtx, fatalErrors, errors);
            } else if (name == XSD_IMPORT) {
                ImportInfo info = new ImportInfo(this);
                info.init(c, ownerInfo, loadCtx, fatalErrors, errors);
            } else if (name == XSD_REDEFINE) {
                RedefineInfo info = new RedefineInfo(this);
                info.init(c, ownerInfo, loadCtx, fatalErrors, errors);
            }
        }
    }
    
    // Returns PrefixEntry[]
    static private PrefixEntry[] loadDeclaredPrefixes(Element element)
    {
        PrefixPreferences map = new PrefixPreferences();
        collectPrefixes(element, false, false, map);

        return map.getAll();
    }

    /**
     * Walks the subtree and offers each declared prefix to the map. When the map rejects a
     * namespace, because add returns null, that namespace is remembered and re-added with a null
     * prefix after the walk. The first default-prefix declaration whose namespace is neither NONE
     * nor XML becomes the default namespace, but only when collectDefault is set.
     */
    static private final void collectPrefixes(Element element, 
                                              final boolean collectDefault,
                                              final boolean unpreserve,
                                              final PrefixPreferences map)
    {
        final IdentityLinearHashtable rejected = new IdentityLinearHashtable();
        // A one-element array lets the anonymous handler update a value that a captured local
        // could not hold.
        final Namespace[] defaultNS = new Namespace[1];

        Traversal.traverse(element, new Traversal.HandlerBase() {
                public Object enterElement(Element element) {
                    PrefixEntry[] declaredPrefixes = 
                        (PrefixEntry[]) element.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);

                    if (declaredPrefixes != null) {
                        for (int i = 0; i < declaredPrefixes.length; ++i) {
                            PrefixEntry entry = declaredPrefixes[i];
                            Namespace ns = entry.namespace;
                            String p = entry.prefix;

                            if (map.add(ns, p) == null) {
                                rejected.put(ns, ns);
                            }

                            if (defaultNS[0] == null && p.length() == 0 &&
                                ns != Namespace.NONE && ns != Namespace.XML) {
                                defaultNS[0] = ns;
                            }
                        }

                        // With unpreserve, each element's prefix property is removed once it has
                        // been read.
                        if (unpreserve) {
                            element.removeProperty(Constants.DECLARED_PREFIXES_PROPERTY);
                        }
                    }

                    return null;
                }
            });

        if (rejected.size() > 0) {
            // ns1@a[,] ns2@b is preferred but ns1@c and ns2@d are 
            // observed. Note that ns1@a is ns1@c with c != a but 
            // this is not a problem.

            Iterator iter = rejected.elements();
            while (iter.hasNext()) {
                map.add((Namespace) iter.next(), null);
            }
        }

        if (collectDefault && defaultNS[0] != null) {
            map.setDefaultNamespace(defaultNS[0]);
        }
    }

    /**
     * Creates the map on first use. Adding the same namespace twice leaves a single entry.
     */
    public void addImportedNamespace(Namespace ns)
    {
        if (importedNamespaces == null) {
            importedNamespaces = new IdentityHashMap<Namespace, Namespace>();
        }

        importedNamespaces.put(ns, ns);
    }
    
    /**
     * Returns false until some namespace has been added.
     */
    public boolean isImportedNamespace(Namespace ns)
    {
        if (importedNamespaces == null) {
            return false;         
        } else {
            return importedNamespaces.containsKey(ns);
        }
    }
}
