/*
 * Describes a plugin read from a text file: its name, an optional output description, the output
 * extension, a multi-file flag and the w2x arguments the plugin stands for. load reads the fields
 * from comment lines of the form "# plugin.field: value", falls back to the file's base name when
 * plugin.name is absent, and leaves the w2x arguments to Processor.parseOptions on the same text.
 * loadAll runs load on each URL and turns each failure into a message instead of an exception.
 * toString writes the fields back in the same "# plugin." form followed by the arguments.
 */
package com.obdelio.w2x.processor;

import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plugin.
 */
public final class Plugin
{
    public final String name;
    public final String outputDescription; // null if N/A
    /**
     * After load this holds at least one character and has no leading dot.
     */
    public final String outputExtension;
    public final boolean multiFileOutput;
    /**
     * After load this array is never empty.
     */
    public final String[] w2xArguments;
    
    public static final Plugin[] EMPTY_LIST = new Plugin[0];
    
    public Plugin(String name, String outputDescription,
        String outputExtension, boolean multiFileOutput,
        String[] w2xArguments)
    {
        this.name = name;
        this.outputDescription = outputDescription;
        this.outputExtension = outputExtension;
        this.multiFileOutput = multiFileOutput;
        this.w2xArguments = w2xArguments;
    }

    /**
     * Returns a human-readable representation.
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        final String PLUGIN_PREFIX = "# plugin."; 
    
        buf.append(PLUGIN_PREFIX);
        buf.append("name: ");
        buf.append(name);
        buf.append('\n');
        
        buf.append(PLUGIN_PREFIX);
        buf.append("outputDescription: ");
        if (outputDescription != null)
            buf.append(outputDescription);
        buf.append('\n');
    
        buf.append(PLUGIN_PREFIX);
        buf.append("outputExtension: ");
        buf.append(outputExtension);
        buf.append('\n');
        
        buf.append(PLUGIN_PREFIX);
        buf.append("multiFileOutput: ");
        buf.append(Boolean.toString(multiFileOutput));
        buf.append('\n');
        
        // An argument starting with '-' begins a new line and any other follows after a space, so
        // ["-o", "x"] renders as "\n-o x", each argument quoted by StringUtil.quoteArgument.
        for (String arg : w2xArguments) {
            if (arg.startsWith("-"))
                buf.append('\n');
            else
                buf.append(' ');
            buf.append(StringUtil.quoteArgument(arg));
        }
        
        return buf.toString();
    }
    
    // ---
    
    /**
     * Loads all specified plugins. A plugin having the same name as
     * a previously loaded one replaces it.
     * 
     * @param pluginURLs URLs of the plugin files.
     * @param errors (out!) error messages of the plugins which could not
     *   be loaded.
     */
    public static Plugin[] loadAll(URL[] pluginURLs, List<String> errors)
    {
        HashMap<String, Plugin> map = new HashMap<String, Plugin>();

        for (URL urlToPlugin : pluginURLs) {
            try {
                Plugin plugin = load(urlToPlugin);
                // Keying by name makes a later plugin with the same name replace an earlier one.
                map.put(plugin.name, plugin);
            } catch (Exception e) {
                errors.add(Msg.msg("cannotLoadPlugin", 
                        URLUtil.toLabel(urlToPlugin),
                        ThrowableUtil.reason(e)));
            }
        }
        
        // The array follows HashMap iteration order, not the order of pluginURLs.
        return map.values().toArray(EMPTY_LIST);
    }
    
    // ---
    
