/*
 * Holds one target's login identity, fixed at construction, and two run-state fields, attempts and
 * active. These two are volatile, so a change made by one thread is seen by the others. The class
 * itself sets no meaning, range or call order on them.
 */
package com.nokia.em.bts.coreasset.application.util;

/**
 * One target of a tool run, with its run state.
 */
public class ToolRequest {

    private final String id;
    private final String userName;
    private final String password;
    private volatile int attempts;
    private volatile boolean active;

    public ToolRequest(String id, String userName, String password) {
        this.id = id;
        this.userName = userName;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
