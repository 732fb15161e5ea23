/*
 * Spring MVC controller under the "readhdfs" path with two POST endpoints that return JSON bodies.
 * One makes sure the configured HDFS base directory exists, creating it if needed, and then lists
 * it. The other hands its request parameters unchanged to the injected read service and returns
 * that service's map.
 */
package com.valdarex.tempo.mine.cloud.io.readhdfs.controller;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.mine.cloud.io.readhdfs.service.IReadHdfsService;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 读取Hdfs上文件内容
 *
 */
@Controller
@RequestMapping(value = "readhdfs")
public class ReadHdfsController {

	@Autowired
	private IReadHdfsService readHdfsService;

	@RequestMapping(value = "/listFiles", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> listHdfsFiles() throws IOException {

		Map<String, String> properties = LoadProperties.getProp();
		// The key comes from the loaded properties map, and "/user/hdfs" is used when the key is
		// absent.
		String hdfsPath = MapUtils.getString(properties, "tempo_mine_hdfs_path", "/user/hdfs");

		// The directory is created first, so that listing a directory that does not exist yet is
		// never attempted.
		if (!HdfsUtil.pathIsExist(hdfsPath)){
			HdfsUtil.createDirOnHdfs(hdfsPath);
		}

		return HdfsUtil.listFilesByDirectory(hdfsPath, false);
	}

	
	@RequestMapping(value = "/readhdfsdata", method = RequestMethod.POST)
	@ResponseBody
	public Map<Object, Object> getColumnNameAndTypeByFile(@RequestParam String filePath, @RequestParam String fileType,
			@RequestParam String fileEncode, @RequestParam String splitChar, @RequestParam Boolean showTableTitle) {

		// The map's "result" key tells "fault", "empty" or "success" apart, and the client must
		// check it.
		return readHdfsService.getColumnNameAndTypeByFile(filePath, fileType, fileEncode, splitChar, showTableTitle);
	}

}
