package com.valdarex.tempo.md5;

/**
 * The same MD5 digest as com.valdarex.tempo.utils.MD5, under the name some callers import.
 */
public class MD5 extends com.valdarex.tempo.utils.MD5 {
}
