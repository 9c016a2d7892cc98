// Stand-in for InstallAnywhere's VariableManager (IA runtime): holds the install variables
// in one place and substitutes their $NAME$ references.
package com.zerog.ia.installer.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableManager {
    private static final Pattern REFERENCE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");
    private static final VariableManager INSTANCE = new VariableManager();

    private final Map<String, String> variables = Collections.synchronizedMap(new LinkedHashMap<>());

    public static VariableManager getInstance() {
        return INSTANCE;
    }

    /** Replaces each $NAME$ with its value; an unset variable gives "". */
    public String substitute(String text) {
        return substitute(text, true);
    }

    /** Replaces each $NAME$ that is set with its value; unset ones are left as they are, or dropped. */
    protected String substitute(String text, boolean dropUnset) {
        if (text == null) {
            return null;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = variables.get(matcher.group(1));
            if (value == null && !dropUnset) {
                value = matcher.group();
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** Takes "$NAME$" or "NAME". */
    public void setVariable(String name, Object value) {
        if (name.length() > 1 && name.startsWith("$") && name.endsWith("$")) {
            name = name.substring(1, name.length() - 1);
        }
        variables.put(name, value == null ? "" : value.toString());
    }

    public Enumeration<String> getVariableNames() {
        synchronized (variables) {
            return Collections.enumeration(new java.util.ArrayList<>(variables.keySet()));
        }
    }
}
