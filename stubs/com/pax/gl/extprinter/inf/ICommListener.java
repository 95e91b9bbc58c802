// Stand-in for the maker's external printer library: the link the caller lends to the printer driver.
package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.exception.CommException;

public interface ICommListener {
    void onSend(byte[] data) throws CommException;

    byte[] onRecv(int timeout) throws CommException;

    void onReset();
}
