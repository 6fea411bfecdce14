/*
 * Looks up message texts by id through one Localizer tied to this class, optionally formatting
 * them with arguments.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id)
    { 
        return localizer.msg(id); 
    }
    
    public static String msg(String id, Object ... args)
    { 
        return localizer.msg(id, args); 
    }
}
