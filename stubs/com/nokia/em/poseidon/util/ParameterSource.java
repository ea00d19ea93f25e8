// Stand-in for the maker's parameter library, which can't be had: the options a tool is started with.
package com.nokia.em.poseidon.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParameterSource {

    private final Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();

    public ParameterSource() {
    }

    /** Adds values to the named option, creating it. */
    public void add(String name, List<String> values) {
        List<String> list = options.get(name);
        if (list == null) {
            list = new ArrayList<String>();
            options.put(name, list);
        }
        list.addAll(values);
    }

    /** The first value of the option; null when the option is absent or has no value. */
    public String getValue(String name) {
        List<String> values = options.get(name);
        return (values == null || values.isEmpty()) ? null : values.get(0);
    }

    public boolean hasOption(String name) {
        return options.containsKey(name);
    }

    public Map<String, List<String>> getOptions() {
        return Collections.unmodifiableMap(options);
    }
}
