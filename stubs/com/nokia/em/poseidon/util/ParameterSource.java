// Stand-in for the maker's parameter library, which can't be had: named options, each with a list of values.
package com.nokia.em.poseidon.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named options, each with its values, kept in the order they were added.
 */
public class ParameterSource {

    private final Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();

    public ParameterSource() {
    }

    /**
     * Adds values to an option, creating the option when it is new.
     */
    public void add(String name, List<String> values) {
        List<String> existing = options.get(name);
        if (existing == null) {
            existing = new ArrayList<String>();
            options.put(name, existing);
        }
        existing.addAll(values);
    }

    /**
     * @return the first value of the option, or null when the option is absent or has no value
     */
    public String getValue(String name) {
        List<String> values = options.get(name);
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values.get(0);
    }

    public boolean hasOption(String name) {
        return options.containsKey(name);
    }

    /**
     * @return the options in the order they were added (read only)
     */
    public Map<String, List<String>> getOptions() {
        return Collections.unmodifiableMap(options);
    }
}
