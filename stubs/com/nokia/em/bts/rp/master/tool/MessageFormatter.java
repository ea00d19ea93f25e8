// Stand-in for the maker's message tools, which can't be had: message data shown as text.
package com.nokia.em.bts.rp.master.tool;

public class MessageFormatter {

    /** The bytes as characters; control characters other than line breaks and tabs shown as '.'. */
    public static String toText(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (byte each : data) {
            char c = (char) (each & 0xff);
            text.append((c < 32 && c != '\n' && c != '\r' && c != '\t') ? '.' : c);
        }
        return text.toString();
    }
}
