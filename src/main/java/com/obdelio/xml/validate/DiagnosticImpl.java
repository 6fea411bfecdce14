package com.obdelio.xml.validate;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;

import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Simple implementation of {@link Diagnostic Diagnostic}.
 */
public final class DiagnosticImpl implements Diagnostic {
    /**
     * An empty array of diagnostics.
     */
    public static final DiagnosticImpl[] NO_DIAGNOSTICS = 
	new DiagnosticImpl[0];

    public final Element element;
    public final String message;
    public final Severity severity;
    public final String detailId;
    public final Object[] detailValues;

    public DiagnosticImpl(Element element, String message, Severity severity) 
    {
	// Detail values are null here, not an empty array; equals below uses Arrays.equals, which
	// treats null and empty as different.
	this(element, message, severity, null, (Object[]) null);
    }

    public DiagnosticImpl(
	Element element, String message, Severity severity, 
	String detailId, Object detailValue) 
    {
	this(element, message, severity, detailId, new Object[] {detailValue});
    }

    public DiagnosticImpl(
	Element element, String message, Severity severity, 
	String detailId, Object[] detailValues) 
    {
	this.element = element;
	this.message = message;
	this.severity = severity;
	this.detailId = detailId;
	this.detailValues = detailValues;
    }

    /**
     * Returns the {@link Element Element} involved in this problem.
     */
    public Element getDiagnosedElement() {
	return element;
    }

    /**
     * Returns the localized message associated with this diagnostic.
     */
    public String getDiagnosticMessage() {
	return message;
    }

    /**
     * Returns the severity associated with this diagnostic.
     */
    public Severity getDiagnosticSeverity() {
	return severity;
    }

    /**
     * Returns a textual identification of this diagnostic.
     *
     * @see #DUPLICATE_ID
     * @see #ORIGINAL_ID
     * @see #BROKEN_IDREF
     */
    public String getDiagnosticDetailId() {
	return detailId;
    }

    /**
     * Returns values associated with this diagnostic.
     */
    public Object[] getDiagnosticDetailValues() {
	return detailValues;
    }

    /**
     * Returns a self-contained textual representation of an array of 
     * {@link Diagnostic Diagnostic}'s.
     */
    public static String format(Diagnostic[] diagnostics) {
	StringBuilder buf = new StringBuilder();
	for (int i = 0, len = diagnostics.length; i < len; i++) {
	    if (i > 0)
		buf.append('\n');
	    format(diagnostics[i], buf);
	}
	return buf.toString();
    }

    /**
     * Returns a self-contained textual representation of a {@link 
     * Diagnostic Diagnostic}.
     */
    public static String format(Diagnostic diagnostic) {
	StringBuilder buf = new StringBuilder();
	format(diagnostic, buf);
	return buf.toString();
    }

    /**
     * Produces a self-contained textual representation of a {@link 
     * Diagnostic Diagnostic}.
     *
     * @param diagnostic diagnostic.
     * @param buf a <code>StringBuilder</code> buffer to which this method
     * shall append. 
     */
    public static void format(Diagnostic diagnostic, StringBuilder buf) {
	Element element = diagnostic.getDiagnosedElement();
	String message = diagnostic.getDiagnosticMessage();
	Severity severity = diagnostic.getDiagnosticSeverity();

	URL sourceURL = (element != null) ? element.getSourceURL() : null;
	if (sourceURL != null) {
	    buf.append(sourceURL.toExternalForm());

	    // -1 means unknown; a part that is not positive is left out, giving "url::" when no
	    // position is recorded.
	    int line = -1, column = -1;

	    // The property is expected to be a two-int array holding line then column.
	    int[] lc = 
		(int []) element.getProperty(Constants.LINE_COLUMN_PROPERTY);
	    if (lc != null) {
		line = lc[0];
		column = lc[1];
	    }

	    buf.append(':');

	    if (line > 0)
		buf.append(line);
	    buf.append(':');

	    if (column > 0)
		buf.append(column);
	} else if (element != null) {
	    buf.append(element.getXPath());
	}

	buf.append(':');
	buf.append(severity);
	buf.append(':');
	buf.append(' ');

	// Keep the diagnostic on a single line.
	if (message.indexOf('\n') >= 0)
	    message = message.replace('\n', ' ');

	buf.append(message);
    }
    
    /**
     * Elements are compared by identity; messages and detail ids may be null.
     */
    public static final boolean equals(
	Diagnostic diagnostic0, Diagnostic diagnostic1) 
    {
	return ((diagnostic0.getDiagnosticSeverity() == 
		 diagnostic1.getDiagnosticSeverity()) &&
		(diagnostic0.getDiagnosedElement() == 
		 diagnostic1.getDiagnosedElement()) &&
		ObjectUtil.equals(diagnostic0.getDiagnosticMessage(),
				  diagnostic1.getDiagnosticMessage()) &&
		ObjectUtil.equals(diagnostic0.getDiagnosticDetailId(),
				  diagnostic1.getDiagnosticDetailId()) &&
		Arrays.equals(diagnostic0.getDiagnosticDetailValues(), 
			      diagnostic1.getDiagnosticDetailValues()));
    }

    /**
     * Imposes a total ordering on {@link Diagnostic Diagnostic}'s.
     * Warning: this <code>Comparator</code> imposes orderings that 
     * are inconsistent with <code>equals</code>.
     */
    public static final class DiagnosticComparator implements 
	Comparator<Diagnostic> 
    {
	public int compare(Diagnostic diagnostic0, Diagnostic diagnostic1) {
	    // Diagnostics with no element throw NullPointerException here, as compareTo is called on
	    // the element.
	    int cmp = diagnostic0.getDiagnosedElement().compareTo(
		diagnostic1.getDiagnosedElement());

	    if (cmp == 0) {
		// The more important first.
		cmp = (diagnostic1.getDiagnosticSeverity().getImportance() -
		       diagnostic0.getDiagnosticSeverity().getImportance());

		if (cmp == 0) {
		    cmp = (diagnosticDetailWeight(diagnostic0) -
			   diagnosticDetailWeight(diagnostic1));

		    if (cmp == 0) {
			// A null message throws here when all earlier keys are equal.
			cmp = diagnostic0.getDiagnosticMessage().compareTo(
			    diagnostic1.getDiagnosticMessage());
		    }
		}
	    }

	    return cmp;
	}

	private static int diagnosticDetailWeight(Diagnostic diagnostic) {
	    String detailId = diagnostic.getDiagnosticDetailId();

	    // Ids are compared by reference, so only the constants declared in Diagnostic get a low
	    // weight; an equal string built elsewhere counts as unknown and weighs 100.
	    if (detailId == DUPLICATE_ID) {
		return 1;
	    } else if (detailId == ORIGINAL_ID) {
		return 2;
	    } else if (detailId == BROKEN_IDREF) {
		return 3;
	    } else if (detailId == DUPLICATE_ANCHOR) {
		return 4;
	    } else if (detailId == ORIGINAL_ANCHOR) {
		return 5;
	    } else if (detailId == BROKEN_LINK) {
		return 6;
	    } else {
		return 100;
	    }
	}
    }

    public static final DiagnosticComparator compareDiagnostics =
	new DiagnosticComparator();
}

// end of DiagnosticImpl.java
