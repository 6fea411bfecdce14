/*
 * Caches what is parsed from each DTD by URL in a doubly linked list ordered from least recently
 * used (first) to most recently used (last), bounded by capacity. get searches the list and drops
 * an entry whose backing file has changed. It loads a missing DTD by parsing a small document that
 * references it, then moves the entry to the end and evicts from the front. The cached source
 * holds only generated declarations for xmlns attributes plus the entity declarations; get returns
 * it as an InputSource and swaps the cached declarations into spec[0]. The public methods are
 * synchronized and guard the list and size.
 */
package com.obdelio.xml.load;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.util.HashSet;

import org.xml.sax.InputSource;

/**
	{@link DTDAccelerator} implementation which caches the DTDs it loads,
the most recently used one last.
*/
public final class DTDAcceleratorImpl implements DTDAccelerator
{
	/**
	 * With a capacity of 0 or less, each newly loaded entry is evicted straight after attach, yet
	 * it is still used for the current call.
	 */
	private int capacity;
	
	private Entry last;
	private Entry first;
	private int size;
	
	private static final class Entry {
		public Entry previous;  // towards first
		public Entry next;      // towards last
		
		public final URL url;    // never null
		public final String source;
			// null when the DTD could not be loaded or declares no elements
		public final Decl[] decls;
			// the decls in the corresponding DTDSpec
		
		private final File file;
		private final long date;    // -1 when url is not a file
		
		public Entry(URL url, String source, Decl[] decls) {
			this.url = url;
			this.source = source;
			this.decls = decls;
			
			file = URLUtil.urlToFile(url);
			if (file != null) {
				date = file.lastModified();
			} else {
				date = -1;
			}
		}
		
		public boolean isObsolete() {
			// Requiring date > 0 leaves non-file URLs and files whose lastModified was 0 when
			// loaded never obsolete; otherwise an entry is obsolete once its file is gone or its
			// timestamp differs.
			if (file != null && date > 0) {
				return file.isFile() ? (file.lastModified() != date) : true;
			} else {
				return false;
			}
		}
	}
	
	/**
		Ctor.
	
		@param capacity the capacity of this accelerator.
	*/
	public DTDAcceleratorImpl(int capacity)
	{
		this.capacity = capacity;
		
		last = null;
		first = null;
		size = 0;
	}
	
	/**
		Returns the capacity of this accelerator.
	*/
	public synchronized int getCapacity()
	{
		return capacity;
	}
	
	public synchronized InputSource get(URL url, DTDSpec[] spec, Console console)
	{
		String home = URLUtil.toLabel(url);
		
		verbose(console, Msg.msg("DAI.fetchingDTD", home));
		
		Entry entry = null;
		// Linear scan from the most recently used end, so its cost grows with size.
		for (Entry e = last; e != null; e = e.previous) {
			if (e.url.equals(url)) {
				entry = e;
				break;
			}
		}
		
		if (entry != null && entry.isObsolete()) {
			verbose(console, Msg.msg("DAI.discardingObsoleteDTD", home));
			// The stale entry is unlinked first so that attach's asserts hold when the reloaded
			// entry is added.
			detach(entry);
			entry = null;
		}
		
		if (entry == null) {
			entry = load(url, home, console);
			attach(entry);
			// Evict the least recently used entries beyond the capacity.
			while (size > capacity && first != null) {
				detach(first);
			}
			verbose(console, Msg.msg("DAI.dtdCached", home,
				entry.source == null ? "*" : ""));
		} else {
			// Moving a hit to the end keeps the list in recency order, so eviction from first
			// removes the least recently used entry.
			if (entry != last) {
				detach(entry);
				attach(entry);
			}
			
			verbose(console, Msg.msg("DAI.dtdFetched", home,
				entry.source == null ? "*" : ""));
		}
		
		// A failed or element-less load is cached too (shown with * in the messages), and get
		// returns null for it and leaves spec[0] unchanged.
		if (entry.source == null) {
			return null;
		} else {
			// spec[0] is replaced by a spec with the same identifiers but the cached declarations,
			// and its internal subset flag is set to 0.
			spec[0] = new DTDSpec(spec[0].documentTypeName,
				spec[0].publicId, spec[0].systemId, spec[0].baseURL,
				entry.decls);
			spec[0].setInternalSubsetFlag(0);
		
			InputSource source = new InputSource(new StringReader(entry.source));
			// Sets the DTD's own URL as the system id, so SAX resolves relative system identifiers
			// in the source against it.
			source.setSystemId(entry.url.toExternalForm());
			return source;
		}
	}
	
