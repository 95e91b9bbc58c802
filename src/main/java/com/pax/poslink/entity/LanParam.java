package com.pax.poslink.entity;

public class LanParam {
    /**
     *  if use dhcp
     */
    private boolean dhcp = true;
    /**
     *  local ip address
     */
    private String localIp  = "0.0.0.0";
    /**
     *  subnet mask
     */
    private String subnetMask = "0.0.0.0";
    /**
     *  gate way
     */
    private String gateway = "0.0.0.0";
    /**
     *  primary DNS
     */
    private String dns1 = "0.0.0.0";
    /**
     * secondary DNS
     */
    private String dns2 = "0.0.0.0";

    public boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) {
        this.dhcp = dhcp;
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String localIp) {
        this.localIp = localIp;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }
}
