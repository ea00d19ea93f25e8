// Stand-in for the maker's request model library, which can't be had: a named request with attributes and parameters.
package com.nokia.em.poseidon.frameworks.raml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request: name, target, version, scope, operation, attributes and parameters. Any value may be null.
 */
public class RamlRequest {

    private final String name;
    private final String target;
    private final String version;
    private final String scope;
    private String operation;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<RamlParam> params = new ArrayList<RamlParam>();

    public RamlRequest(String name, String target, String version, String scope) {
        this.name = name;
        this.target = target;
        this.version = version;
        this.scope = scope;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void addParam(RamlParam param) {
        params.add(param);
    }

    public String getName() {
        return name;
    }

    public String getTarget() {
        return target;
    }

    public String getVersion() {
        return version;
    }

    public String getScope() {
        return scope;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * @return the attributes in the order they were set
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * @return the parameters in the order they were added
     */
    public List<RamlParam> getParams() {
        return params;
    }
}
