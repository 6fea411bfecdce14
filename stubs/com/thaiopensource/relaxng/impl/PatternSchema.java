// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: a schema that keeps the start of its pattern graph
// and hands validation to the schema served jing made from the same source.
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.util.PropertyMap;
import com.thaiopensource.validate.Schema;
import com.thaiopensource.validate.Validator;

public class PatternSchema implements Schema
{
    private final Schema schema;
    private final Pattern start;

    PatternSchema(Schema schema, Pattern start)
    {
        this.schema = schema;
        this.start = start;
    }

    public Pattern getStartPattern()
    {
        return start;
    }

    public Validator createValidator(PropertyMap properties)
    {
        return schema.createValidator(properties);
    }

    public PropertyMap getProperties()
    {
        return schema.getProperties();
    }
}
