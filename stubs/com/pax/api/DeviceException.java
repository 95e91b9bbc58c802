// Stand-in for the device exceptions of the maker's device API (com.pax.api): each carries the device's
// error code in the public field exceptionCode, which the library reads by reflection.
package com.pax.api;

public class DeviceException extends Exception {
    public byte exceptionCode;

    public DeviceException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = (byte) exceptionCode;
    }
}
