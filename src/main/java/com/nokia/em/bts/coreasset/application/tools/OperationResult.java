package com.nokia.em.bts.coreasset.application.tools;

/**
 * Outcome of a tool on one target: valid or not, an error code (0 when none), a message, and whether
 * the target answered at all (a target that did not is tried again by ToolImpl).
 */
public class OperationResult {

    private volatile boolean success = true;
    private volatile int errorCode = 0;
    private volatile String message = "";
    private String btsInfo = "";
    private String connectionDescription = "";
    private boolean answered = true;

    /** No tool of this build skips a target. */
    private boolean skipped = false;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isValid() {
        return success;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return message;
    }

    public void setBtsInfo(String btsInfo) {
        this.btsInfo = btsInfo;
    }

    public String getBtsInfo() {
        return btsInfo;
    }

    public void setConnectionDescription(String connectionDescription) {
        this.connectionDescription = connectionDescription;
    }

    public String getConnectionDescription() {
        return connectionDescription;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isSkipped() {
        return skipped;
    }
}
