package com.nokia.em.bts.coreasset.application;

import com.nokia.em.bts.coreasset.application.tools.CalibrateTiltSingle;
import com.nokia.em.bts.coreasset.application.tools.ChangeRADParamsSingle;
import com.nokia.em.bts.coreasset.application.tools.ConfigureTiltSingle;
import com.nokia.em.bts.coreasset.application.tools.IPTestSingle;
import com.nokia.em.bts.coreasset.application.tools.OperationResult;
import com.nokia.em.bts.coreasset.application.tools.RemoteSingle;
import com.nokia.em.bts.coreasset.application.tools.ResetSingle;
import com.nokia.em.bts.coreasset.application.tools.SetTiltRangeSingle;
import com.nokia.em.bts.coreasset.application.tools.SetTiltSingle;
import com.nokia.em.bts.coreasset.application.tools.SharedTool;
import com.nokia.em.bts.coreasset.application.tools.ToolBase;
import com.nokia.em.bts.coreasset.application.tools.ToolImpl;
import com.nokia.em.poseidon.util.ParameterSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts a tool: the first argument names it, the rest are options, each "-name" followed by its values
 * (a lone "-" is the option with the empty name). The tool's output is printed, and its error code is
 * the exit code.
 */
public class CoreAssetToolApplication {

    private static final Map<String, Class<? extends ToolBase>> TOOLS = new LinkedHashMap<String, Class<? extends ToolBase>>();

    static {
        TOOLS.put("SetTilt", SetTiltSingle.class);
        TOOLS.put("SetTiltRange", SetTiltRangeSingle.class);
        TOOLS.put("ConfigureTilt", ConfigureTiltSingle.class);
        TOOLS.put("CalibrateTilt", CalibrateTiltSingle.class);
        TOOLS.put("Reset", ResetSingle.class);
        TOOLS.put("IPTest", IPTestSingle.class);
        TOOLS.put("ChangeRADParams", ChangeRADParamsSingle.class);
        TOOLS.put("Remote", RemoteSingle.class);
    }

    public static void main(String[] args) {
        ToolImpl tool = (args.length > 0) ? getTool(args[0]) : null;
        ParameterSource parameters = readOptions(args);
        if (tool == null || parameters == null) {
            System.err.println("usage: <tool> [-option value...], tools: " + getSharedToolNames());
            System.exit(2);
        }
        OperationResult result = tool.execute(null, parameters);
        System.out.println(result.getStatus());
        System.exit(result.getErrorCode());
    }

    /** The options after the tool name; null when a value stands before any option. */
    private static ParameterSource readOptions(String[] args) {
        ParameterSource parameters = new ParameterSource();
        String name = null;
        List<String> values = new ArrayList<String>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("-")) {
                if (name != null) {
                    parameters.add(name, values);
                }
                name = args[i].substring(1);
                values = new ArrayList<String>();
            }
            else if (name == null) {
                return null;
            }
            else {
                values.add(args[i]);
            }
        }
        if (name != null) {
            parameters.add(name, values);
        }
        return parameters;
    }

    /** A new runner of the named tool, or null for a name no tool has. */
    public static ToolImpl getTool(String name) {
        Class<? extends ToolBase> toolClass = TOOLS.get(name);
        return (toolClass != null) ? new SharedTool(name, toolClass) : null;
    }

    public static List<String> getSharedToolNames() {
        return new ArrayList<String>(TOOLS.keySet());
    }
}
