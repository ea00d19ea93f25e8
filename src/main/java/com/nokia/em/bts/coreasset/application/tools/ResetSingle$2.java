package com.nokia.em.bts.coreasset.application.tools;

import com.nokia.em.bts.rp.master.connection.ConnectionInfoListener;

class ResetSingle$2 implements ConnectionInfoListener {

    final ResetSingle owner;

    ResetSingle$2(ResetSingle outer) {
        owner = outer;
    }

    // The base station drops the connection when it restarts after the reset.
    @Override
    public void connectionInfoChanged(boolean connected) {
        if (!connected) {
            synchronized (this) {
                owner.pending = false;
                notify();
            }
        }
    }
}
