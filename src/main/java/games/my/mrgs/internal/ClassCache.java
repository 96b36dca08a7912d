/*
 * Memoizes Class.forName by class name in one shared Hashtable. A name is loaded once, but a
 * failed lookup stores nothing and throws ClassNotFoundException again on every call.
 */
package games.my.mrgs.internal;

import java.util.Hashtable;

public abstract class ClassCache {
    public final static Hashtable<String, Class<?>> classCache = new Hashtable<String, Class<?>>();

    public static Class<?> loadClass(String className) throws ClassNotFoundException {
        if (classCache.containsKey(className)) {
            return classCache.get(className);
        } else {
            Class<?> theClass = Class.forName(className);
            classCache.put(className, theClass);
            return theClass;
        }
    }
}
