/*
 * Loads W3C XML Schema documents into WXSchema objects and keeps the errors and warnings of the
 * most recent load. The File and URL overloads parse the schema and pass the Document to the
 * Document overload. That overload runs InfoLoader to collect raw schema info, then the private
 * load pass builds components in a fixed order. The overload taking namespace/URL pairs builds a
 * wrapper schema made only of imports, loads it, and copies its components into a MultiWXSchema.
 * main loads one schema, reports its problems, can serialize it, validates further documents, and
 * returns the outcome as the exit status.
 */
package com.obdelio.xml.wxs.load;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.NamespaceURLPair;
import com.obdelio.xml.load.WXSLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.validate.AttributeDeclaration;
import com.obdelio.xml.wxs.validate.ComplexType;
import com.obdelio.xml.wxs.validate.ElementDeclaration;
import com.obdelio.xml.wxs.validate.MultiWXSchema;
import com.obdelio.xml.wxs.validate.Notation;
import com.obdelio.xml.wxs.validate.Type;
import com.obdelio.xml.wxs.validate.ValidationError;
import com.obdelio.xml.wxs.validate.WXSchema;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class WXSLoaderImpl implements WXSLoader {
	/**
	 * Both arrays are replaced on every call to the Document overload, so the getters report only
	 * the latest load.
	 */
	private SchemaError[] errorList;
	private SchemaError[] warningList;

	public WXSchema loadSubDocumentType(File file)
		throws IOException {
		return loadSubDocumentType(FileUtil.fileToURL(file));
	}

	public WXSchema loadSubDocumentType(URL url)
		throws IOException {
		DocumentLoader loader = InfoLoader.createDocumentLoader();
		Document doc = null;

		// SAXParseException is caught before its superclass SAXException, so parse errors keep the
		// location text produced by DocumentLoader.format.
		try {
			doc = loader.load(url); // can throw SAXParseException
		} catch (SAXParseException e) {
			throw new IOException(DocumentLoader.format(e));
		} catch (SAXException e) {
			throw new IOException(ThrowableUtil.reason(e));
		}

		WXSchema schema = loadSubDocumentType(doc);
		// A null schema means the problems are already in errorList and warningList.
		if (schema == null) {
			return null;
		}

		// Overwrites any URL set from the document with the URL that was actually requested.
		schema.setURLs(new URL[] {url});
		return schema;
	}

	public MultiWXSchema loadSubDocumentType(NamespaceURLPair[] nsToUrl)
		throws IOException {
		// Builds an in-memory schema whose only children are xsd:import elements, one per pair, so
		// a single load pass resolves every listed schema.
		Document doc = new Document();

		Element xsdSchema = new Element(Info.XSD_SCHEMA);
		// attribute targetNamespace: a dummy
		xsdSchema.putAttribute(Info._TARGET_NAMESPACE, "not:a:target:namespace");
		doc.appendChild(xsdSchema);

		ArrayList nsListBuffer = new ArrayList();
		URL[] urls = new URL[nsToUrl.length];

		for (int i = 0; i < nsToUrl.length; ++i) {
			NamespaceURLPair pair = nsToUrl[i];

			// Namespaces are deduplicated in first-seen order but URLs are not: pairs
			// (A,u1),(B,u2),(A,u3) give nsList [A,B] and urls [u1,u2,u3].
			if (!nsListBuffer.contains(pair.namespace)) {
				nsListBuffer.add(pair.namespace);
			}

			Element xsdImport = new Element(Info.XSD_IMPORT);
			// An import for Namespace.NONE has no namespace attribute.
			if (pair.namespace != Namespace.NONE) {
				xsdImport.putAttribute(Info._NAMESPACE, pair.namespace.uri);
			}

			xsdImport.putAttribute(Info._SCHEMA_LOCATION,
				pair.url.toExternalForm());

			xsdSchema.appendChild(xsdImport);

			urls[i] = pair.url;
		}

		WXSchema schema = loadSubDocumentType(doc);
		if (schema == null) {
			return null;
		}

		Namespace[] nsList = new Namespace[nsListBuffer.size()];
		nsListBuffer.toArray(nsList);

		MultiWXSchema multiSchema = new MultiWXSchema(nsList);

		// Every component of the wrapper load (elements, attributes, types, notations) is copied
		// into the multi-namespace schema.
		for (Iterator i = schema.getElementDeclarations(); i.hasNext();) {
			multiSchema.addElementDeclaration((ElementDeclaration) i.next());
		}

		for (Iterator i = schema.getAttributeDeclarations(); i.hasNext();) {
			multiSchema.addAttributeDeclaration((AttributeDeclaration) i.next());
		}

		for (Iterator i = schema.getTypes(); i.hasNext();) {
			multiSchema.addType((Type) i.next());
		}

		for (Iterator i = schema.getNotations(); i.hasNext();) {
			multiSchema.addNotation((Notation) i.next());
		}

		multiSchema.setDeclaredPrefixes(schema.getSchemaDeclaredPrefixes());
		// The recorded URLs are the imported ones in input order, not a URL of the wrapper
		// document.
		multiSchema.setURLs(urls);

		return multiSchema;
	}

	public WXSchema loadSubDocumentType(Document doc) {
		// Resetting first means an early null return never leaves the lists of a previous load
		// behind.
		errorList = SchemaErrors.NO_ERRORS;
		warningList = SchemaErrors.NO_ERRORS;

		LoadContext context = new LoadContext();
		InfoLoader loader = new InfoLoader();
		SchemaInfo schemaInfo = loader.load(doc, null, context);

		// When InfoLoader fails, its own warnings and errors become the result and no components
		// are built.
		if (schemaInfo == null) {
			warningList = loader.getWarnings();
			errorList = loader.getErrors();
			return null;
		}

		LoadState state = new LoadState(schemaInfo);

		// Loader warnings are seeded into the state first, so they come before warnings raised
		// while building components.
		SchemaError[] loaderWarnings = loader.getWarnings();
		for (int i = 0; i < loaderWarnings.length; ++i) {
			state.warnings.append(loaderWarnings[i]);
		}

		load(state);

		WXSchema schema = state.schema;

		warningList = state.warnings.toArray();
		errorList = state.errors.toArray();
		// Any error discards the built schema, although the warnings are still kept for
		// getLoadWarnings.
		if (errorList.length > 0) {
			return null;
		}

		URL url = doc.getSourceURL();
		if (url != null) {
			schema.setURLs(new URL[] {url});
		}

		return schema;
	}

	public SchemaError[] getLoadErrors() {
		return errorList;
	}

	public SchemaError[] getLoadWarnings() {
		return warningList;
	}

	// --------------------------------------------------------------

	private void load(LoadState state) {
		// Builds components in dependency order. Notations come first. Every named type is
		// requested through state.getType before the complex-type passes fetch them again by name.
		// Elements are all created before any is completed. The third complex-type pass runs after
		// elements are complete. Keyref checks run last, over all identity constraints gathered in
		// state.
		SchemaInfo schemaInfo = state.schemaInfo;
		WXSchema schema = state.schema;

		schema.setDeclaredPrefixes(schemaInfo.declaredPrefixes);

		for (Iterator i = schemaInfo.notationInfo.values().iterator();
			i.hasNext();) {
			NotationInfo info = (NotationInfo) i.next();

			Notation notation = info.toNotation(state);
			if (notation != null) {
				schema.addNotation(notation);
			}
		}

		// =====================================================

		for (Iterator i = schemaInfo.typeInfo.values().iterator();
			i.hasNext();) {
			TypeInfo typeInfo = (TypeInfo) i.next();

			if (typeInfo instanceof SimpleTypeInfo) {
				// Only the constraint code differs: simple types use st-props-correct.1 and all
				// other type infos use ct-props-correct.1.
				state.getType(typeInfo.name, typeInfo, "st-props-correct.1");
			} else {
				state.getType(typeInfo.name, typeInfo, "ct-props-correct.1");
			}
		}

		for (Iterator i = schemaInfo.typeInfo.values().iterator();
			i.hasNext();) {
			TypeInfo typeInfo = (TypeInfo) i.next();

			if (typeInfo instanceof ComplexTypeInfo) {
				ComplexType complexType = (ComplexType) state.getType(
						typeInfo.name, typeInfo, "ct-props-correct.1");

				// A null result or xs:anyType gets no second phase.
				if ((complexType != null) && (complexType != ComplexType.ANY)) { // don't care about xs:anyType

					if (!((ComplexTypeInfo) typeInfo).toComplexType2(
							complexType, state)) {
						// A false result from the second phase records the type as an invalid
						// component under ct-props-correct.1.
						state.addBadComponent(NamedComponent.Type.TYPE,
							typeInfo.name, "invalidComponent", typeInfo,
							"ct-props-correct.1");
					}
				}
			}
		}

		// create the global attribute declarations
		for (Iterator i = schemaInfo.attributeInfo.values().iterator();
			i.hasNext();) {
			AttributeInfo info = (AttributeInfo) i.next();

			state.getAttributeDeclaration(info.name, info,
				"a-props-correct.1");
		}

		// create the global element declarations
		for (Iterator i = schemaInfo.elementInfo.values().iterator(); i.hasNext();) {
			ElementInfo info = (ElementInfo) i.next();

			// This pass only creates declarations, so the completion pass below finds every global
			// element already requested.
			state.getElementDeclaration(info.name, info, "e-props-correct.1");
		}

		// complete the global element declarations
		for (Iterator i = schemaInfo.elementInfo.values().iterator();
			i.hasNext();) {
			ElementInfo info = (ElementInfo) i.next();

			ElementDeclaration decl = state.getElementDeclaration(info.name,
					info, "e-props-correct.1");

			if (decl != null) {
				info.toElementDeclaration2(decl, state);
			}
		}

		for (Iterator i = schemaInfo.typeInfo.values().iterator();
			i.hasNext();) {
			TypeInfo typeInfo = (TypeInfo) i.next();

			if (typeInfo instanceof ComplexTypeInfo) {
				ComplexType complexType = (ComplexType) state.getType(
						typeInfo.name, typeInfo, "ct-props-correct.1");
				if ((complexType == null) || (complexType == ComplexType.ANY)) {
					// don't care about xs:anyType
					continue;
				}

				((ComplexTypeInfo) typeInfo).toComplexType3(complexType, state);
			}
		}

		// localComplexTypes holds (ComplexTypeInfo, ComplexType) pairs
		ArrayList localComplexTypes = state.localComplexTypes;
		// The list is flattened into pairs: index i holds the ComplexTypeInfo and i+1 its
		// ComplexType. A size of 4 visits i=0 and i=2.
		for (int i = 0, n = localComplexTypes.size(); i < n; i+=2) {
			((ComplexTypeInfo)localComplexTypes.get(i)).toComplexType3(
				(ComplexType)localComplexTypes.get(i+1), state);
		}
		
		// Each keyref's refer name is looked up in the same map that holds all collected identity
		// constraints.
		for (Iterator i = state.identityConstraints.values().iterator();
			i.hasNext();) {
			IdentityConstraintInfo info = (IdentityConstraintInfo) i.next();

			if (info instanceof KeyrefInfo) {
				Name refer = ((KeyrefInfo) info).refer;

				IdentityConstraintInfo referInfo = state.identityConstraints
					.get(refer);

				// check:
				// this resolves to unique/key
				if ((referInfo == null)
						|| !(((referInfo instanceof KeyInfo)
								|| (referInfo instanceof UniqueInfo)))) {
					// The reference must name a key or unique. A missing name, or another keyref,
					// gives badKeyref1, and continue skips the field-count check.
					state.errors.append(info, "c-props-correct.2",
						"badKeyref1");

					continue;
				}

				// A key with two fields referenced by a keyref with one field gives badKeyref2.
				if (referInfo.fields.length != info.fields.length) {
					state.errors.append(info, "c-props-correct.2",
						"badKeyref2");
				}
			}
		}
	}

	// --------------------------------------------------------------

	public static void main(String[] args) {
		File outputFile = null;
		File serializeFile = null;
		int errIndex = 0;
		int i = 0;

		// Options are read only until the first argument that does not start with a dash. That
		// argument is taken as the schema.
		for (; i < args.length; ++i) {
			String arg = args[i];

			if (arg.equals("-out")) {
				if ((i + 1) >= args.length) {
					errIndex = 1;
					break;
				}

				outputFile = new File(args[++i]);
			} else if (arg.equals("-ser")) {
				if ((i + 1) >= args.length) {
					errIndex = 1;
					break;
				}

				serializeFile = new File(args[++i]);
			} else if (arg.startsWith("-")) {
				errIndex = 1;
				break;
			} else {
				// schema
				break;
			}
		}

		// Options with no schema after them, such as "-out r.txt" alone (i ends at 2, equal to
		// args.length), print usage.
		if ((errIndex == 0) && (i == args.length)) {
			errIndex = 1;
		}

		if (errIndex != 0) {
			System.err
				.println("usage: java com.obdelio.xml.wxs.load.WXSLoaderImpl "
					+ "?-out report_file? "
					+ "?-ser serialize_schema? " + "schema doc*");
			System.exit(1);
		}

		// The first non-option argument is the schema; every later argument is a document to
		// validate.
		File schemaFile = new File(args[i++]);

		OutputStream out = null;
		if (outputFile == null) {
			out = System.out;
		} else {
			try {
				out = new FileOutputStream(outputFile);
			} catch (IOException e) {
				System.err.println("cannot create '" + outputFile + "': "
					+ e.getMessage());
				System.exit(1);
			}
		}

		// Wraps either System.out or the report file; only the report file is ever closed.
		PrintWriter pout = new PrintWriter(out);

		WXSchema schema = null;
		WXSLoaderImpl loader = new WXSLoaderImpl();

		try {
			schema = loader.loadSubDocumentType(schemaFile);
			// Problems are reported only when loading did not throw; an IOException goes to stderr
			// instead.
			reportSchemaErrors(loader, pout);
		} catch (IOException e) {
			System.err.println("cannot load schema '" + schemaFile + "': "
				+ e.getMessage());
		}

		// Exit status 2 covers both an IOException and a load that ended with schema errors.
		if (schema == null) {
			pout.flush();

			if (outputFile != null) {
				pout.close();
			}

			System.exit(2);
		}

		if (serializeFile != null) {
			try {
				// The schema graph is written with Java serialization through a 64 KiB buffer; any
				// exception here ends with status 3.
				ObjectOutputStream dout = new ObjectOutputStream(
						new BufferedOutputStream(new FileOutputStream(
							serializeFile), 64 * 1024));

				try {
					dout.writeObject(schema);
					dout.flush();
				} finally {
					dout.close();
				}
			} catch (Exception e) {
				System.err.println("cannot serialize schema '" + schemaFile
					+ "' to '" + serializeFile + "': "
					+ e.getClass().getName() + ": " + e.getMessage());

				pout.flush();
				if (outputFile != null) {
					pout.close();
				}

				System.exit(3);
			}
		}

		// errIndex is reused as the final exit status: 0 when all documents pass, 4 when a
		// document cannot be loaded, 5 when validation errors occur. A later document overwrites
		// the code of an earlier one.
		errIndex = 0;

		if (i < args.length) {
			// A header with the file name is printed only when there is more than one document.
			boolean displayFile = (args.length - i) > 1;

			DocumentLoader docLoader = new DocumentLoader();
			// Declared prefixes (QName values, xsi:type) and line/column (report).
			docLoader.setOptions(3);

			for (; i < args.length; ++i) {
				File docFile = new File(args[i]);

				if (displayFile) {
					pout.println(docFile);
					pout.println("------------------------------------------");
				}

				Document doc = null;
				try {
					doc = docLoader.load(docFile);
				} catch (Exception e) {
					System.err.println("cannot load '" + docFile + "': "
						+ e.getMessage());
					errIndex = 4;
				}

				if (doc != null) {
					ValidationError[] docErrors = schema.validate(doc);

					if (docErrors.length > 0) {
						for (int j = 0; j < docErrors.length; ++j) {
							reportValidationError(docErrors[j], pout);
						}

						errIndex = 5;
					}
				}
			}
		}

		pout.flush();

		if (outputFile != null) {
			pout.close();
		}

		// With no documents after the schema, the status stays 0 once the schema has loaded.
		System.exit(errIndex);
	}

	private static void reportSchemaErrors(WXSLoaderImpl loader,
		PrintWriter pout) {
		// All errors are printed before all warnings.
		SchemaError[] errors = loader.getLoadErrors();

		for (int i = 0; i < errors.length; ++i) {
			reportSchemaError(errors[i], 'E', pout);
		}

		SchemaError[] warnings = loader.getLoadWarnings();

		for (int i = 0; i < warnings.length; ++i) {
			reportSchemaError(warnings[i], 'W', pout);
		}
	}

	private static void reportSchemaError(SchemaError error, char type,
		PrintWriter pout) {
		// Writes one line in the form location:E|W:line:column: message, with [constraint] added
		// when a constraint is set.
		pout.print(error.getLocation());
		pout.print(':');
		pout.print(type);
		pout.print(':');
		pout.print(error.getLineNumber());
		pout.print(':');
		pout.print(error.getColumnNumber());
		pout.print(": ");
		pout.print(error.message);

		if (error.constraint != null) {
			pout.print(" [");
			pout.print(error.constraint);
			pout.print(']');
		}
		pout.println();
	}

	private static void reportValidationError(ValidationError error,
		PrintWriter pout) {
		Element elem = error.element;

		URL url = elem.getSourceURL();
		// Uses the same line format as schema errors with type E. Parts that are unknown stay
		// empty, for example ":E::: message" when there is neither a URL nor line/column info.
		String systemId = (url == null) ? "" : url.toString();

		String line = "";
		String column = "";

		// The position array is present only when the document was loaded with the line/column
		// option set in main. Index 0 is the line and index 1 the column.
		int[] position = (int[]) elem.getProperty(Constants.LINE_COLUMN_PROPERTY);
		if (position != null) {
			line = Integer.toString(position[0]);
			column = Integer.toString(position[1]);
		}

		pout.print(systemId);
		pout.print(":E:");
		pout.print(line);
		pout.print(':');
		pout.print(column);
		pout.print(": ");
		pout.print(error.message);

		if (error.constraint != null) {
			pout.print(" [");
			pout.print(error.constraint);
			pout.print(']');
		}
		pout.println();
	}
}
