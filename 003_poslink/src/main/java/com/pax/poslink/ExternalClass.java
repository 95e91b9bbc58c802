/*
 * Keeps a process-wide registry that maps each CLASSTYPE to a ClassLoader. An ExternalClass
 * instance only pairs a type with a loader; addExtClass copies that pair into the shared static
 * map, where getExtClass looks it up and delExtClass removes it.
 */
package com.pax.poslink;

import java.util.HashMap;
import java.util.Map;

public class ExternalClass
{
    public enum CLASSTYPE
    {
        UART_CASIO_VR100,
        UART_CASIO_VR7000,
    }

    private CLASSTYPE type = null;
    private ClassLoader classLoader = null;

    public ExternalClass(ClassLoader ClassLoader, CLASSTYPE Type)
    {
        this.classLoader = ClassLoader;
        this.type = Type;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public CLASSTYPE getClassType()
    {
        return type;
    }

    private static Map<CLASSTYPE,ClassLoader> extClass = new HashMap<>();

    public static ClassLoader addExtClass(ExternalClass extclass)
    {
        // Holds one loader per type, so adding the same type again replaces the earlier loader,
        // and that earlier loader is returned (null if there was none).
        return extClass.put(extclass.getClassType(),extclass.getClassLoader());
    }
    public static ClassLoader getExtClass(CLASSTYPE type)
    {
        return extClass.get(type);
    }
    public static ClassLoader delExtClass(CLASSTYPE type)
    {
        return extClass.remove(type);
    }
}
