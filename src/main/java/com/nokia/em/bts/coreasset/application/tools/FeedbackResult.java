package com.nokia.em.bts.coreasset.application.tools;

/** Result of a tool on one named base station. */
public class FeedbackResult extends OperationResult {

    private final String name;

    public FeedbackResult(String name) {
        this.name = name;
    }

    @Override
    public String getStatus() {
        return name + ": " + super.getStatus();
    }
}
