// Stand-in for the maker's BTS connection library, which can't be had.
package com.nokia.em.bts.rp.master.connection;

/** Told when a connection comes up or goes down. */
public interface ConnectionInfoListener {

    void connectionInfoChanged(boolean connected);
}
