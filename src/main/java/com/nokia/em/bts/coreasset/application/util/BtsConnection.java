package com.nokia.em.bts.coreasset.application.util;

import com.nokia.em.bts.coreasset.configuration.BtsConfiguration;
import com.nokia.em.bts.rp.master.connection.MasterConnection;
import com.nokia.em.bts.rp.master.message.Message;

import java.util.Map;

/**
 * One base station connection as the tools see it.
 */
public class BtsConnection {

    private final String name;
    private final String userName;
    private final String password;
    private MasterConnection masterConnection;
    private BtsConfiguration configuration;
    private Message.Target refusedBy;

    /**
     * A connection that is not connected.
     */
    public BtsConnection() {
        this(null, null, null);
    }

    public BtsConnection(String name, String userName, String password) {
        this.name = name;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Connects to the base station named by this connection.
     * @param options connection options, may be null
     * @return true when connected
     */
    public boolean connect(Map<String, String> options) {
        MasterConnection candidate = new MasterConnection();
        refusedBy = candidate.connect(name, userName, password, options);
        if (refusedBy == null) {
            masterConnection = candidate;
        }
        else {
            AppLog.error("connection to " + name + " refused by the " + refusedBy + " side");
        }
        return isConnected();
    }

    public boolean isConnected() {
        return masterConnection != null && masterConnection.isBTSConnected();
    }

    public MasterConnection getMasterConnection() {
        return masterConnection;
    }

    public void setMasterConnection(MasterConnection masterConnection) {
        this.masterConnection = masterConnection;
    }

    /**
     * @return the configuration known for this connection, or null when it has to be read
     */
    public BtsConfiguration getConfiguration() {
        return configuration;
    }

    public String getName() {
        return name;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDescription() {
        return name + " (" + userName + "), " + (isConnected() ? "connected" : "not connected");
    }

    /**
     * @return true when the base station side refused the last connect
     */
    public boolean isBts() {
        return refusedBy == Message.Target.BTS;
    }

    /**
     * @return true when the transport side refused the last connect
     */
    public boolean isTrs() {
        return refusedBy == Message.Target.TRS;
    }
}
