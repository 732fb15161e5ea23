/*
 * Declares the data bank operations the controller delegates to: reading columns, or detecting
 * encoding, delimiter and naming, for an uploaded file or an HDFS file given as stream plus bytes,
 * and listing and removing stored files.
 */
package com.valdarex.tempo.mine.cloud.io.readdatabank.service;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

public interface IReadDataBankService {
    /**
     * 以json格式读取
     * @return
     */
    Map<String, Object> readCol(Map<String,Object> params, MultipartFile file);

    /**
     * 以json格式读取
     * @return
     */
    Map<String, Object> readColHDFS(Map<String,Object> params, InputStream in, byte[] hdfsfile);

    /**
     * 当前目录下所有文件
     * @return
     */
    List<String> listFiles(Map<String,Object> params);

    /**
     * Called with fileName set to remove one file, or with only theme, flow and file ids to clear
     * a node; readCol and removeFileList ignore the returned map.
     */
    Map<String,String> removeFile(Map<String,Object> params);

    /**
     * 获取目录下编码方式、分隔符、命名方式
     * @param params 传递参数和文件实体
     * @return
     */
    Map<String, Object> getPrepareParams(Map<String, Object> params,MultipartFile file);

    /**
     * 获取目录下编码方式、分隔符、命名方式
     * @param params 传递参数和文件实体
     * @return
     */
    Map<String, Object> getPrepareParamsHDFS(Map<String,Object> params, InputStream in, byte[] hdfsfile);

}