	private Entry load(URL url, String home, Console console)
	{
		// Load the document and retrieve and parse its corresponding DTD.
		
		long start = System.currentTimeMillis();
		verbose(console, Msg.msg("DAI.loadingDTD", home));
		
		StringBuilder buff = new StringBuilder();
		
		// Builds a minimal document whose DOCTYPE names the DTD. Parsing it with DocumentLoader
		// yields the DTD's declarations through getDTDSpec and its entities through the document's
		// entities property.
		buff.append("<?xml version='1.0'?>\n");
		buff.append("<!DOCTYPE dummy SYSTEM ");
		
		// Find a quote character that is not in URL.
		
		String sURL = url.toExternalForm();
		// Uses a double quote unless the URL contains one, and then uses a single quote.
		int quote = (sURL.indexOf('\"') < 0) ? '\"' : '\'';
		buff.append((char) quote);
		
		buff.append(sURL);
		buff.append((char) quote);
		buff.append(">\n");
		
		buff.append("<dummy/>\n");
		
		InputSource is = new InputSource(new StringReader(buff.toString()));
		is.setSystemId("(string)");
				
		DocumentLoader loader = new DocumentLoader();
		Document doc = null;
		
		try {
			doc = loader.load(is);
			
			verbose(console, Msg.msg("DAI.dtdLoaded", home,
				System.currentTimeMillis() - start));
		} catch (Exception ex) {
			verbose(console,
				Msg.msg("DAI.cannotLoadDTD", home, ThrowableUtil.reason(ex)));
		}
		
		String source = null;
		Decl[] decls = null;
		
		if (doc != null) {
			Entities entities = (Entities)
					doc.getProperty(Constants.ENTITIES_PROPERTY);
				DTDSpec dtdSpec = loader.getDTDSpec();
			
			if (entities != null && dtdSpec != null) {
				decls = dtdSpec.getExternalSubsetDecls();
				
				if (decls != null) {
					StringBuilder buff2 = new StringBuilder();
					
					if (!appendNamespaces(decls, buff2)) {
						// No element declaration => external subset is useless.
						decls = null;
						source = null;
					} else {
						appendEntities(entities, buff2);
						source = buff2.toString();
					}
				}
			}
		}
		
		return new Entry(url, source, decls);
	}
	
	// Appends the xmlns attribute-list declarations only.
	// Returns whether decls contain an element declaration.
	private boolean appendNamespaces(Decl[] decls, StringBuilder buff)
	{
		// Writes only attribute declarations whose name starts with xmlns, each element getting
		// one ELEMENT ANY declaration before its first such ATTLIST; two xmlns attributes on html
		// give one ELEMENT html line and two ATTLIST lines. The return value reflects the DTD's
		// real element declarations even though none of them is written.
		boolean hasElements = false;
		HashSet<String> elements = new HashSet<String>();
		
		for (int i = 0; i < decls.length; ++i) {
			Decl decl = decls[i];
			
			switch (decl.declType) {
			case ELEMENT:
				hasElements = true;
				break;
			case ATTRIBUTE:
				AttributeDecl attDecl = (AttributeDecl) decl;
				if (attDecl.aName.startsWith("xmlns")) {
					if (!elements.contains(attDecl.eName)) {
						elements.add(attDecl.eName);
						// Declare the element so that its attribute-list
						// declaration refers to a declared element.
						
						buff.append("<!ELEMENT ");
						buff.append(attDecl.eName);
						buff.append(" ANY>\n");
					}
					
					attDecl.toString(buff);
					buff.append('\n');
				}
				break;
			}
		}
		
		return hasElements;
	}
	
