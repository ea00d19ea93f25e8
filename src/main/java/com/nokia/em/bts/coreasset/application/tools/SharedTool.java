/*
 * Adapts a single-target tool class to the ToolImpl runner. createTool makes a fresh instance
 * through the class's no-argument constructor by reflection. handleResult turns each finished
 * target into one line of status, base-station info and connection description joined by
 * tabSeparator. The lines collect in a list guarded by its own lock. getSummary, which also serves
 * as the output name, joins them with the platform line separator.
 */
package com.nokia.em.bts.coreasset.application.tools;

import java.util.ArrayList;
import java.util.List;

/** Runs one of the single-target tools over its targets, collecting a line per target. */
public class SharedTool extends ToolImpl {

    private final String name;
    private final Class<? extends ToolBase> toolClass;
    private final List<String> lines = new ArrayList<String>();

    public SharedTool(String name, Class<? extends ToolBase> toolClass) {
        super(null);
        this.name = name;
        this.toolClass = toolClass;
    }

    @Override
    public String getToolName() {
        return name;
    }

    @Override
    public String getToolVersion() {
        String version = SharedTool.class.getPackage().getImplementationVersion();
        // getImplementationVersion is null when the package's manifest declares no version, and
        // the empty string is returned then.
        return (version != null) ? version : "";
    }

    @Override
    public String getFileSuffix() {
        return name;
    }

    @Override
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        synchronized (lines) {
            for (String line : lines) {
                summary.append(summary.length() > 0 ? System.lineSeparator() : "").append(line);
            }
        }
        return summary.toString();
    }

    @Override
    public String getOutputName() {
        return getSummary();
    }

    @Override
    protected ToolBase createTool() {
        try {
            // A class with no usable no-argument constructor, or one whose constructor throws,
            // ends here as an IllegalStateException naming the tool.
            return toolClass.getDeclaredConstructor().newInstance();
        }
        catch (Exception e) {
            throw new IllegalStateException("cannot create the tool " + name, e);
        }
    }

    @Override
    protected void handleResult(OperationResult result) {
        String line = getResultStatus(result) + tabSeparator + result.getBtsInfo() + tabSeparator
                + result.getConnectionDescription();
        synchronized (lines) {
            lines.add(line.trim());
        }
    }
}
