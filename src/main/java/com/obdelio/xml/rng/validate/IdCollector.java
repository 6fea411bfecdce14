/*
 * Gathers ID and IDREF/IDREFS attribute values during the typed traversal provided by
 * ElementHandler. For each element, handleElement looks up each attribute's type from the element
 * type and structure. IDs that are valid NCNames go into a map from value to IdEntry, and
 * references go into a list of IdRefItem. collect stores the target collections and then runs the
 * traversal. Either collection may be null, which skips that kind of value.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.IdRefItem;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.SubDocumentType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;

import java.util.List;
import java.util.Map;

final class IdCollector extends ElementHandler
{
    // May be null: IDs are then not collected.
    private Map<String, IdEntry> ids;
    // May be null: ID references are then not collected.
    private List<IdRefItem> idRefs;

    // ---------------------------------------------------------------------
    // Constructors & finalizer
    // ---------------------------------------------------------------------

    public IdCollector(SubDocumentType subDocType)
    {
        // true is passed as ignoreSpace to every getStructure call made during the traversal.
        super(subDocType, true);
    }

    // ---------------------------------------------------------------------
    // public 
    // ---------------------------------------------------------------------

    public void collect(Element rootElement, Element validationRoot,
                        Map<String, IdEntry> ids, List<IdRefItem> idRefs)
    {
        this.ids = ids;
        this.idRefs = idRefs;

        traverse(rootElement, validationRoot);
    }

    // ---------------------------------------------------------------------
    // protected 
    // ---------------------------------------------------------------------

    // Override ElementHandler. See ElementHandler.

    protected Object handleElement(Element elem, 
                                   ElementType elementType, 
                                   Structure structure)
    {
        // Only attributes recorded in the structure are examined, and those for which the element
        // type gives no AttributeType are skipped.
        for (int i = 0; i < structure.attributeFieldCount; ++i) {
            Name name = structure.attributeNames[i];

            AttributeType at = 
                elementType.getAttributeType(structure.attributeFields[i],
                                             name);
            if (at == null) {
                continue;
            }

            DataType dataType = at.getAttributeDataType();

            if ((ids != null) && (dataType instanceof IDDataType)) {
                // The value is trimmed before the NCName check, and values that fail the check are
                // ignored without any report.
                String id = elem.getAttribute(name).trim();

                if (XMLText.isNCName(id)) {
                    IdEntry idd = ids.get(id);

                    // A repeated ID adds this element to the existing entry instead of replacing
                    // it, so every element carrying that ID is kept.
                    if (idd == null) {
                        idd = new IdEntry(id, elem);
                        ids.put(id, idd);
                    }
                    else {
                        idd.addElement(elem);
                    }
                }
            }

            if (idRefs != null) {
                if (dataType instanceof IDREFType) {
                    String idRef = elem.getAttribute(name).trim();

                    if (XMLText.isNCName(idRef)) {
                        IdRefItem item;

                        item = null;
                        // Only the last list item is checked: the attributes of one element are
                        // all handled in this call, so an item created for this element would be
                        // the last one. For example, an element with two IDREF attributes yields a
                        // single item holding both values.
                        int idRefs_size = idRefs.size() - 1;
                        if (idRefs_size >= 0) {
                            item = idRefs.get(idRefs_size);
                            if (item.element != elem) {
                                item = null;
                            }
                        }

                        if (item == null) {
                            idRefs.add(new IdRefItem(elem, idRef));
                        }
                        else {
                            item.addIdRef(idRef);
                        }
                    }
                }
                else if (dataType instanceof IDREFSType) {
                    String value = elem.getAttribute(name);
                    // An IDREFS value is split into tokens, and the whole attribute is dropped if
                    // any token is not an NCName; for example "a b 1c" records nothing.
                    String[] idRefValues = XMLText.splitList(value);

                    for (int j = 0; j < idRefValues.length; ++j) {
                        if (! XMLText.isNCName(idRefValues[j])) {
                            idRefValues = null;
                            break;
                        }
                    }

                    if (idRefValues != null) {
                        IdRefItem item;

                        item = null;
                        // The same merge onto the last item as for single IDREF values, so IDREF
                        // and IDREFS attributes of one element end up in the same item.
                        int idRefs_size = idRefs.size() - 1;
                        if (idRefs_size >= 0) {
                            item = idRefs.get(idRefs_size);
                            if (item.element != elem) {
                                item = null;
                            }
                        }

                        if (item == null) {
                            idRefs.add(new IdRefItem(elem, idRefValues));
                        }
                        else {
                            item.addIdRefs(idRefValues);
                        }
                    }
                }
            }
        }

        return null;
    }
}