	private void appendEntities(Entities entities, StringBuilder buff)
	{
		// Entity system ids are written as absolute URLs when getURL returns one, so the generated
		// source does not depend on where it is parsed; otherwise the raw system id is kept.
		EntityDecl[] entityDecls = entities.getAll();
		
		for (int i = 0; i < entityDecls.length; ++i) {
			EntityDecl decl = entityDecls[i];
			
			switch (decl.declType) {
			case INTERNAL_ENTITY:
				InternalEntityDecl internalEntity =
					(InternalEntityDecl) decl;
				
				buff.append("<!ENTITY ");
				buff.append(internalEntity.name);
				buff.append(' ');
				Decl.appendValue(internalEntity.value, buff);
				buff.append(">\n");
				
				break;
			case EXTERNAL_ENTITY:
				ExternalEntityDecl externalEntity =
					(ExternalEntityDecl) decl;
				
				URL eURL = externalEntity.getURL();
				String eSystemId;
				
				if (eURL == null) {
					eSystemId = externalEntity.systemId;
				} else {
					eSystemId = eURL.toExternalForm();
				}
			
				buff.append("<!ENTITY ");
				buff.append(externalEntity.name);
				buff.append(' ');
				Decl.appendExternalId(externalEntity.publicId,
					eSystemId, buff);
				buff.append(">\n");
				
				break;
			case UNPARSED_ENTITY:
				UnparsedEntityDecl unparsedEntity =
					(UnparsedEntityDecl) decl;
				
				URL uURL = unparsedEntity.getURL();
				String uSystemId;
				
				if (uURL == null) {
					uSystemId = unparsedEntity.systemId;
				} else {
					uSystemId = uURL.toExternalForm();
				}
				
				buff.append("<!ENTITY ");
				buff.append(unparsedEntity.name);
				buff.append(' ');
				Decl.appendExternalId(unparsedEntity.publicId,
					uSystemId, buff);
				
				// Unparsed entities also carry their notation name after NDATA.
				buff.append(" NDATA ");
				buff.append(unparsedEntity.notationName);
				buff.append(">\n");
				
				break;
			}
		}
	}
	
	private void detach(Entry entry)
	{
		// A lone entry passes this check only when it is last, i.e. still in the list.
		assert entry.previous != null || entry.next != null || entry == last;
			
		Entry previous = entry.previous;
		Entry next = entry.next;
			entry.previous = null;
			entry.next = null;
		
		// Unlinking at either end moves first or last to the neighbour, and removing the only
		// entry empties both.
		if (previous == null) {
			first = next;
		} else {
			previous.next = next;
		}
		
		if (next == null) {
			last = previous;
		} else {
			next.previous = previous;
		}
		
		--size;
	}
	
	private void attach(Entry entry)
	{
		// The attached entry is the most recently used: store it last.
		
		assert entry.previous == null && entry.next == null && entry != last;
		
		// Appending to an empty list makes the entry both first and last.
		if (last == null) {
			last = entry;
			first = entry;
		} else {
			last.next = entry;
			entry.previous = last;
			
			last = entry;
		}
		
		++size;
	}
	
	public synchronized void clear(Console console)
	{
		// Drops the heads only; the entries become unreachable, and later calls reload every DTD.
		last = null;
		first = null;
		size = 0;
		
		info(console, Msg.msg("DAI.cacheCleared"));
	}


	private static void info(Console console, String message)
	{
		// A null console makes info and verbose silent.
		if (console != null) {
			console.showMessage(message, Console.MessageType.INFO);
		}
	}
	
	private static void verbose(Console console, String message)
	{
		if (console != null) {
			console.showMessage(message, Console.MessageType.VERBOSE);
		}
	}
}
