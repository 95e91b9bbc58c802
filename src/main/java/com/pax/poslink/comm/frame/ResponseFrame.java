/*
 * Holds the head and body byte arrays of a frame as given, without copying them; the two
 * identifier bytes passed to the constructor are not stored.
 */
package com.pax.poslink.comm.frame;

public class ResponseFrame {

    private byte[] head;
    private byte[] body;

    public ResponseFrame(byte[] head,
                         byte identifierHigh,
                         byte identifierLow,
                         byte[] body) {
        this.head = head;
        this.body = body;
    }

    public byte[] getHead() {
        return this.head;
    }

    public byte[] getBody() {
        return this.body;
    }
}
