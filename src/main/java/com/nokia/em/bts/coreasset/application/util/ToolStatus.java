package com.nokia.em.bts.coreasset.application.util;

/**
 * The status part of a remote session answer: an error code and its message.
 */
public class ToolStatus {

    private final int code;
    private final String message;

    public ToolStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
