/*
 * Renders an XML Schema datatype as an HTML fragment. It writes the escaped type label, then one
 * line after a "<br>" for each facet that the type declares and its root type does not, each
 * titled with a localized message. Pattern and enumeration values are quoted and split into chunks
 * of 80 characters so that long strings wrap.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.Value;

/*package*/ final class DocGenUtil
{
	public static final void appendDataType(DataType dt, NamespaceToPrefixes ntp,
			StringBuilder buf)
	{
		// The root type serves as the baseline, so facets that every derivation inherits from it
		// are left out.
		DataType rootDT = dt.getRootType();
		
		XMLText.escapeXML(dt.getDataTypeLabel(ntp), buf);
		
		// Each block tests one facet bit (1, 2, 4 and so on up to 2048) and appends its line only
		// when hasFacet reports that facet as added.
		if (hasFacet(dt, rootDT, 1)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.length"), buf);
			buf.append(": ");
			buf.append(Integer.toString(dt.getLength()));
		}
		
		if (hasFacet(dt, rootDT, 2)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.minLength"), buf);
			buf.append(": ");
			buf.append(Integer.toString(dt.getMinLength()));
		}
		
		if (hasFacet(dt, rootDT, 4)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.maxLength"), buf);
			buf.append(": ");
			buf.append(Integer.toString(dt.getMaxLength()));
		}
		
		if (hasFacet(dt, rootDT, 8)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.pattern"), buf);
			buf.append(": ");
			// Multiple patterns are separated by ", ", and each one is quoted and wrapped by
			// appendLongLine.
			com.obdelio.xml.wxs.datatype.Pattern[] patterns = dt.getPattern();
			for (int i = 0; i < patterns.length; ++i) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append('"');
				appendLongLine(patterns[i].toString(), buf);
				buf.append('"');
			}
		}
		
		if (hasFacet(dt, rootDT, 16)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.enumeration"), buf);
			buf.append(": ");
			Value[] enums = dt.getEnumeration();
			for (int i = 0; i < enums.length; ++i) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append('"');
				appendLongLine(enums[i].toString(ntp), buf);
				buf.append('"');
			}
		}
		
		if (hasFacet(dt, rootDT, 32)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.whiteSpace"), buf);
			buf.append(": ");
			XMLText.escapeXML(dt.getWhiteSpace().toString(), buf);
		}
		
		if (hasFacet(dt, rootDT, 64)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.maxInclusive"), buf);
			buf.append(": ");
			XMLText.escapeXML(dt.getMaxInclusive().toString(ntp), buf);
		}
		
		if (hasFacet(dt, rootDT, 128)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.maxExclusive"), buf);
			buf.append(": ");
			XMLText.escapeXML(dt.getMaxExclusive().toString(ntp), buf);
		}
		
		if (hasFacet(dt, rootDT, 256)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.minExclusive"), buf);
			buf.append(": ");
			XMLText.escapeXML(dt.getMinExclusive().toString(ntp), buf);
		}
		
		if (hasFacet(dt, rootDT, 512)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.minInclusive"), buf);
			buf.append(": ");
			XMLText.escapeXML(dt.getMinInclusive().toString(ntp), buf);
		}
		
		if (hasFacet(dt, rootDT, 1024)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.totalDigits"), buf);
			buf.append(": ");
			buf.append(Integer.toString(dt.getTotalDigits()));
		}
		
		if (hasFacet(dt, rootDT, 2048)) {
			buf.append("<br>\n");
			XMLText.escapeXML(Msg.msg("DGU.fractionDigits"), buf);
			buf.append(": ");
			buf.append(Integer.toString(dt.getFractionDigits()));
		}
	}
	
	private static final boolean hasFacet(DataType dt, DataType rootDT, int facet)
	{
		// A facet counts only when dt has it and rootDT lacks it.
		return dt.hasFacet(facet) && !rootDT.hasFacet(facet);
	}
	
	public static final void appendLongLine(String line, StringBuilder buf)
	{
		// Splits the line into chunks of at most 80 raw characters; for example, 170 characters
		// become 80, 80 and 10, joined by two "<br>\n". An empty line appends nothing.
		int max = 80;
		int len = line.length();
		int offset = 0;
		
		while (offset < len)
		{
			int end = Math.min(len, offset + max);
			if (offset > 0) {
				buf.append("<br>\n");
			}
			// Escaping happens after splitting, so the 80-character limit counts unescaped
			// characters.
			XMLText.escapeXML(line.substring(offset, end), buf);
			
			offset = end;
		}
	}
}
