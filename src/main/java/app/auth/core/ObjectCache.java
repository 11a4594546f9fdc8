/*
 * Empty class; one shared instance lives in the nested holder's static field.
 */
package app.auth.core;

public class ObjectCache {

    public ObjectCache() {
    }

    public static class SingletonHolder {
        public static ObjectCache instance = new ObjectCache();
    }
}
