/*
 * Loads two resources bundled beside this class, a RELAX NG grammar and a Schematron schema, and
 * caches each after the first request. getGrammar and getSchematron hold a lock while they test a
 * loaded flag and call the matching doGet method, so concurrent callers wait and all receive the
 * same object. A failed load yields null, which is cached too and never retried.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.load.LoadErrorImpl;
import com.obdelio.xml.rng.validate.RNGLoaderImpl;
import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;

/**
 * Schemas for Schematron schemas.
 */
public final class SchematronForSchematron
{
    private SchematronForSchematron()
    {
    }

    /**
     * One-element array serving both as the lock for getGrammar and as the flag saying a load was
     * attempted.
     */
    private static final boolean[] GRAMMAR_LOADED = new boolean[1];
    private static SubDocumentType GRAMMAR = null;

    /**
     * Get <code>iso-schematron.rnc</code>.
     *
     * @return a subdocument type or <em>null</em>
     */
    public static SubDocumentType getGrammar()
    {
        synchronized (GRAMMAR_LOADED) {
            if (!GRAMMAR_LOADED[0]) {
                // The flag is set before loading, so even a null result ends further attempts.
                GRAMMAR_LOADED[0] = true;
                GRAMMAR = doGetGrammar();
            }

            return GRAMMAR;
        }
    }

    /**
     * Loads a fresh copy on every call with no caching or locking; any failure is printed to
     * standard error and null is returned.
     */
    public static SubDocumentType doGetGrammar()
    {
        SubDocumentType sdt = null;

        try {
            URL url = SchematronForSchematron.class.getResource("iso-schematron.rnc");
            if (url == null) {
                throw new RuntimeException("'iso-schematron.rnc' not found");
            }
            
            RNGLoaderImpl loader = new RNGLoaderImpl();
            sdt = loader.loadSubDocumentType(url);
            if (sdt == null) {
                String detail = "'iso-schematron.rnc' has errors";
                LoadError[] errors = loader.getLoadErrors();
                // Only the first load error, when there is one, becomes the detail; otherwise the
                // generic message is kept.
                if (errors != null && errors.length > 0) {
                    // report only first error.
                    detail = LoadErrorImpl.format(errors[0], false);
                }
                
                throw new RuntimeException(detail);
            }
        } catch (Exception e) {
            System.err.println("Internal error:cannot load 'iso-schematron.rnc':\n" +
                               ThrowableUtil.detailedReason(e));
        }
        
        return sdt;
    }

    private static final boolean[] SCHEMATRON_LOADED = new boolean[1];
    private static Schematron SCHEMATRON = null;

    /**
     * Get <code>iso-schematron.sch</code>.
     *
     * @return a Schematron grammar or <em>null</em>
     */
    public static Schematron getSchematron()
    {
        synchronized (SCHEMATRON_LOADED) {
            if (!SCHEMATRON_LOADED[0]) {
                SCHEMATRON_LOADED[0] = true;
                SCHEMATRON = doGetSchematron();
            }

            return SCHEMATRON;
        }
    }

    /**
     * Same steps as doGetGrammar, using SchematronLoader; a null result from load means errors
     * were recorded on the loader.
     */
    public static Schematron doGetSchematron()
    {
        Schematron sch = null;

        try {
            URL url = SchematronForSchematron.class.getResource("iso-schematron.sch");
            if (url == null) {
                throw new RuntimeException("'iso-schematron.sch' not found");
            }
            
            SchematronLoader loader = new SchematronLoader();
            sch = loader.load(url);
            if (sch == null) {
                String detail = "'iso-schematron.sch' has errors";
                SchematronError[] errors = loader.getErrors();
                if (errors != null && errors.length > 0) {
                    // report only first error.
                    detail = errors[0].getMessageWithLocation();
                }
                
                throw new RuntimeException(detail);
            }
        } catch (Exception e) {
            System.err.println("Internal error: cannot load 'iso-schematron.sch':\n" +
                               ThrowableUtil.detailedReason(e));
        }
        
        return sch;
    }
}
