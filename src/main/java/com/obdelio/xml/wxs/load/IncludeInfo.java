/*
 * Handles one include element: resolves its schemaLocation, loads that schema under the including
 * schema's target namespace, and merges the result into the including SchemaInfo through moveInfo.
 * Cycles are caught through the LoadContext stack of schemas currently being loaded, so a schema
 * already on that stack is skipped rather than loaded again.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;

import java.net.URL;

import org.xml.sax.SAXParseException;

/**
 * @exclude
 */
final class IncludeInfo extends Info {
    /**
     * Resolved in init against this element's location, and null when it cannot be obtained.
     */
    public URL schemaLocation = null;

    public IncludeInfo(Info parent) {
        super(parent);
    }

    public void init(Element element, SchemaInfo schemaInfo,
                     LoadContext context,
                     SchemaErrors warnings, SchemaErrors errors) {
        super.init(element, schemaInfo, context, warnings, errors);

        // schemaLocation is required.
        schemaLocation = getResolvedURLAttribute(element, _SCHEMA_LOCATION,
                                                 getLocation(), null);
        // A null location is reported, and nothing is loaded.
        if (schemaLocation == null) {
            errors.append(this, "x-src-include.1", "invalidSchemaLocation");
            return;
        }

        // Checked before loading, so that a chain such as A includes B includes A stops here
        // instead of recursing; InfoLoader.load(Document,...) pushes each source URL onto this
        // stack.
        if (context.isSchemaBeingLoaded(schemaLocation)) {
            // Circular inclusion: silently ignored.
            return;
        }

        SchemaInfo included = null;
        try {
            included = loadSchema(schemaLocation,
                                  schemaInfo.targetNamespace,
                                  context, warnings, errors);
        } catch (Exception e) {
            // Parse errors are formatted with their position by DocumentLoader, and other
            // exceptions go through ThrowableUtil; both become one cannotLoadSchema error, and
            // nothing is merged.
            String reason =
                (e instanceof SAXParseException)
                ? DocumentLoader.format((SAXParseException) e)
                : ThrowableUtil.reason(e);

            errors.append(this, "x-src-include.1", "cannotLoadSchema",
                          schemaLocation, reason);
            return;
        }
        if (included != null) {
            // Namespaces are compared by reference, as LoadContext also does with its
            // identity-keyed map.
            if (included.targetNamespace != schemaInfo.targetNamespace) {
                errors.append(this, "src-include.2",
                              "unexpectedTargetNamespace",
                              schemaInfo.targetNamespace, schemaLocation,
                              included.targetNamespace);
            } else {
                // Components are merged only when the namespaces match.
                moveInfo(included, schemaInfo, errors);
            }
        }
    }
}
