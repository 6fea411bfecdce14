// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: the a:defaultValue annotations of the attribute patterns of a schema, found by
// location. rngom's simplified graph keeps no annotations, and its plain model skips included
// combinations and external references, so the schema is parsed once more by rngom with this
// builder, which makes nothing but notes these annotations, in every file of the schema.
package com.thaiopensource.relaxng.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.IdentityHashMap;

import org.kohsuke.rngom.ast.builder.IncludedGrammar;
import org.kohsuke.rngom.ast.builder.SchemaBuilder;
import org.kohsuke.rngom.ast.builder.Scope;
import org.kohsuke.rngom.ast.util.LocatorImpl;
import org.kohsuke.rngom.parse.Parseable;
import org.xml.sax.Locator;

final class DefaultValues implements InvocationHandler
{
    private static final String ANNOTATIONS_URI =
        "http://relaxng.org/ns/compatibility/annotations/1.0";

    private final SchemaBuilder builder = (SchemaBuilder) make(SchemaBuilder.class);

    /** The default value given by each annotations object. */
    private final IdentityHashMap<Object,String> annotations =
        new IdentityHashMap<Object,String>();
    /** The location of each attribute pattern. */
    private final IdentityHashMap<Object,Locator> attributes =
        new IdentityHashMap<Object,Locator>();
    private final HashMap<String,String> values = new HashMap<String,String>();

    SchemaBuilder getBuilder()
    {
        return builder;
    }

    /** Null when the attribute pattern at this location has no default value. */
    String get(Locator locator)
    {
        return values.get(key(locator));
    }

    private static String key(Locator locator)
    {
        return locator.getLineNumber() + ":" + locator.getColumnNumber() + ":" +
            locator.getSystemId();
    }

    private Object make(Class<?> type)
    {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
            this);
    }

    private void note(Object attribute, Object annotations)
    {
        String value = this.annotations.get(annotations);
        if (value != null)
            values.put(key(attributes.get(attribute)), value);
    }

    /**
     * Every builder object is a proxy of this handler: what the parser makes is an object of the
     * type it asks for, and only the calls below do something.
     */
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
    {
        switch (method.getName()) {
        case "equals":
            return (proxy == args[0]);
        case "hashCode":
            return System.identityHashCode(proxy);
        case "toString":
            return method.getDeclaringClass().getName();

        case "makeLocation":
            return new LocatorImpl((String) args[0], (Integer) args[1], (Integer) args[2]);
        case "addAttribute":
            if (ANNOTATIONS_URI.equals(args[0]) && "defaultValue".equals(args[1]))
                annotations.put(proxy, (String) args[3]);
            return null;
        case "makeAttribute":
            Object attribute = make(method.getReturnType());
            attributes.put(attribute, (Locator) args[2]);
            note(attribute, args[3]);
            return attribute;
        case "annotate":
            if (attributes.containsKey(args[0]))
                note(args[0], args[1]);
            return args[0];
        case "annotateAfter":
        case "commentAfter":
            return args[0];

        // The other files of the schema are parsed with this builder too.
        case "makeExternalRef":
            ((Parseable) args[0]).parseExternal((String) args[1], builder, (Scope) args[3],
                (String) args[2]);
            break;
        case "endInclude":
            ((Parseable) args[0]).parseInclude((String) args[1], builder,
                (IncludedGrammar) make(IncludedGrammar.class), (String) args[2]);
            return null;
        }

        Class<?> type = method.getReturnType();
        if (type == boolean.class)
            return Boolean.FALSE;
        else if (type.isInterface())
            return make(type);
        else
            return null;
    }
}
