package com.pax.poslink.internal;

/**
 * OLD is the default that parse assigns. PJ is set only when the reply's type code is "PJ".
 */
public enum ProtocolType {
    PROTOCOL_TYPE_PJ,
    PROTOCOL_TYPE_OLD
}
