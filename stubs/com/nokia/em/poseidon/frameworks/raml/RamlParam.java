// Stand-in for the maker's request model library, which can't be had: one named parameter of a request.
package com.nokia.em.poseidon.frameworks.raml;

/**
 * A parameter of a request: a name and a value.
 */
public class RamlParam {

    private final String name;
    private final String value;

    public RamlParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
