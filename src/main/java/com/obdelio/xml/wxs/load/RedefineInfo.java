/*
 * Applies an xs:redefine. It resolves and loads the referenced schema and rejects it if its target
 * namespace differs from the owner's. For each simpleType, complexType, group or attributeGroup
 * child, it builds the new Info and swaps it into the loaded schema's tables. When the new
 * definition refers to itself, the original is kept under a freshly generated name and that
 * reference is repointed to it. Only when every child is accepted are the loaded schema's
 * components handed to the owner through moveInfo. redefineCounter is static, so generated names
 * are shared across all instances.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;

import java.net.URL;

import org.xml.sax.SAXParseException;

final class RedefineInfo extends Info
{
    // ---------------------------------------------------------------------
    // Reference properties
    // ---------------------------------------------------------------------

    public URL schemaLocation = null;

    public RedefineInfo(Info parent) 
    {
        super(parent);
    }

    // <xs:redefine>
    public void init(Element element, 
                     SchemaInfo ownerInfo, LoadContext loadCtx,
                     SchemaErrors fatalErrors, SchemaErrors errors)
    {
        super.init(element, ownerInfo, loadCtx, fatalErrors, errors);

        // The location is resolved against this element's own location. A null result is reported
        // under x-src-redefine.1 and ends processing before any child is read.
        schemaLocation = getResolvedURLAttribute(element, 
                                                 _SCHEMA_LOCATION, 
                                                 getLocation(), null);
        if (schemaLocation == null) {
            errors.append(this, 
                          "x-src-redefine.1", "invalidSchemaLocation");
            return;
        }

        // If that schema is already being loaded higher up the chain, the whole redefine is
        // skipped without an error, which keeps loading from recursing back into it.
        if (loadCtx.isSchemaBeingLoaded(schemaLocation)) {
            // Skip redefinition.
            return;
        }

        SchemaInfo redefinedInfo = null;

        try {
            // The loaded schema is given the owner's target namespace, and the result may come
            // back null.
            redefinedInfo = loadSchema(schemaLocation, ownerInfo.targetNamespace, 
                                       loadCtx, fatalErrors, errors);
        } catch (Exception e) {
            String reason;
            // Parse failures are formatted by DocumentLoader, and any other exception is reduced
            // to its reason. Either way the failure is reported and nothing more is done.
            if (e instanceof SAXParseException) {
                reason = DocumentLoader.format((SAXParseException) e);
            } else {
                reason = ThrowableUtil.reason(e);
            }

            errors.append(this, 
                          "x-src-redefine.1", "cannotLoadSchema", schemaLocation, 
                          reason);
            return;
        }

        // Namespaces are compared by reference. On a mismatch redefinedInfo is cleared, so the
        // children below are still initialised, and their own errors reported, but nothing is
        // swapped or moved.
        if (redefinedInfo != null && 
            redefinedInfo.targetNamespace != ownerInfo.targetNamespace) {
            errors.append(this, 
                          "src-redefine.2", "unexpectedTargetNamespace", 
                          ownerInfo.targetNamespace, schemaLocation, 
                          redefinedInfo.targetNamespace);
            redefinedInfo = null;
        }
        
        // This is set when any swap fails, and it then blocks moveInfo. Swaps that succeeded
        // before the failure have already changed the loaded schema's tables, but those tables
        // never reach the owner.
        boolean erroneous = false;

        // Only element children are examined, and element children other than the four component
        // kinds are skipped.
        for (Node child = element.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element c = (Element) child;
            Name name = c.getName();
            
            if (name == XSD_SIMPLE_TYPE) {
                SimpleTypeInfo simpleTypeInfo = new SimpleTypeInfo(this);
                simpleTypeInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);
                if (redefinedInfo != null) {
                    if (!redefineSimpleType(redefinedInfo, simpleTypeInfo, 
                                            errors)) {
                        erroneous = true;
                    }
                }
            } else if (name == XSD_COMPLEX_TYPE) {
                ComplexTypeInfo complexTypeInfo = new ComplexTypeInfo(this);
                complexTypeInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);
                if (redefinedInfo != null) {
                    if (!redefineComplexType(redefinedInfo, complexTypeInfo, 
                                             errors)) {
                        erroneous = true;
                    }
                }
            } else if (name == XSD_GROUP) {
                GroupInfo groupInfo = new GroupInfo(this);
                groupInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);
                if (redefinedInfo != null) {
                    if (!redefineGroup(redefinedInfo, groupInfo, errors)) {
                        erroneous = true;
                    }
                }
            } else if (name == XSD_ATTRIBUTE_GROUP) {
                AttributeGroupInfo attributeGroupInfo = new AttributeGroupInfo(this);
                attributeGroupInfo.init(c, ownerInfo, loadCtx, fatalErrors, errors);
                if (redefinedInfo != null) {
                    if (!redefineAttributeGroup(redefinedInfo, attributeGroupInfo, 
                                                errors)) {
                        erroneous = true;
                    }
                }
            }
        }

        if (redefinedInfo != null && !erroneous) {
            moveInfo(redefinedInfo, ownerInfo, errors);
        }
    }

    /**
     * Swaps a redefined simple type into the loaded schema. It returns false when the new
     * definition has no name, which is not reported here, when the original is missing, or when
     * the new type does not have derivation code 2 with its own name as base. Example: redefining
     * T with redefineCounter at 0 moves the original to key __0__T and renames it to match, points
     * the new type's base at __0__T, and stores the new type under T.
     */
    static private boolean redefineSimpleType(SchemaInfo redefinedInfo,
                                              SimpleTypeInfo redefined,
                                              SchemaErrors errors) 
    {
        Name redefinedName = redefined.name;
        if (redefinedName == null) {
            return false;
        }

        TypeInfo redefinedType = redefinedInfo.typeInfo.get(redefinedName);
        if (redefinedType == null) {
            errors.append(redefined, 
                          "src-expredef.1", "missingRedefinedComponent", 
                          "simpleType", 
                          redefinedName.format(false, redefined),
                          redefinedInfo.getLocation());
            return false;
        }

        if (redefined.derivation == 2 && 
            redefined.base == redefinedName) {
            // OK
        } else {
            errors.append(redefined, 
                          "src-redefine.5", "invalidSimpleTypeRedefinition", 
                          redefinedName.format(false, redefined));
            return false;
        }

        // The original is removed first so that the final put under redefinedName is the only
        // entry for that key. Its name is changed to match its new key.
        redefinedInfo.typeInfo.remove(redefinedName);

        Name stitchedName = redefinedName(redefinedName);
        redefinedType.name = stitchedName;
        redefinedInfo.typeInfo.put(stitchedName, redefinedType);

        // Without this the new type's base would name the new type itself rather than the renamed
        // original.
        redefined.base = stitchedName; // Weird as hell. 

        redefinedInfo.typeInfo.put(redefinedName, redefined);
        return true;
    }

    /**
     * Does the same as redefineSimpleType for complex types, but only requires the base to equal
     * the type's own name; the derivation code is not checked. The missing-component message names
     * both type kinds because the type table holds both.
     */
    static private boolean redefineComplexType(SchemaInfo redefinedInfo,
                                               ComplexTypeInfo redefined,
                                               SchemaErrors errors) 
    {
        Name redefinedName = redefined.name;
        if (redefinedName == null) {
            return false;
        }

        TypeInfo redefinedType = redefinedInfo.typeInfo.get(redefinedName);
        if (redefinedType == null) {
            errors.append(redefined, 
                          "src-expredef.1", "missingRedefinedComponent", 
                          "simpleType|complexType", 
                          redefinedName.format(false, redefined),
                          redefinedInfo.getLocation());
            return false;
        }

        if (redefined.base == redefinedName) {
            // OK
        } else {
            errors.append(redefined, 
                          "src-redefine.5", "invalidComplexTypeRedefinition", 
                          redefinedName.format(false, redefined));
            return false;
        }

        redefinedInfo.typeInfo.remove(redefinedName);

        Name stitchedName = redefinedName(redefinedName);
        redefinedType.name = stitchedName;
        redefinedInfo.typeInfo.put(stitchedName, redefinedType);

        redefined.base = stitchedName; // Weird as hell. 

        redefinedInfo.typeInfo.put(redefinedName, redefined);
        return true;
    }

    /**
     * Swaps a redefined model group into the loaded schema. It counts references to the group's
     * own name anywhere in its model group. With more than one it fails. With exactly one, that
     * reference must occur once (min and max both 1), the original must exist, and the original is
     * renamed and kept while the reference is repointed to it. With none, the original must still
     * exist, but it is overwritten and dropped from the table.
     */
    static private boolean redefineGroup(SchemaInfo redefinedInfo,
                                         GroupInfo redefined,
                                         SchemaErrors errors) 
    {
        Name redefinedName = redefined.name;
        if (redefinedName == null) {
            return false;
        }

        // The lookup happens before any checks because both the self-reference path and the
        // no-reference path need to know whether the original exists.
        GroupInfo redefinedGroup = redefinedInfo.groupInfo.get(redefinedName);
        GroupSelfReference selfRef = new GroupSelfReference();
        
        if (redefined.modelGroupInfo != null) {
            findGroupSelfReference(redefinedName, redefined.modelGroupInfo,
                                   selfRef);
            if (selfRef.count > 0) {
                if (selfRef.count > 1) {
                    errors.append(redefined, 
                                  "src-redefine.6.1.1", "severalSelfReferences", 
                                  "group", 
                                  redefinedName.format(false, redefined));
                    return false;
                }
                
                // The single self-reference must have minOccurs and maxOccurs of exactly 1.
                if (selfRef.groupInfo.minOccurs != 1 ||
                    selfRef.groupInfo.maxOccurs != 1) {
                    errors.append(redefined, 
                                  "src-redefine.6.1.2", "invalidGroupSelfReference", 
                                  redefinedName.format(false, redefined));
                    return false;
                }

                if (redefinedGroup == null) {
                    errors.append(redefined, 
                                  "src-expredef.2", "missingRedefinedComponent", 
                                  "group", 
                                  redefinedName.format(false, redefined),
                                  redefinedInfo.getLocation());
                    return false;
                }

                redefinedInfo.groupInfo.remove(redefinedName);

                Name stitchedName = redefinedName(redefinedName);
                redefinedGroup.name = stitchedName;
                redefinedInfo.groupInfo.put(stitchedName, redefinedGroup);

                // Repointing the reference makes the new group include the renamed original
                // instead of itself.
                selfRef.groupInfo.ref = stitchedName;
            }
        }

        // The count stays 0 both when no self-reference was found and when the group has no model
        // group.
        if (selfRef.count == 0) {
            if (redefinedGroup == null) {
                errors.append(redefined, 
                              "src-redefine.6.2.1", "missingRedefinedComponent", 
                              "group", 
                              redefinedName.format(false, redefined),
                              redefinedInfo.getLocation());
                return false;
            }
        }
        
        redefinedInfo.groupInfo.put(redefinedName, redefined);
        return true;
    }

    /**
     * Accumulates results for the recursive search. groupInfo holds the last matching reference
     * and is only used when count is 1.
     */
    static private class GroupSelfReference
    {
        public int count;
        public GroupInfo groupInfo;
    }

    /**
     * Searches the particles depth first, descending into nested model groups only. Group
     * references are compared to the name by identity. For example, a sequence holding group ref G
     * and a choice that also holds group ref G gives a count of 2.
     */
    static private void findGroupSelfReference(Name redefinedName, 
                                               ModelGroupInfo info,
                                               GroupSelfReference selfRef)
    {
        Info[] particleInfo = info.particleInfo;
        if (particleInfo == null) {
            return;
        }

        for (int i = 0; i < particleInfo.length; ++i) {
            Info pInfo = particleInfo[i];
            
            if (pInfo instanceof GroupInfo) {
                GroupInfo gInfo = (GroupInfo) pInfo;
                if (gInfo.ref == redefinedName) {
                    selfRef.groupInfo = gInfo;
                    ++selfRef.count;
                }
            } else if (pInfo instanceof ModelGroupInfo) {
                findGroupSelfReference(redefinedName, (ModelGroupInfo) pInfo,
                                       selfRef);
            }
        }
    }

    /**
     * Works like redefineGroup for attribute groups, with two differences. Only the direct
     * attribute-group references of the new definition are scanned, not nested ones. The single
     * self-reference has no occurrence rule.
     */
    static private boolean redefineAttributeGroup(SchemaInfo redefinedInfo,
                                                  AttributeGroupInfo redefined,
                                                  SchemaErrors errors) 
    {
        Name redefinedName = redefined.name;
        if (redefinedName == null) {
            return false;
        }

        AttributeGroupInfo redefinedAttributeGroup = 
            redefinedInfo.attributeGroupInfo.get(redefinedName);

        int selfRefCount = 0;

        if (redefined.attributeGroupInfo != null) {
            AttributeGroupInfo[] attributeGroup = redefined.attributeGroupInfo;
            AttributeGroupInfo selfRef = null;

            for (int i = 0; i < attributeGroup.length; ++i) {
                if (attributeGroup[i].ref == redefinedName) {
                    selfRef = attributeGroup[i];
                    ++selfRefCount;
                }
            }
            
            if (selfRefCount > 0) {
                if (selfRefCount > 1) {
                    errors.append(redefined, 
                                  "src-redefine.7.1", "severalSelfReferences", 
                                  "attributeGroup", 
                                  redefinedName.format(false, redefined));
                    return false;
                }
                
                if (redefinedAttributeGroup == null) {
                    errors.append(redefined, 
                                  "src-expredef.2", "missingRedefinedComponent", 
                                  "attributeGroup", 
                                  redefinedName.format(false, redefined),
                                  redefinedInfo.getLocation());
                    return false;
                }

                redefinedInfo.attributeGroupInfo.remove(redefinedName);

                Name stitchedName = redefinedName(redefinedName);
                redefinedAttributeGroup.name = stitchedName;
                redefinedInfo.attributeGroupInfo.put(stitchedName, 
                                                     redefinedAttributeGroup);

                // selfRef is non-null here because selfRefCount is above 0.
                selfRef.ref = stitchedName; // Weird as hell. 
            }
        }
        
        if (selfRefCount == 0) {
            if (redefinedAttributeGroup == null) {
                errors.append(redefined, 
                              "src-redefine.7.2.1", "missingRedefinedComponent", 
                              "attributeGroup", 
                              redefinedName.format(false, redefined),
                              redefinedInfo.getLocation());
                return false;
            }
        }

        redefinedInfo.attributeGroupInfo.put(redefinedName, redefined);

        return true;
    }

    /**
     * Starts at 0 and grows by one for each generated name, so names never repeat within a run.
     */
    static private int redefineCounter = 0;

    /**
     * Builds the name "__" + counter + "__" + local part in the original namespace. For example,
     * with the counter at 3 and local part addr the result is __3__addr, and the counter then
     * moves to 4.
     */
    static private Name redefinedName(Name redefinedName)
    {
        StringBuilder buf = new StringBuilder();
        buf.append("__");
        buf.append(redefineCounter);
        ++redefineCounter;
        buf.append("__");
        buf.append(redefinedName.localPart);

        return Name.get(redefinedName.namespace, buf.toString());
    }
}
