// Stand-in for the maker's BTS message library, which can't be had.
package com.nokia.em.bts.rp.master.message;

public interface Message {

    /** The side of the base station a message goes to. */
    enum Target { BTS, TRS }
}
