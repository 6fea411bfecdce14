/*
 * Checks unique, key and keyref constraints over one traversal and reports violations into the
 * given ValidationErrors. For each declared element carrying constraints, apply evaluates the
 * selector and field paths into one KeySequence per selected element. Unique and key sequences are
 * checked for duplicates and stored per constraint name, while keyref sequences are only recorded.
 * After the traversal, check resolves every recorded keyref against the stored sequences. The
 * result is false if any error was appended.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.StringValue;
import com.obdelio.xml.wxs.datatype.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

final class IdentityConstraintChecker extends ElementHandler {
    /**
     * The top element passed to check; declarations of field nodes are looked up relative to it.
     */
    private Element validationRoot;
    private ValidationErrors errors;
    /**
     * Scratch set for duplicate detection, cleared at the start of each unique or key evaluation,
     * so duplicates are found only among the sequences one constraint selects from one element.
     */
    private HashMap<KeySequence, KeySequence> uniques;
    /**
     * Complete sequences of every unique and key, accumulated across the whole document per
     * constraint name and keyed by Name identity, so a keyref must hold the same Name object as
     * the constraint it references.
     */
    private IdentityHashMap<Name, HashMap<KeySequence, KeySequence>>
        definedKeysByName;
    /**
     * Keyrefs are recorded during traversal and checked afterwards, so keys that appear later in
     * the document still resolve.
     */
    private ArrayList<KeyrefRecord> keyrefRecords;
    /**
     * Starts true and is set false by every error this checker appends.
     */
    private boolean checked;

    /**
     * Complete key sequences selected by one keyref on one element, paired with the referenced
     * constraint's name.
     */
    private static final class KeyrefRecord {
        public final Name referencedKey;
        public final KeySequence[] keySequences;

        public KeyrefRecord(Name referencedKey, KeySequence[] keySequences) {
            this.referencedKey = referencedKey;
            this.keySequences = keySequences;
        }
    }

    public IdentityConstraintChecker(Schema schema) {
        super(schema);
    }

    public boolean check(Element root, Element top,
                         ValidationErrors errors) {
        this.validationRoot = top;
        this.errors = errors;
        this.uniques = new HashMap<KeySequence, KeySequence>();
        this.definedKeysByName =
            new IdentityHashMap<Name, HashMap<KeySequence, KeySequence>>();
        this.keyrefRecords = new ArrayList<KeyrefRecord>();
        this.checked = true;

        // Fills definedKeysByName and keyrefRecords; the loop below needs the traversal to be
        // complete.
        this.traverse(root, top);

        int size = this.keyrefRecords.size();

        for (int i = 0; i < size; i++) {
            KeyrefRecord record = this.keyrefRecords.get(i);
            KeySequence[] keySequences = record.keySequences;
            
            HashMap<KeySequence, KeySequence> uniques =
                this.definedKeysByName.get(record.referencedKey);

            for (int j = 0; j < keySequences.length; j++) {
                KeySequence keySequence = keySequences[j];

                // A referenced name with no stored sequences yields an error for every reference
                // to it.
                if (uniques != null && uniques.containsKey(keySequence)) {
                    continue;
                } else {
                    errors.append
                        (keySequence.selected, "cvc-identity-constraint.4.3",
                         Msg.msg("badKeyref", keySequence.toString()));
                    this.checked = false;
                    continue;
                }
            }
        }

        // State is released; checked is kept and returned.
        this.validationRoot = null;
        this.errors = null;
        this.uniques = null;
        this.definedKeysByName = null;
        this.keyrefRecords = null;

        return this.checked;
    }

    protected Object handleElement(Element element,
                                   ElementDeclaration elemDecl,
                                   Type elemType) {
        if (elemDecl == null) {
            return null;
        }

        // Constraints come from the element's declaration, so undeclared elements contribute
        // nothing.
        IdentityConstraint[] identityConstraints =
            elemDecl.getIdentityConstraints();
        if (identityConstraints == null || identityConstraints.length == 0) {
            return null;
        }

        for (int j = 0; j < identityConstraints.length; j++) {
            IdentityConstraint ic = identityConstraints[j];
            // Each constraint is evaluated afresh on each element that carries it.
            KeySequence[] keySequences = this.apply(ic, element);

            switch (ic.type) {
            case UNIQUE:
                this.checkUnique(ic.name, keySequences);
                break;
            case KEY:
                this.checkKey(ic.name, keySequences);
                break;
            case KEYREF:
                this.recordKeyref(ic.referencedKey, keySequences);
                break;
            default:
                throw new RuntimeException
                    ("unknown IdentityConstraint type " + ic.type);
            }
        }

        return null;
    }

    private KeySequence[] apply(IdentityConstraint ic, Element element) {
        // Selector results are cast to Element, so the selector must select only elements; one
        // KeySequence is built per selected element, with one value per field path.
        XNode[] selected = ic.selector.select(element);
        KeySequence[] result = new KeySequence[selected.length];
        XPath[] fields= ic.fields;
        
        // Out-parameter for findElementType, shared by every isWildcardDescendant call within this
        // evaluation.
        boolean[] ambiguous = new boolean[1];

        for (int i = 0; i < selected.length; i++) {
            Element se = (Element) selected[i];

            Value[] fieldValues = new Value[fields.length];
            for (int j = 0; j < fields.length; j++) {
                // Each field path is evaluated from the selected element; a path that selects
                // nothing leaves the field null, which later makes the sequence incomplete.
                XNode[] fienodes = fields[j].select(se, true);

                Value fieldValue = null;
                boolean error = false;
                boolean multipleNodes = false;

                if (fienodes.length != 0) {
                    int k = 0;
                    while (k < fienodes.length) {
                        DataType fieldType = null;
                        Value value = null;

                        // For attribute nodes, a declared one is parsed with its datatype, or
                        // takes the declaration's default when it has no value. An undeclared one
                        // with a value is kept as a plain string only under a wildcard; otherwise
                        // it is an error.
                        if (fienodes[k] instanceof Attribute) {
                            Attribute att = (Attribute) fienodes[k];

                            AttributeDeclaration attDecl =
                                schema.findAttributeDeclaration
                                (att.element, this.validationRoot, att.name);

                            if (attDecl != null) {
                                fieldType = attDecl.dataType;
                                
                                if (att.value == null) {
                                    value = attDecl.defaultValue;
                                } else {
                                    try {
                                        value = fieldType.valueOf(att.value,
                                                                  att.element);
                                    } catch (InvalidDataException e) {
                                        error = true;
                                    }
                                }
                            } else if (att.value == null) {
                                error = false;
                            } else if (isWildcardDescendant
                                       (this.schema, this.validationRoot,
                                        att.element, ambiguous)) {
                                value = new StringValue(att.value);
                                error = false;
                            } else {
                                error = true;
                            }
                        } else {
                            Element fiele = (Element) fienodes[k];

                            // For element nodes, a declared one must have text and a simple
                            // datatype, and whitespace-only text takes the declaration's default,
                            // which may be null.
                            ElementDeclaration elemDecl =
                                this.schema.findElementDeclaration
                                (fiele, this.validationRoot);
                            if (elemDecl != null) {
                                fieldType = elemDecl.type.getDataType();

                                String value_str = fiele.getText();
                                if (value_str == null) {
                                    error = true;
                                } else if (fieldType == null) {
                                    error = true;
                                } else if (value_str.trim().length() == 0) {
                                    value = (Value) elemDecl.defaultValue;
                                } else {
                                    try {
                                        value = fieldType.valueOf(value_str,
                                                                  fiele);
                                    } catch (InvalidDataException e) {
                                        error = true;
                                    }
                                }
                            } else {
                                // An undeclared element counts only under a wildcard and only with
                                // text, and is kept as a plain string.
                                String value_str = null;
                                if (isWildcardDescendant
                                       (this.schema,
                                        this.validationRoot, fiele, ambiguous)
                                    && (value_str = fiele.getText()) != null) {
                                    value = new StringValue(value_str);
                                    error = false;
                                } else {
                                    error = true;
                                }
                            }
                        }

                        // The first non-null value becomes the field; a second one stops the scan
                        // as multiple nodes, for example when a field path matches two valued
                        // attributes.
                        if (value != null) {
                            if (fieldValue == null) {
                                fieldValue = value;
                            } else {
                                multipleNodes = true;
                                break;
                            }
                        }

                        k++;
                    }

                    // An error is reported in preference to multiple nodes, and in either case
                    // whatever fieldValue holds is still stored.
                    if (error) {
                        errors.append(se, "cvc-identity-constraint.3",
                                      Msg.msg("badField1",
                                              fields[j].toString(se),
                                              ic.name.format(false, se)));
                        this.checked = false;
                    } else if (multipleNodes) {
                        errors.append(se, "cvc-identity-constraint.3",
                                      Msg.msg("badField2",
                                              fields[j].toString(se),
                                              ic.name.format(false, se)));
                        this.checked = false;
                    }
                }

                fieldValues[j] = fieldValue;
            }

            result[i] = new KeySequence(se, fieldValues);
        }

        return result;
    }

    /**
     * Returns true only when the schema finds no type for the element from start and
     * findElementType leaves the ambiguous flag true.
     */
    private static boolean isWildcardDescendant(Schema schema, Element start,
                                                Element element,
                                                boolean[] ambiguous) {
        if (schema.findElementType(element, start, ambiguous) != null) {
            return false;
        }

        return ambiguous[0];
    }

    private void checkUnique(Name icName, KeySequence[] keySequences) {
        this.uniques.clear();

        for (int i = 0; i < keySequences.length; i++) {
            KeySequence keySequence = keySequences[i];
            // Unique allows absent fields, so incomplete sequences are ignored.
            if (keySequence.isComplete()) {
                // put returns the earlier equal sequence, so a non-null result means a duplicate
                // within this call.
                if (this.uniques.put(keySequence, keySequence) != null) {
                    this.errors.append(keySequence.selected,
                                    "cvc-identity-constraint.4.1",
                                    Msg.msg("notUnique",
                                            keySequence.toString()));
                    this.checked = false;
                }

                // Every complete unique sequence is also registered under the constraint name, so
                // a keyref can refer to a unique constraint as well as to a key.
                HashMap<KeySequence, KeySequence> uniques =
                    this.definedKeysByName.get(icName);
                if (uniques == null) {
                    uniques = new HashMap<KeySequence, KeySequence>();
                    this.definedKeysByName.put(icName, uniques);
                }

                uniques.put(keySequence, keySequence);
            }
        }
    }

    private void checkKey(Name icName, KeySequence[] keySequences) {
        this.uniques.clear();

        for (int i = 0; i < keySequences.length; i++) {
            KeySequence keySequence = keySequences[i];
            // A key requires every field, so an incomplete sequence is an error and is not
            // registered.
            if (!keySequence.isComplete()) {
                errors.append
                    (keySequence.selected, "cvc-identity-constraint.4.2.1",
                     Msg.msg("badKey", icName.format(false, keySequence.selected)));
                this.checked = false;
            } else {
                if (this.uniques.put(keySequence, keySequence) != null) {
                    this.errors.append
                        (keySequence.selected, "cvc-identity-constraint.4.2.2",
                         Msg.msg("notAKey", keySequence.toString()));
                    this.checked = false;
                }

                HashMap<KeySequence, KeySequence> uniques =
                    this.definedKeysByName.get(icName);
                if (uniques == null) {
                    uniques = new HashMap<KeySequence, KeySequence>();
                    this.definedKeysByName.put(icName, uniques);
                }

                uniques.put(keySequence, keySequence);
            }
        }
    }

    private void recordKeyref(Name icName, KeySequence[] keySequences) {
        // Incomplete keyref sequences are dropped. For example, three selected elements with one
        // incomplete give a two-element array, and when none are complete nothing is recorded.
        KeySequence[] completed = new KeySequence[keySequences.length];
        int k = 0;
        for (int i = 0; i < keySequences.length; i++) {
            KeySequence keySequence = keySequences[i];
            if (keySequence.isComplete()) {
                completed[k++] = keySequence;
            }
        }
        if (k == 0) {
            return;
        }

        if (k != completed.length) {
            KeySequence[] tmp = new KeySequence[k];
            System.arraycopy(completed, 0, tmp, 0, k);
            completed = tmp;
        }

        this.keyrefRecords.add(new KeyrefRecord(icName, completed));
    }
}
