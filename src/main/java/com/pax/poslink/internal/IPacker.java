package com.pax.poslink.internal;

/**
 * Appends the fields of one request kind to a frame that BasePacker.commonPack has started.
 */
public interface IPacker<T> {
    /**
     * Appends to packSBuf in place. Whatever commonPack already wrote must stay in front.
     */
    int pack(T request, StringBuilder packSBuf);
}
