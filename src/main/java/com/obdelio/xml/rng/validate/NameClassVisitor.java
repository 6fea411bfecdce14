/*
 * One callback per name-class form; an accept implementation calls the callback for its own kind,
 * for example NsNameClass calls visitNsName.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

interface NameClassVisitor {
	void visitName(Name name);
	void visitAnyName();
	void visitAnyNameExcept(NameClassBase nc);
	void visitNsName(Namespace ns);
	void visitNsNameExcept(Namespace ns, NameClassBase nc);
	void visitChoice(NameClassBase nc1, NameClassBase nc2);
}
