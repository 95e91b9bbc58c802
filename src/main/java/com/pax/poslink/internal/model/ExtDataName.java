package com.pax.poslink.internal.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ExtData tag name of a request/response field, read by reflection when packing and unpacking.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ExtDataName {
    /**
     * RUNTIME retention is needed for the reflective lookup. It applies to fields only.
     */
    String value();
}
