/*
 * Shared names for node properties, each created in PROPERTY_NAMESPACE, plus two string markers.
 * Fields of an interface are implicitly public, static and final, so the ones written without
 * public are still public.
 */
package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Constants.
 */
public interface Constants {
    static final Namespace PROPERTY_NAMESPACE =
	Namespace.get("http://www.obdelio.com/xmleditor/namespace/property");

    public static final String NOT_COPIED_PREFIX = "__";

    public static final String CLIPBOARD_FORM_SUFFIX = "__";

    /**
     * Read by Document on the document node; the prefix lookups there expect a NamespacePrefixMap
     * under this name, and the preference methods expect a PrefixPreferences.
     */
    static final Name NAMESPACE_PREFIX_MAP_PROPERTY =
	Name.get(PROPERTY_NAMESPACE, "namespacePrefixMap");

    /**
     * Holds a PrefixEntry array on an element; Document.collectPrefixPreferences reads it and can
     * remove it.
     */
    static final Name DECLARED_PREFIXES_PROPERTY =
	Name.get(PROPERTY_NAMESPACE, "declaredPrefixes");

    static final Name SOURCE_URL_PROPERTY =
	Name.get(PROPERTY_NAMESPACE, "sourceURL");

    static final Name INCLUSION_PROPERTY =
	Name.get(PROPERTY_NAMESPACE, "inclusion");

    static final Name READ_ONLY_PROPERTY =
	Name.get(PROPERTY_NAMESPACE, "readOnly");

    static final Name ENTITIES_PROPERTY =
	Name.get(PROPERTY_NAMESPACE, "entities");

    static final Name LINE_COLUMN_PROPERTY =
	Name.get(PROPERTY_NAMESPACE, "lineColumn");

    static final Name XML_DECLARATION_PROPERTY = 
	Name.get(PROPERTY_NAMESPACE, "xmlDeclaration");

    static final Name DOCUMENT_TYPE_PROPERTY = 
	Name.get(PROPERTY_NAMESPACE, "documentType");

    public static final Name CONFIGURATION_NAME_PROPERTY =
	Name.get(PROPERTY_NAMESPACE, "configurationName");

    public static final Name PRESERVE_SPACE_ELEMENTS_PROPERTY =
	Name.get(PROPERTY_NAMESPACE, "preserveSpaceElements");

    public static final Name XINCLUSION_SCHEMES_PROPERTY =
	Name.get(PROPERTY_NAMESPACE, "xInclusionSchemes");

    public static final Name DOCUMENT_RESOURCES_PROPERTY =
        Name.get(PROPERTY_NAMESPACE, "documentResources");
}
