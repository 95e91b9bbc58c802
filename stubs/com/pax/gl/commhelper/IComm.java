// Stand-in for the device maker's GL comm-helper library (USB host / Bluetooth links): only the members
// this project calls. Links made by impl.PaxGLComm carry bytes to the terminal stand-in over a terminal.CableLink.
package com.pax.gl.commhelper;

import com.pax.gl.commhelper.exception.CommException;

public interface IComm {
    enum EConnectStatus { DISCONNECTED, CONNECTED }

    void setConnectTimeout(int timeoutMs);

    void setSendTimeout(int timeoutMs);

    void setRecvTimeout(int timeoutMs);

    void connect() throws CommException;

    void disconnect() throws CommException;

    EConnectStatus getConnectStatus();

    void send(byte[] data) throws CommException;

    /** Up to len bytes, waiting up to the receive timeout; empty when nothing came. */
    byte[] recv(int len) throws CommException;

    /** What has arrived so far, possibly nothing. */
    byte[] recvNonBlocking() throws CommException;

    void cancelRecv();

    /** Drops received bytes nobody has read. */
    void reset();
}
