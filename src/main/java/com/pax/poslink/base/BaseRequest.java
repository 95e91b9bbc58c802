/*
 * Base for requests whose subclasses build a payload of type T in pack.
 */
package com.pax.poslink.base;

public abstract class BaseRequest<T>
{

    protected abstract T pack();
}
