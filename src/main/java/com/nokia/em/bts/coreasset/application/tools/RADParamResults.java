/*
 * Records, for each address, whether its RAD parameter change succeeded, and adds these outcomes
 * to the status text. A single failed address marks the whole result invalid. Both methods lock
 * the object, so outcomes can be added while another thread reads the status.
 */
package com.nokia.em.bts.coreasset.application.tools;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Result of changing the RAD parameters: the outcome of each address. */
public class RADParamResults extends OperationResult {

    /**
     * Insertion order is kept, so addresses are listed in the order they were first reported; a
     * repeated address keeps its place and takes the newer outcome.
     */
    private final Map<String, Boolean> addressResults = new LinkedHashMap<String, Boolean>();

    public synchronized void setAddressResult(String address, boolean succeeded) {
        addressResults.put(address, Boolean.valueOf(succeeded));
        // A later success never sets the flag back to true.
        if (!succeeded) {
            setSuccess(false);
        }
    }

    @Override
    public synchronized String getStatus() {
        StringBuilder status = new StringBuilder(super.getStatus());
        for (Iterator<Map.Entry<String, Boolean>> it = addressResults.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Boolean> each = it.next();
            // With an empty message and outcomes a=true, b=false the text is "a changed, b
            // failed"; the comma goes in only after existing text.
            status.append(status.length() > 0 ? ", " : "").append(each.getKey())
                    .append(each.getValue().booleanValue() ? " changed" : " failed");
        }
        return status.toString();
    }
}
