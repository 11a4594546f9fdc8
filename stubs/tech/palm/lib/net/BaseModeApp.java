// Stand-in for the maker's network library: only the server mode it keeps.
package tech.palm.lib.net;

public class BaseModeApp {
    /** 2 is the test environment. */
    public static int MODE = 0;
}
