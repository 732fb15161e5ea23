package com.valdarex.tempo.designer.bicommon.utils;

/**
 * 文件与文件夹的 zip 压缩, 即日志导出所用的 com.valdarex.tempo.logmanagement.util.ZipUtils.
 */
public class ZipUtils extends com.valdarex.tempo.logmanagement.util.ZipUtils {
}
