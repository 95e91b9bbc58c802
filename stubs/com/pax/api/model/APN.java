// Stand-in for the maker's APN record that com.pax.api.MiscSettings lists (read by field name).
package com.pax.api.model;

/**
 * Plain field record that MiscSettings.addApns fills by reflection from XML attribute names.
 */
public class APN {
    public String apn;
    public int authtype;
    public int bearer;
    public boolean carrier_enabled = true;
    public int current;
    public int id;
    public String mcc;
    public String mmsc;
    public String mmsport;
    public String mmsproxy;
    public String mnc;
    public String mvno_match_data;
    public String mvno_type;
    public String name;
    public String numeric;
    public String password;
    public String port;
    public String protocol;
    public String proxy;
    public String roaming_protocol;
    public String server;
    public String type;
    public String user;
}
