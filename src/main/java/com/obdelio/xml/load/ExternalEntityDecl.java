/*
 * A declaration of an external entity, holding its public and system identifiers and the base URL
 * against which the system identifier is resolved. It prints itself as an <!ENTITY> declaration
 * and computes the URL to fetch.
 */
package com.obdelio.xml.load;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;

public class ExternalEntityDecl extends EntityDecl {
	public final String publicId;
	public final String systemId;

	// Resolve systemId.
	public final URL baseURL;

	public ExternalEntityDecl(String name, String public_id, String system_id,
		URL base_url, String origin) {

		this(Decl.Type.EXTERNAL_ENTITY, name, public_id, system_id, base_url,
			origin);
	}

	protected ExternalEntityDecl(Decl.Type type, String name, String public_id,
		String system_id, URL base_url, String origin) {

		super(type, name, origin);

		this.publicId = public_id;
		this.systemId = system_id;
		this.baseURL = base_url;
	}

	@Override
	public void toString(StringBuilder buf) {
		buf.append("<!ENTITY ");
		// A stored name with a leading '%' marks a parameter entity, and it is printed in the XML
		// "% name" form.
		if (name.charAt(0) == '%') {
			buf.append("% ");
			buf.append(name.substring(1));
		} else {
			buf.append(name);
		}

		buf.append(' ');

		appendExternalId(publicId, systemId, buf);

		buf.append('>');
	}

	@Override
	public URL getURL() {
		URL url = null;

		// A catalog match takes priority over resolving systemId against baseURL. If the resulting
		// URL is malformed, the method returns null.
		String catalog_pubid =
			XMLCatalogs.getResolvedEntity(publicId, systemId);
		try {
			if (catalog_pubid != null) {
				url = URLUtil.createURL(catalog_pubid);
			} else {
				url = URLUtil.createURL(baseURL, systemId);
			}
		} catch (MalformedURLException ignored) {
		}

		return url;
	}
}
