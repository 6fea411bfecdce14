/*
 * Handles an import element. It reads the namespace and schema location, rejects importing the
 * importing schema's own target namespace, and records the namespace as imported. It then reuses a
 * schema already loaded for that namespace in the LoadContext, or loads one, with a built-in
 * xml.xsd fallback for the XML namespace. When the schema's target namespace matches, moveInfo
 * merges its components into the importing schema. A newly loaded schema is registered in the
 * context so that later imports reuse it.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Namespace;

import java.net.URL;

import org.xml.sax.SAXParseException;

final class ImportInfo extends Info
{
    // { namespace }
    public Namespace namespace;

    // URL of the schema to import (points to an imported schema document).
    // -- not null if a schemaLocation is specified.
    public URL schemaLocation;

    public ImportInfo(Info parent)
    {
        super(parent);

        // NONE stands for an absent namespace attribute.
        this.namespace = Namespace.NONE;
        this.schemaLocation = null;
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext ctx, SchemaErrors errors,
                     SchemaErrors errors2)
    {
        super.init(element, schemaInfo, ctx, errors, errors2);

        String uri = getNamespaceURIAttribute(element, _NAMESPACE, null);
        if (uri != null) {
            this.namespace = Namespace.get(uri);
        }

        // Resolved against this element's own location; null when the attribute is absent.
        this.schemaLocation = getResolvedURLAttribute(element, _SCHEMA_LOCATION,
                                                      getLocation(), null);

        if (this.namespace == schemaInfo.targetNamespace) {
            errors2.append(this, "src-import.1",
                           "invalidImport",
                           this.namespace, schemaInfo.targetNamespace);
            return;
        }

        // Recorded before any loading, so the namespace counts as imported even if loading fails
        // below.
        schemaInfo.addImportedNamespace(this.namespace);

        boolean shouldLoad = false;
        SchemaInfo importedSchemaInfo = null;

        LinearHashtable importedSchemas =
            ctx.getImportedSchemas(namespace);
        // Without a location, a loaded schema is reused only when exactly one exists for the
        // namespace; with a location, it is matched by URL.
        if (importedSchemas != null) {
            if (schemaLocation == null) {
                if (importedSchemas.size() == 1) {
                    importedSchemaInfo = (SchemaInfo)
                        importedSchemas.elements().next();
                }
            } else {
                importedSchemaInfo = (SchemaInfo)
                    importedSchemas.get(schemaLocation);
            }
        }

        if (importedSchemaInfo == null)
        {
            if (schemaLocation == null)
            {
                // The XML namespace falls back to the xml.xsd resource bundled next to this class.
                if (namespace == Namespace.XML) {
                    // If the schemaLocation attribute is not specified and if a
                    // schema with the given namespace has not yet been imported,
                    // load _our_ version of the xml namespace schema.
                    schemaLocation = ImportInfo.class.getResource("xml.xsd");
                }

                // Unlike the other failures here, this one goes to errors rather than errors2.
                if (schemaLocation == null) {
                    // We cannot import this schema document.
                    errors.append(this, "x-src-import", "cannotImport");
                    return;
                }
            }

            // ---

            URL schemaLocation2 = schemaLocation;

            // A schema still being loaded, as with mutually importing schemas, is neither reloaded
            // nor merged.
            if (ctx.isSchemaBeingLoaded(schemaLocation2)) {
                return;
            }

            // Any exception from loading becomes a cannotLoadSchema error; a SAX parse error is
            // formatted by DocumentLoader, and other exceptions by ThrowableUtil.
            try {
                importedSchemaInfo = loadSchema(schemaLocation2, null,
                                                ctx, errors, errors2);
                shouldLoad = true;

            } catch (Exception e) {
                String reason;
                if (e instanceof SAXParseException) {
                    reason = DocumentLoader.format((SAXParseException) e);
                } else {
                    reason = ThrowableUtil.reason(e);
                }

                errors2.append(this, "x-src-import.1", "cannotLoadSchema",
                               schemaLocation2, reason);
                return;
            }
        }

        if (importedSchemaInfo != null)
        {
            // A schema whose target namespace differs from the one requested is reported and not
            // merged.
            if (namespace != importedSchemaInfo.targetNamespace) {
                errors2.append(this, "src-import.3",
                               "unexpectedTargetNamespace",
                               namespace, schemaLocation,
                               importedSchemaInfo.targetNamespace);
            } else {
                // Only a schema loaded by this call is registered, under the URL used, which may
                // be the bundled xml.xsd.
                if (shouldLoad) {
                    ctx.registerImportedSchema(namespace, schemaLocation,
                                               importedSchemaInfo);
                }

                moveInfo(importedSchemaInfo, schemaInfo, errors2);
            }
        }
    }
}
