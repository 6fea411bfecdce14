// Stand-in for the old jing internals (com.thaiopensource.relaxng.impl), which no served jing
// offers: it copies the simplified pattern graph that rngom's binary schema builder makes (the
// same simplification as the old jing: references expanded, n-ary operators binary, zeroOrMore
// and optional choices with empty) into the types of this package.
package com.thaiopensource.relaxng.impl;

import com.thaiopensource.xml.util.Name;

import java.util.IdentityHashMap;

import javax.xml.namespace.QName;

import org.kohsuke.rngom.binary.AfterPattern;
import org.kohsuke.rngom.binary.ErrorPattern;
import org.kohsuke.rngom.binary.visitor.PatternFunction;
import org.kohsuke.rngom.binary.visitor.PatternVisitor;
import org.kohsuke.rngom.nc.NameClassVisitor;
import org.relaxng.datatype.Datatype;

final class PatternBuilder implements PatternFunction, NameClassVisitor<NameClass>
{
    private final DefaultValues defaultValues;
    private final IdentityHashMap<org.kohsuke.rngom.binary.Pattern,Pattern> built =
        new IdentityHashMap<org.kohsuke.rngom.binary.Pattern,Pattern>();

    PatternBuilder(DefaultValues defaultValues)
    {
        this.defaultValues = defaultValues;
    }

    Pattern build(org.kohsuke.rngom.binary.Pattern pattern)
    {
        Pattern result = built.get(pattern);
        if (result == null) {
            result = (Pattern) pattern.apply(this);
            built.put(pattern, result);
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Patterns
    // -----------------------------------------------------------------------

    public Object caseElement(org.kohsuke.rngom.binary.ElementPattern p)
    {
        ElementPattern result = new ElementPattern(p.getNameClass().accept(this),
            p.getLocator());
        // Registered before its content is built, so that a recursive element finds it.
        built.put(p, result);
        result.content = build(p.getContent());
        return result;
    }

    public Object caseAttribute(org.kohsuke.rngom.binary.AttributePattern p)
    {
        return new AttributePattern(p.getNameClass().accept(this), build(p.getContent()),
            p.getLocator(), defaultValues.get(p.getLocator()));
    }

    public Object caseGroup(org.kohsuke.rngom.binary.GroupPattern p)
    {
        return new GroupPattern(build(p.getOperand1()), build(p.getOperand2()));
    }

    public Object caseInterleave(org.kohsuke.rngom.binary.InterleavePattern p)
    {
        return new InterleavePattern(build(p.getOperand1()), build(p.getOperand2()));
    }

    public Object caseChoice(org.kohsuke.rngom.binary.ChoicePattern p)
    {
        return new ChoicePattern(build(p.getOperand1()), build(p.getOperand2()));
    }

    public Object caseOneOrMore(org.kohsuke.rngom.binary.OneOrMorePattern p)
    {
        return new OneOrMorePattern(build(new Parts(p).pattern));
    }

    public Object caseList(org.kohsuke.rngom.binary.ListPattern p)
    {
        return new ListPattern(build(new Parts(p).pattern));
    }

    public Object caseData(org.kohsuke.rngom.binary.DataPattern p)
    {
        return new DataPattern(new Parts(p).datatype);
    }

    public Object caseDataExcept(org.kohsuke.rngom.binary.DataExceptPattern p)
    {
        Parts parts = new Parts(p);
        return new DataExceptPattern(parts.datatype, build(parts.pattern));
    }

    public Object caseValue(org.kohsuke.rngom.binary.ValuePattern p)
    {
        Parts parts = new Parts(p);
        return new ValuePattern(parts.datatype, parts.value);
    }

    public Object caseEmpty(org.kohsuke.rngom.binary.EmptyPattern p)
    {
        return new EmptyPattern();
    }

    public Object caseText(org.kohsuke.rngom.binary.TextPattern p)
    {
        return new TextPattern();
    }

    public Object caseNotAllowed(org.kohsuke.rngom.binary.NotAllowedPattern p)
    {
        return new NotAllowedPattern();
    }

    // References are gone once the graph is expanded; errors and "after" patterns only occur in
    // an incorrect schema or during validation.

    public Object caseRef(org.kohsuke.rngom.binary.RefPattern p)
    {
        throw new IllegalStateException("unexpanded reference");
    }

    public Object caseError(ErrorPattern p)
    {
        throw new IllegalStateException("error pattern");
    }

    public Object caseAfter(AfterPattern p)
    {
        throw new IllegalStateException("after pattern");
    }

    /**
     * The parts of a pattern that rngom only shows to a visitor.
     */
    private static final class Parts implements PatternVisitor
    {
        org.kohsuke.rngom.binary.Pattern pattern;
        Datatype datatype;
        Object value;

        Parts(org.kohsuke.rngom.binary.Pattern p)
        {
            p.accept(this);
        }

        public void visitOneOrMore(org.kohsuke.rngom.binary.Pattern p)
        {
            pattern = p;
        }

        public void visitList(org.kohsuke.rngom.binary.Pattern p)
        {
            pattern = p;
        }

        public void visitData(Datatype dt)
        {
            datatype = dt;
        }

        public void visitDataExcept(Datatype dt, org.kohsuke.rngom.binary.Pattern except)
        {
            datatype = dt;
            pattern = except;
        }

        public void visitValue(Datatype dt, Object obj)
        {
            datatype = dt;
            value = obj;
        }

        public void visitEmpty()
        {
        }

        public void visitNotAllowed()
        {
        }

        public void visitError()
        {
        }

        public void visitAfter(org.kohsuke.rngom.binary.Pattern p1,
            org.kohsuke.rngom.binary.Pattern p2)
        {
        }

        public void visitGroup(org.kohsuke.rngom.binary.Pattern p1,
            org.kohsuke.rngom.binary.Pattern p2)
        {
        }

        public void visitInterleave(org.kohsuke.rngom.binary.Pattern p1,
            org.kohsuke.rngom.binary.Pattern p2)
        {
        }

        public void visitChoice(org.kohsuke.rngom.binary.Pattern p1,
            org.kohsuke.rngom.binary.Pattern p2)
        {
        }

        public void visitElement(org.kohsuke.rngom.nc.NameClass nc,
            org.kohsuke.rngom.binary.Pattern content)
        {
        }

        public void visitAttribute(org.kohsuke.rngom.nc.NameClass nc,
            org.kohsuke.rngom.binary.Pattern value)
        {
        }

        public void visitText()
        {
        }
    }

    // -----------------------------------------------------------------------
    // Name classes
    // -----------------------------------------------------------------------

    public NameClass visitName(QName name)
    {
        return new SimpleNameClass(
            new Name(name.getNamespaceURI(), name.getLocalPart()));
    }

    public NameClass visitNsName(String ns)
    {
        return new NsNameClass(ns);
    }

    public NameClass visitNsNameExcept(String ns, org.kohsuke.rngom.nc.NameClass except)
    {
        return new NsNameExceptNameClass(ns, except.accept(this));
    }

    public NameClass visitAnyName()
    {
        return new AnyNameClass();
    }

    public NameClass visitAnyNameExcept(org.kohsuke.rngom.nc.NameClass except)
    {
        return new AnyNameExceptNameClass(except.accept(this));
    }

    public NameClass visitChoice(org.kohsuke.rngom.nc.NameClass nc1,
        org.kohsuke.rngom.nc.NameClass nc2)
    {
        return new ChoiceNameClass(nc1.accept(this), nc2.accept(this));
    }

    public NameClass visitNull()
    {
        return new NullNameClass();
    }
}
