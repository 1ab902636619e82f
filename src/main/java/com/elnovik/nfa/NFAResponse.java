/*
 * Holds a parsed network configuration: the network list, a cap limit and a geo string, read
 * through getters.
 */
package com.elnovik.nfa;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class NFAResponse {

    public String sourceUsed;

    private List<Network> networks;

    private CapLimit capLimit;

    private String geo;

    /**
     * This method returns the configured networks.
     *
     * @return networks
     */
    public List<Network> getNetworks() {
        return networks;
    }

    public CapLimit getCapLimit() {
        return capLimit;
    }

    public String getGeo() {
        return geo;
    }

    /**
     * Returns an empty string unless the network list is present and geo is non-empty.
     */
    @Override
    public String toString() {
        if (networks != null && !TextUtils.isEmpty(geo))
            return "NFA response -Geo: " + geo + " Networks: "
                    + Arrays.toString(networks.toArray());
        return "";
    }
}
