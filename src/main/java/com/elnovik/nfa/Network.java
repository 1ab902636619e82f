/*
 * Describes one ad network entry: its name, priority, custom fields, ad unit, cap limit, slot
 * reservations and a load-failure flag. Natural ordering is ascending priority value, so an entry
 * with priority 1 sorts before one with 3. CustomFields holds per-network identifiers, and Gson
 * maps two of them from JSON keys that contain spaces.
 */
package com.elnovik.nfa;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Network implements Comparable<Network> {

    private String networkName;
    private int priority;
    private CustomFields customFields;
    private String adUnit;
    /**
     * The only field here that has both a getter and a setter for a runtime boolean; nothing in
     * this class sets it.
     */
    private boolean failedToLoadAds;
    private CapLimit capLimit;
    private ArrayList<Integer> slotReservation;

    public CapLimit getCapLimit() {
        return capLimit;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String name) {
        this.networkName = name;
    }

    public int getPriority() {
        return priority;
    }

    public ArrayList<Integer> getSlotReservation() {
        return slotReservation;
    }

    public void setCustomFields(CustomFields customFields) {
        this.customFields = customFields;
    }

    public CustomFields getCustomFields() {
        return customFields;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public void setCapLimit(CapLimit capLimit) {
        this.capLimit = capLimit;
    }

    public boolean isFailedToLoadAds() {
        return failedToLoadAds;
    }

    public void setFailedToLoadAds(boolean failedToLoadAds) {
        this.failedToLoadAds = failedToLoadAds;
    }

    /**
     * True for two names, compared case-insensitively; a null name gives false because
     * equalsIgnoreCase(null) returns false.
     */
    public boolean isValuble() {
        return "Facebook".equalsIgnoreCase(networkName)
                || "Sharethrough".equalsIgnoreCase(networkName);
    }

    @Override
    public String toString() {
        return networkName + "," + priority;
    }

    /**
     * The result is the difference of priorities: 1 against 3 gives -2, so the lower value sorts
     * first.
     */
    @Override
    public int compareTo(Network another) {
        return getPriority() - another.getPriority();
    }

    public static class CustomFields {
        /**
         * These two fields are read from JSON keys containing spaces; the other fields use their
         * own names as keys.
         */
        @SerializedName("Client secret")
        private String clientSecret;
        @SerializedName("Client key")
        private String clientKey;
        private String dfpPath;
        private String placementKey;
        private String placementID;

        public String getClientSecret() {
            return clientSecret;
        }

        public void setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
        }

        public String getClientKey() {
            return clientKey;
        }

        public void setClientKey(String clientKey) {
            this.clientKey = clientKey;
        }

        public void setPlacementKey(String placementKey) {
            this.placementKey = placementKey;
        }

        public void setPlacementID(String placementID) {
            this.placementID = placementID;
        }

        public String getDfpPath() {
            return dfpPath;
        }

        public void setDfpPath(String dfpPath) {
            this.dfpPath = dfpPath;
        }

        public String getPlacementID() {
            return placementID;
        }

        public String getPlacementKey() {
            return placementKey;
        }
    }
}