    /**
     * Loads a single plugin.
     * 
     * @param urlToPlugin URL to a plugin.w2x_plugin
     * @throws IOException urlToPlugin does not reference a readable text file *or* 
     *                         not a valid plugin .w2x_plugin file
     * @throws UsageException by Processor.parseOptions()
     */
    public static Plugin load(URL urlToPlugin) 
    throws IOException, UsageException
    {
        String pluginTxt;
        
        try {
            pluginTxt = URLUtil.loadString(urlToPlugin, "UTF-8");
        } catch (IOException e1) {
            throw e1;
        }
        
        // ---
        
        final String PLUGIN_NAME = "plugin.name";
        String name = null;
        
        final String PLUGIN_OUTPUT_DESCRIPTION = "plugin.outputDescription";
        String outputDescription = null;
    
        final String PLUGIN_OUTPUT_EXTENSION = "plugin.outputExtension";
        String outputExtension = "xml";
    
        final String PLUGIN_MULTIFILE_OUTPUT = "plugin.multiFileOutput";
        boolean multiFileOutput = false;
    
        // No line continuation.
        
        Matcher matcher = FIELD_PATTERN.matcher("");
        
        // Fields are one per line; trim also removes the '\r' left by CRLF line ends.
        for (String line : StringUtil.split(pluginTxt, '\n')) {
            line = line.trim(); // with '\r'
            
            // Only lines starting with '#' can carry fields; all other text is left to
            // Processor.parseOptions.
            if (!line.startsWith("#"))
                continue;
            
            matcher.reset(line);
            if (matcher.matches()) {
                // Field names are case-insensitive.
                String field = matcher.group(1).trim().toLowerCase();
                String value = matcher.group(2).trim();
                
                // ---
                
                if (PLUGIN_NAME.equals(field)) {
                    name = value;
                } 
                
                // ---
                
                else if (PLUGIN_OUTPUT_DESCRIPTION.equalsIgnoreCase(field)) {
                    outputDescription = value;
                    if (outputDescription.length() == 0)
                        outputDescription = null;
                } 
                
                // ---
                
                else if (PLUGIN_OUTPUT_EXTENSION.equalsIgnoreCase(field)) {
                    outputExtension = value;
                    if (outputExtension.startsWith("."))
                        outputExtension = outputExtension.substring(1);
                }
                
                // ---
                
                else if (PLUGIN_MULTIFILE_OUTPUT.equalsIgnoreCase(field)) {
                    // The value is compared case-sensitively, so "TRUE" or "Yes" leave the flag
                    // false.
                    multiFileOutput = 
                        "true".equals(value) || 
                        "yes".equals(value) || 
                        "on".equals(value) || 
                        "1".equals(value);
                }
            }
        }
        
        // ---

        // REQUIRED
        
        if (name == null) {
            // Default to the basename of the plugin file.
            
            String outputName = URLUtil.getBaseName(urlToPlugin);

            final String PLUGIN_SUFFIX = ".w2x_plugin";
           
            // A base name such as "docbook.w2x_plugin" gives "docbook". A name that is exactly the
            // suffix, or lacks it, leaves name null and fails below.
            if (outputName.endsWith(PLUGIN_SUFFIX) && outputName.length() > PLUGIN_SUFFIX.length())
                name = outputName.substring(0, outputName.length() - PLUGIN_SUFFIX.length());
        
            if (name == null)
                throw new IOException(Msg.msg("missingPluginField", PLUGIN_NAME));
        } else if (name.length() == 0)
            throw new IOException(Msg.msg("missingPluginField", PLUGIN_NAME));

        // REQUIRED
        
        if (outputExtension == null)
            throw new IOException(Msg.msg("missingPluginField", PLUGIN_OUTPUT_EXTENSION));
        else if (outputExtension.length() == 0)
            throw new IOException(Msg.msg("missingPluginField", PLUGIN_OUTPUT_EXTENSION));

        // ---
        
        String[] w2xArguments = Processor.parseOptions(pluginTxt, urlToPlugin);
        
        // A plugin whose text yields no w2x arguments is rejected.
        if (w2xArguments.length == 0) {
            throw new IOException(Msg.msg("uselessPlugin"));
        }
        
        // ---
        
        return new Plugin(name, outputDescription, 
            outputExtension, multiFileOutput, w2xArguments);
    }
    
    /**
     * One or more '#' characters, then a field name running up to the first ':', then the rest of
     * the line as the value.
     */
    private static final Pattern FIELD_PATTERN =
        // DOTALL not used, multi-line never used.
        Pattern.compile("^[#]+([^:]+):(.*)$", Pattern.CASE_INSENSITIVE);
}

// end of file
