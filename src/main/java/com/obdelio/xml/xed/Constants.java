/*
 * Declares one shared namespace, looked up once by its URN.
 */
package com.obdelio.xml.xed;

import com.obdelio.xml.name.Namespace;

interface Constants
{
    Namespace GROUP_NAMESPACE = Namespace.get("urn:x-mlmind:namespace:group");
}
