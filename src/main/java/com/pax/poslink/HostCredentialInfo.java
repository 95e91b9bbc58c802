/*
 * Holds one host terminal ID string, empty by default.
 */
package com.pax.poslink;

public class HostCredentialInfo {
    public String HostTID = "";
}
