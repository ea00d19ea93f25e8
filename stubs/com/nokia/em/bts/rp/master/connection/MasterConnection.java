// Stand-in for the maker's BTS connection library, which can't be had: a connection to a base station,
// here the in-process base station stand-in (basestation.BaseStation) at any address.
package com.nokia.em.bts.rp.master.connection;

import basestation.BaseStation;

import com.nokia.em.bts.rp.master.message.BtsMessage;
import com.nokia.em.bts.rp.master.message.Message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MasterConnection {

    private static final Logger LOG = Logger.getLogger(MasterConnection.class);

    private volatile BaseStation station;
    private int lastScenario = 0;
    private final Map<Integer, BlockingQueue<BtsMessage>> scenarios = new ConcurrentHashMap<Integer, BlockingQueue<BtsMessage>>();
    private final List<BtsNotificationListener> notificationListeners = new CopyOnWriteArrayList<BtsNotificationListener>();
    private final List<ConnectionInfoListener> infoListeners = new CopyOnWriteArrayList<ConnectionInfoListener>();

    public MasterConnection() {
    }

    /** Connects to the base station at the address; null when connected, else the side that refused. */
    public Message.Target connect(String address, String userName, String password, Map<String, String> options) {
        LOG.debug("connecting to " + address + " as " + userName + " with options " + options);
        Message.Target refusedBy = BaseStation.attach(address);
        if (refusedBy == null) {
            station = BaseStation.get(address);
        }
        return refusedBy;
    }

    public synchronized int createScenario() {
        lastScenario++;
        scenarios.put(Integer.valueOf(lastScenario), new LinkedBlockingQueue<BtsMessage>());
        return lastScenario;
    }

    public void sendToBTS(BtsMessage message) {
        BaseStation target = station;
        if (target == null) {
            throw new IllegalStateException("not connected");
        }
        target.receive(this, message);
    }

    /** The next answer of the scenario, or null when none came within the timeout. */
    public BtsMessage receiveFromBTS(int scenario, long timeoutMillis) {
        BlockingQueue<BtsMessage> answers = scenarios.get(Integer.valueOf(scenario));
        if (answers == null) {
            return null;
        }
        try {
            return answers.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            return null;
        }
    }

    public void deleteScenario(int scenario) {
        scenarios.remove(Integer.valueOf(scenario));
    }

    public void subscribeNotification(BtsNotificationListener listener) {
        notificationListeners.add(listener);
    }

    public void unsubscribeNotification(BtsNotificationListener listener) {
        notificationListeners.remove(listener);
    }

    public void addConnectionInfoListener(ConnectionInfoListener listener) {
        infoListeners.add(listener);
    }

    public void removeConnectionInfoListener(ConnectionInfoListener listener) {
        infoListeners.remove(listener);
    }

    public void disconnect() {
        if (station != null) {
            station = null;
            for (ConnectionInfoListener each : infoListeners) {
                each.connectionInfoChanged(false);
            }
        }
    }

    public boolean isBTSConnected() {
        return station != null;
    }

    /** Called by the station: an answer goes to its scenario, any other message to the subscribers. */
    public void deliver(BtsMessage message) {
        BlockingQueue<BtsMessage> answers = scenarios.get(Integer.valueOf(message.getScenario()));
        if (answers != null) {
            answers.add(message);
        }
        else {
            for (BtsNotificationListener each : notificationListeners) {
                each.btsNotificationReceived(message);
            }
        }
    }

    /** Called by the station when it restarts. */
    public void connectionLost() {
        disconnect();
    }
}
