/*
 * Looks up localized messages for this package through one shared Localizer bound to Msg; both
 * overloads only delegate to it.
 */
package com.obdelio.netutil;

import com.obdelio.util.Localizer;

/*
Localized message. Uses com.obdelio.util.Localizer.
*/
final class Msg
{
   private final static Localizer localizer = new Localizer(Msg.class);

   public static String msg(String prop)
   {
      return localizer.msg(prop);
   }

   public static String msg(String prop, Object ... params)
   {
      return localizer.msg(prop, params);
   }
}
