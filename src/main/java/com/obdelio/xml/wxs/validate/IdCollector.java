/*
 * Collects ID and IDREF information from the attributes of declared complex-typed elements during
 * one schema-guided traversal. collect stores the caller's map and list, which are filled in
 * place, and then calls traverse. handleElement resolves each attribute's declaration through the
 * element's complex type and files its parsed value. IDs go into a map from value to the elements
 * carrying it, so a repeated ID collects several elements in one entry; references go into a list
 * of per-element items.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.ListValue;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class IdCollector extends ElementHandler {
    /**
     * Map from ID value to its entry; null disables ID collection.
     */
    private Map<String, IdEntry> ids;
    /**
     * Reference items in document order; null disables reference collection.
     */
    private List<IdRefItem> idRefs;
    
    public IdCollector(Schema schema) {
        super(schema);
    }

    public void collect(Element root, Element top,
                        Map<String, IdEntry> ids, List<IdRefItem> idRefs) {
        this.ids = ids;
        this.idRefs = idRefs;
        
        this.traverse(root, top);
    }
    
    protected Object handleElement(Element element,
                                   ElementDeclaration elemDecl,
                                   Type elemType) {
        // Undeclared and simple-typed elements have no attribute declarations to consult.
        if (elemDecl == null || elemType instanceof SimpleType) {
            return null;
        }

        if (element.getAttributeCount() == 0) {
            return null;
        }

        ComplexType complexType = (ComplexType) elemType;

        Iterator attributes = element.getAttributes();
        while (attributes.hasNext()) {
            Attribute attribute = (Attribute) attributes.next();

            AttributeDeclaration attrDecl = null;

            Name attrName = attribute.name;
            // As with elements, the complex type's own declaration is tried first, then the global
            // one; attributes the type does not list are skipped.
            if (complexType.containsAttributeField(attrName)) {
                attrDecl = complexType.getAttributeDeclaration(attrName);
                if (attrDecl == null) {
                    attrDecl = schema.getAttributeDeclaration(attrName);
                }
            }

            if (attrDecl == null) {
                continue;
            }

            DataType attrType = attrDecl.dataType;

            if (ids != null) {
                if (isIDType(attrType)) {
                    String id;
                    // Values that fail to parse are dropped without an error; the string form of
                    // the parsed value is the key.
                    try {
                        id = attrType.valueOf(attribute.value, element)
                            .toString();
                    } catch (InvalidDataException e) {
                        id = null;
                    }
                    
                    if (id != null) {
                        IdEntry ent = ids.get(id);
                        if (ent == null) {
                            ent = new IdEntry(id, element);
                            ids.put(id, ent);
                        } else {
                            ent.addElement(element);
                        }
                    }
                }
            }
            
            if (idRefs != null) {
                if (attrType instanceof IDREFType) {
                    String id;
                    try {
                        id = attrType.valueOf(attribute.value, element)
                            .toString();
                    } catch (InvalidDataException e) {
                        id = null;
                    }

                    if (id != null) {
                        IdRefItem item = null;
                        
                        // All attributes of one element are handled consecutively, so if the last
                        // item belongs to this element it receives the new reference; for example,
                        // ref="a" and refs="b c" on one element give a single item holding a, b
                        // and c.
                        int n = idRefs.size();
                        if (n > 0) {
                            item = idRefs.get(n -1);
                            if (item.element != element) {
                                item = null;
                            }
                        }

                        if (item == null) {
                            item = new IdRefItem(element, id);
                            idRefs.add(item);
                        } else {
                            item.addIdRef(id);
                        }
                    }
                } else if (attrType instanceof IDREFSType) {
                    // This local array shadows the ids field inside this branch.
                    String[] ids;
                    try {
                        // An IDREFS value parses to a list whose items become separate references.
                        ListValue lv = (ListValue)
                            attrType.valueOf(attribute.value, element);
                        ids = lv.toStringArray();
                    } catch (InvalidDataException e) {
                        ids = null;
                    }

                    if (ids != null) {
                        IdRefItem item = null;
                        
                        int n = idRefs.size();
                        if (n > 0) {
                            item = idRefs.get(n -1);
                            if (item.element != element) {
                                item = null;
                            }
                        }

                        if (item == null) {
                            item = new IdRefItem(element, ids);
                            idRefs.add(item);
                        } else {
                            item.addIdRefs(ids);
                        }
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Overridable test that decides which datatypes count as ID.
     */
    protected boolean isIDType(DataType dataType) {
        return dataType instanceof IDType;
    }
}
