// Stand-in for the maker's BTS connection library, which can't be had.
package com.nokia.em.bts.rp.master.connection;

import com.nokia.em.bts.rp.master.message.BtsMessage;

/** Receives the messages the base station sends outside a scenario. */
public interface BtsNotificationListener {

    void btsNotificationReceived(BtsMessage message);
}
