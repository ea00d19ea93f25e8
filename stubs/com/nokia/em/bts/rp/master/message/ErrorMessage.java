// Stand-in for the maker's BTS message library, which can't be had: an error report with its data.
package com.nokia.em.bts.rp.master.message;

import java.nio.charset.Charset;

public class ErrorMessage extends BtsMessage {

    private final byte[] data;

    public ErrorMessage(int scenario, byte[] data) {
        super(scenario, new String(data, Charset.forName("UTF-8")), Message.Target.BTS);
        this.data = data.clone();
    }

    public byte[] getData() {
        return data.clone();
    }
}
