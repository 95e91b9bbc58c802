package com.pax.poslink.aidl;

/**
 * Base of the callbacks that receive the interactive steps of a full-integration command.
 */
public interface BaseAIDLCallback {
}
