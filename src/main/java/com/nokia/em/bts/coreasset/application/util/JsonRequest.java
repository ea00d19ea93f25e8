/*
 * Carries one remote-session message in both directions. The String constructor reads id, command
 * and params from an incoming JSON object, and toString writes a reply made of id, result and
 * status. Incoming command and params are never written into the reply. Result and status are
 * never read from incoming text. The id is the one field used on both sides, so a reply built from
 * a parsed request keeps its id unless setId replaces it.
 */
package com.nokia.em.bts.coreasset.application.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of the remote session, or the reply to one, as JSON.
 */
public class JsonRequest {

    private static final String ID = "id";
    private static final String COMMAND = "command";
    private static final String PARAMS = "params";
    private static final String RESULT = "result";
    private static final String STATUS = "status";
    private static final String CODE = "code";
    private static final String MESSAGE = "message";

    private Object id;
    private String command;
    private Map<String, Object> params;
    private String result;
    private ToolStatus status;

    /**
     * An empty request, used for replies.
     */
    public JsonRequest() {
        params = new LinkedHashMap<String, Object>();
    }

    /**
     * Reads a request.
     * @param json the request as a JSON object text
     * @throws JSONException when the text is not a JSON object
     */
    public JsonRequest(String json) throws JSONException {
        JSONObject request = new JSONObject(json);
        // opt keeps the id's JSON type, whether number, string or other, and gives null when the
        // key is absent; toString then leaves the id out.
        id = request.opt(ID);
        command = request.optString(COMMAND, null);
        JSONObject paramObject = request.optJSONObject(PARAMS);
        if (paramObject == null) {
            params = new LinkedHashMap<String, Object>();
        }
        else {
            // toMap turns nested objects and arrays into Maps and Lists. A params value that is
            // not an object counts as absent and gives an empty map.
            params = paramObject.toMap();
        }
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getCommand() {
        return command;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setStatus(ToolStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        JSONObject reply = new JSONObject();
        if (id != null) {
            reply.put(ID, id);
        }
        if (result != null) {
            reply.put(RESULT, result);
        }
        if (status != null) {
            JSONObject statusObject = new JSONObject();
            statusObject.put(CODE, status.getCode());
            statusObject.put(MESSAGE, status.getMessage());
            reply.put(STATUS, statusObject);
        }
        return reply.toString();
    }
}
