/*
 * Load state shared across one chain of schema loads. It keeps a stack of the URLs being loaded,
 * which IncludeInfo checks to skip circular includes, and a registry of imported SchemaInfos
 * indexed by namespace and then by URL.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.name.Namespace;

import java.net.URL;
import java.util.IdentityHashMap;
import java.util.Stack;

/**
 * Context manipulated during the load() method chain and shared between a
 * schema and its included | redefined schemas in order to detect cycles.
 *
 * @exclude
 */
final class LoadContext {
    /**
     * The outer map compares Namespace keys by identity, so only the same Namespace instance finds
     * its table.
     */
    private IdentityHashMap<Namespace,LinearHashtable<URL,SchemaInfo>>
        importedSchemas;
    private Stack<URL> schemasBeingLoaded;

    public LoadContext() {
        importedSchemas =
            new IdentityHashMap<Namespace,LinearHashtable<URL,SchemaInfo>>();
        schemasBeingLoaded = new Stack<URL>();
    }

    public void registerImportedSchema(Namespace targetNamespace,
                                       URL schemaLocation,
                                       SchemaInfo schemaInfo) {
        LinearHashtable<URL,SchemaInfo> tbl = importedSchemas.get(targetNamespace);
        // The per-namespace table is created when the first schema for that namespace is
        // registered.
        if (tbl == null) {
            tbl = new LinearHashtable<URL,SchemaInfo>();
            importedSchemas.put(targetNamespace, tbl);
        }
        tbl.put(schemaLocation, schemaInfo);
    }

    public LinearHashtable<URL,SchemaInfo> getImportedSchemas(Namespace targetNamespace) {
        // Returns null when nothing has been registered for the namespace.
        return importedSchemas.get(targetNamespace);
    }

    public void pushSchemaBeingLoaded(URL schemaLocation) {
        schemasBeingLoaded.push(schemaLocation);
    }

    public void popSchemaBeingLoaded() {
        schemasBeingLoaded.pop();
    }

    public boolean isSchemaBeingLoaded(URL schemaLocation) {
        // Stack.search compares with equals and returns -1 only when no element matches.
        return (schemasBeingLoaded.search(schemaLocation) != -1);
    }
}
