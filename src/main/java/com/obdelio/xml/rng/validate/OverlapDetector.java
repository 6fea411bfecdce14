package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.ArrayList;

/**
 * Tells whether two name classes have a name in common. Sample names are collected from both
 * classes, including their except parts: the names themselves, a private local name in each
 * namespace of an nsName and a private name for an anyName. Two name classes overlap if and only
 * if one of these names is contained in both.
 */
final class OverlapDetector implements NameClassVisitor
{
    private ArrayList<Name> names = new ArrayList<Name>();

    private OverlapDetector()
    {
    }

    /**
     * Samples come from both classes, and each sample is tested against both. For example, nsName
     * ns vs name {ns}x: the sample {ns}x is contained in both, so they overlap.
     */
    public static boolean overlap(NameClassBase nc1, NameClassBase nc2)
    {
        OverlapDetector detector = new OverlapDetector();
        nc1.accept(detector);
        nc2.accept(detector);

        for (Name name : detector.names) {
            if (nc1.containsName(name) && nc2.containsName(name)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // NameClassVisitor
    // ---------------------------------------------------------------------

    public void visitName(Name name)
    {
        names.add(name);
    }

    public void visitAnyName()
    {
        // anyName also contains names that no other class lists; PRIVATE_NAME samples those.
        names.add(NameClassBase.PRIVATE_NAME);
    }

    public void visitAnyNameExcept(NameClassBase nc)
    {
        names.add(NameClassBase.PRIVATE_NAME);
        // The except part is visited too. For anyName except x vs name x, the sample x is not in
        // the first class, so the two do not overlap.
        nc.accept(this);
    }

    public void visitNsName(Namespace ns)
    {
        // Samples names of ns that no name class lists by local part.
        names.add(Name.get(ns, NameClassBase.PRIVATE_LOCAL_PART));
    }

    public void visitNsNameExcept(Namespace ns, NameClassBase nc)
    {
        names.add(Name.get(ns, NameClassBase.PRIVATE_LOCAL_PART));
        nc.accept(this);
    }

    public void visitChoice(NameClassBase nc1, NameClassBase nc2)
    {
        nc1.accept(this);
        nc2.accept(this);
    }
}
