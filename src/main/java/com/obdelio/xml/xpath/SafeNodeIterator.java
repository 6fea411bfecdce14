/*
 * A NodeIterator whose next() declares no EvalException, so callers need not catch one.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

interface SafeNodeIterator extends NodeIterator
{public XNode next();
}
