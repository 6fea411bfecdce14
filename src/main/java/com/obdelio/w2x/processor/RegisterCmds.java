/*
 * Registers the processor's script commands with Commands, once per JVM no matter how often
 * registerAll is called. Each entry names a command and the class that implements it.
 */
package com.obdelio.w2x.processor;

import com.obdelio.xml.xed.Commands;

final class RegisterCmds {

    private RegisterCmds() {
    }

    public static void registerAll() {
        // The done array serves both as the lock and as the flag, so concurrent first calls
        // register the entries only once.
        synchronized (done) {
            if (done[0] == false) {
                done[0] = true;

                for (Commands.Entry e : ENTRIES) {
                    Commands.register(e);
                }
            }
        }
    }

    /**
     * For set-rule, the counts 2 and 3 match its ARG_SPEC: two arguments with a null default and
     * three in all.
     */
    static final private Commands.Entry[] ENTRIES = {
        new Commands.Entry("add-class", 1, 3, "com.obdelio.w2x.processor.AddClassCmd", null),
        new Commands.Entry("add-rule", 1, 3, "com.obdelio.w2x.processor.AddRuleCmd", null),
        new Commands.Entry("add-script", 1, 4, "com.obdelio.w2x.processor.AddScriptCmd", null),
        new Commands.Entry("before-save", 0, 1, "com.obdelio.w2x.processor.BeforeSaveCmd", null),
        new Commands.Entry("parse-styles", 0, 0, "com.obdelio.w2x.processor.ParseStylesCmd", null),
        new Commands.Entry("remove-class", 0, 2, "com.obdelio.w2x.processor.RemoveClassCmd", null),
        new Commands.Entry("remove-rule", 0, 1, "com.obdelio.w2x.processor.RemoveRuleCmd", null),
        new Commands.Entry("set-rule", 2, 3, "com.obdelio.w2x.processor.SetRuleCmd", null),
        new Commands.Entry("set-style", 0, 3, "com.obdelio.w2x.processor.SetStyleCmd", null),
        new Commands.Entry("split-element", 1, 2, "com.obdelio.w2x.processor.SplitElementCmd", null),
        new Commands.Entry("unparse-styles", 0, 2, "com.obdelio.w2x.processor.UnparseStylesCmd", null),
    };

    /**
     * An array lets a final field hold a flag that can change, while staying one fixed lock
     * object.
     */
    static private final boolean[] done = new boolean[1];
}
