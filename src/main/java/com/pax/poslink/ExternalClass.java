/*
 * Keeps a process-wide registry of class loaders keyed by CLASSTYPE. Each instance pairs a loader
 * with its type, and the static methods store, look up or remove the entry in one shared map.
 */
package com.pax.poslink;

import java.util.HashMap;
import java.util.Map;

public class ExternalClass {

    public enum CLASSTYPE {
        UART_CASIO_VR100, UART_CASIO_VR7000
    }

    /**
     * Holds one loader per type, so adding again for a type replaces the old loader, and
     * addExtClass returns the replaced one or null.
     */
    private static Map<CLASSTYPE, ClassLoader> extClasses = new HashMap<CLASSTYPE, ClassLoader>();
    private CLASSTYPE classType = null;
    private ClassLoader classLoader = null;

    public ExternalClass(ClassLoader cl, CLASSTYPE ct) {
        classLoader = cl;
        classType = ct;
    }

    public static ClassLoader addExtClass(ExternalClass extclass) {
        return extClasses.put(extclass.getClassType(), extclass.getClassLoader());
    }

    public static ClassLoader getExtClass(CLASSTYPE ct) {
        return extClasses.get(ct);
    }

    public static ClassLoader delExtClass(CLASSTYPE ct) {
        return extClasses.remove(ct);
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public CLASSTYPE getClassType() {
        return classType;
    }
}
