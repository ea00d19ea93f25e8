package com.nokia.em.bts.coreasset.application.tools;

import java.util.ArrayList;
import java.util.List;

/** Result of a remote session: the clients served, each with the length of its session. */
public class RemoteResults extends OperationResult {

    private final List<String> sessions = new ArrayList<String>();

    public synchronized void addSession(String address, String duration) {
        sessions.add(address + " " + duration);
    }

    @Override
    public synchronized String getStatus() {
        StringBuilder status = new StringBuilder(super.getStatus());
        for (String session : sessions) {
            status.append(status.length() > 0 ? System.lineSeparator() : "").append(session);
        }
        return status.toString();
    }
}
