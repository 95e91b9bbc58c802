package com.pax.poslink.entity;

/**
 * An access point (APN) of the device's mobile network, as MiscSettings.getApnList/getCurrentApn
 * read it from the device: its id (the one removeApn takes), name and APN.
 */
public class ApnInfo {
    private final String apn;
    private final int id;
    private final String name;

    /**
     * Of all the APN values passed in, only apn, id and name are stored. Every other argument is
     * discarded.
     */
    public ApnInfo(String apn, int authType, int bearer, boolean carrierEnabled, int current, int id,
                   String mcc, String mmsc, String mmsPort, String mmsProxy, String mnc,
                   String mvnoMatchData, String mvnoType, String name, String numeric, String password,
                   String port, String protocol, String proxy, String roamingProtocol, String server,
                   String type, String user) {
        this.apn = apn;
        this.id = id;
        this.name = name;
    }

    public String getApn() {
        return apn;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
