/*
 * Static front over a single Localizer bound to this class that turns message names, with optional
 * format arguments, into localized text.
 */
package com.obdelio.jhelp;

import com.obdelio.util.Localizer;

final class Msg
{
   private final static Localizer localizer = new Localizer(Msg.class);

   public static String msg(String name)
   {
      return localizer.msg(name);
   }

   public static String msg(String name, Object... args)
   {
      return localizer.msg(name, args);
   }
}
