// Stand-in for the maker's app-side SDK: its server mode (2 is the test environment).
package com.transsion.palmsdk;

public class PalmConstants {
    public static int SERVER_MODE = 0;
}
