package com.valdarex.tempo.mine.base.utils;

/**
 * 操作系统相关判断
 */
public class OsUtils {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * On Windows a path taken from a URL looks like "/C:/tempo/lib"; its first slash is dropped.
     * Other paths are returned unchanged.
     */
    public static String processFirstSlash(String path) {
        if (path != null && isWindows() && path.startsWith("/")) {
            return path.substring(1);
        }
        return path;
    }
}
