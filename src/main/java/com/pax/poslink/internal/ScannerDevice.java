package com.pax.poslink.internal;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PaxScannerHwException;

import java.util.Map;

/**
 * This interface is used to interact with the scanner devices in this library.
 */
public interface ScannerDevice {

    /**
     * open the scanner device.
     *
     * @throws PaxScannerHwException exception in SDK
     */
    void open() throws PaxScannerHwException;

    /**
     * close the scanner device
     *
     * @throws PaxScannerHwException exception in SDK
     */
    void close() throws PaxScannerHwException;

    /**
     * reset the scanner device.
     *
     * @throws PaxScannerHwException exception in SDK
     */
    void reset() throws PaxScannerHwException;

    /**
     * get scanner scan data result.
     *
     * @param timeoutMillis timeout value
     * @return scanner result data
     * @throws PaxScannerHwException exception in SDK
     */
    ScanResult getScanResult(int timeoutMillis) throws PaxScannerHwException;

    /**
     * Get all the scanner devices' integer parameters.
     *
     * @return scanner devices' integer parameters
     * @throws PaxScannerHwException exception in SDK
     */
    Map<String, Integer> getIntParams() throws PaxScannerHwException;

    /**
     * Get string parameters of all the scanner devices' .
     *
     * @return scanner devices' string parameters
     * @throws PaxScannerHwException exception in SDK
     */
    Map<String, String> getStringParams() throws PaxScannerHwException;

    /**
     * Set integer parameters of the scanner devices' .
     *
     * @param param integer parameters of the scanner devices'
     * @throws PaxScannerHwException exception in SDK
     */
    void setIntParams(Map<String, Integer> param) throws PaxScannerHwException;

    /**
     * Set string parameters of the scanner devices' .
     *
     * @param param string parameters
     * @throws PaxScannerHwException exception in SDK
     */
    void setStringParams(Map<String, String> param) throws PaxScannerHwException;

}
