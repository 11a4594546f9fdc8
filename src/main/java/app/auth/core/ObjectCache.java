package app.auth.core;

import java.util.HashMap;

public class ObjectCache {

    public ObjectCache() {
        new HashMap<>();
    }

    /**
     * The shared instance is created when SingletonHolder is first accessed.
     */
    public static class SingletonHolder {
        public static ObjectCache instance = new ObjectCache();
    }
}
