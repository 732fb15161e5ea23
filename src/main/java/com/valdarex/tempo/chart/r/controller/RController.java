/*
 * Renders a chart query result as an R graphic and serves the image back to the browser. loadData
 * queries the chart data and builds an R data frame whose columns are keyed by position. It scales
 * the requested size and runs the user's script through RUtils.execute, returning the file name it
 * gives. The getGraph endpoints look that file up under java.io.tmpdir as name plus the type
 * extension, so loadData must run first. getGraph streams SVG (with ids rewritten) or PNG and then
 * deletes the file, while getPngGraph transcodes a stored SVG into PNG with Batik.
 */
package com.valdarex.tempo.chart.r.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.rcaller.datatypes.DataFrame;
import com.valdarex.tempo.rcaller.graphics.GraphicsType;
import com.valdarex.tempo.util.RUtils;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/rController")
public class RController extends ChartBaseController {

	Logger logger = Logger.getLogger(RController.class);

	/**
	 * Captures an id attribute value in group 1 and allows spaces around the equals sign, so id
	 * ="glyph0-7" yields glyph0-7.
	 */
	private static Pattern regID = Pattern.compile("id\\s*=\\s*\"(\\S+)\"");

	/**
	 * Captures the target of a local reference, so href="#glyph0-7" yields glyph0-7, which lets
	 * references follow ids renamed through regID.
	 */
	private static Pattern regHref = Pattern.compile("href\\s*=\\s*\"#(\\S+)\"");

	@RequestMapping("view/{page}")
	public ModelAndView view(HttpServletRequest request, @PathVariable String page) {
		ModelAndView m = new ModelAndView();
		m.setViewName("/r/view/" + page);
		return m;
	}

	/**
	 * The row limit comes from getLimitByUdf, with the R chart maximum as the fallback. userParams
	 * must be a map holding script (a list of strings), type, width, height and, for svg, a
	 * two-element dpi list; a missing key throws and ends up as an error result.
	 */
	@RequestMapping(value = "/loadData", method = RequestMethod.POST)
	@ResponseBody
	public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams,
			@RequestJsonParam Object userParams, HttpServletRequest request) {
		// 常规的数据请求操作/*===================================*/
		ChartDataResult result = getService(chartParams).getData(chartParams, userParams,
				getLimitByUdf(userParams, getLimit()));

		// Query failures are returned unchanged, before any R work starts.
		if (result.isError())
			return result;
		/*===================================*/

		// 核心操作
		try {
			TempoDataFrame dataFrame = (TempoDataFrame) result.getData();

			Map<String, Object> params = (Map<String, Object>) userParams;
			@SuppressWarnings("unchecked")
			List<String> scriptList = (List<String>) params.get("script");
			String type = (String) params.get("type");
			double width = Double.parseDouble(params.get("width").toString());
			double height = Double.parseDouble(params.get("height").toString());

			String[] script = scriptList.toArray(new String[scriptList.size()]);

			// Each column alias is paired with c plus its position in the column list.
			DataFrame frame = RUtils.toDataFrame(dataFrame, getAliasMap(chartParams.getColumns()));
			// Any type other than png renders as SVG.
			GraphicsType gType = GraphicsType.svg;
			// 调整图形大小
			if (GraphicsType.svg.toString().equals(type)) {
				@SuppressWarnings("unchecked")
				List<Object> dpi = (List<Object>) params.get("dpi");
				// Pixel sizes are divided by the horizontal and vertical dpi, so 800 px at 96 dpi
				// becomes about 8.33.
				width = width / Double.parseDouble(dpi.get(0).toString());
				height = height / Double.parseDouble(dpi.get(1).toString());
				// The shorter side is raised to 2 and the longer side scaled by the same factor,
				// which keeps the aspect ratio: width 6 and height 1 become 12 and 2. Equal sides
				// below 2 both end at 2.
				if (width > height) {
					if (height < 2) {
						width = width * (2 / height);
						height = 2;
					}
				} else {
					if (width < 2) {
						height = height * (2 / width);
						width = 2;
					}
				}
			} else if (GraphicsType.png.toString().equals(type)) {
				gType = GraphicsType.png;
			}

			// 进入生成图形环节
			String fileName = RUtils.execute(script, frame, width, height, gType);

			// The client passes this file name as the name segment of getGraph or getPngGraph.
			result.setData(fileName);

			clearAllProcess(result, userParams);

		} catch (Exception e) {
			e.printStackTrace();
			result.setType("error");
			result.setMsg(e.getMessage());
		}
		return result;
	}

	/**
	 * The loop breaks at the first filter column, so every column after it is skipped too; the
	 * index i counts from the start of the full list. A duplicate alias keeps its last index.
	 */
	private Map<String, String> getAliasMap(List<SceneColumn> columns) {
		Map<String, String> result = new HashMap<>();
		for (int i = 0; i < columns.size(); i++) {
			SceneColumn sceneColumn = columns.get(i);

			// 除了过滤字段，其他都是需要考虑到的
			if ("filter".equals(sceneColumn.getAreaType()))
				break;

			result.put(sceneColumn.getAliasName(), "c" + i);
		}
		return result;
	}

	/**
	 * Only svg and png are accepted, and names containing slashes or .. are rejected with an empty
	 * response. The file is deleted even when writing fails, so a second request for the same name
	 * finds nothing.
	 */
	@RequestMapping("/getGraph/{type}/{name}")
	public void getThumb(@PathVariable String type, @PathVariable String name,
			HttpServletResponse resp) {
		if (!("svg".equals(type) || "png".equals(type)) || name.contains("/") || name.contains("\\")
				|| name.contains(".."))
			return;
		String path = System.getProperty("java.io.tmpdir") + File.separator + name + "." + type;
		if ("svg".equals(type)) {
			outWriteSvg(path, resp);
		} else if ("png".equals(type)) {
			outWritePng(path, resp);
		}

		File file = new File(path);
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * Accepts only svg as the stored type and answers with PNG bytes. Unlike getThumb, it leaves
	 * the file in place.
	 */
	@RequestMapping("/getPngGraph/{type}/{name}")
	public void getPngThumb(@PathVariable String type, @PathVariable String name,
			HttpServletResponse resp) {
		if (!"svg".equals(type) || name.contains("/") || name.contains("\\") || name.contains(".."))
			return;
		String path = System.getProperty("java.io.tmpdir") + File.separator + name + "." + type;

		// 输出到流
		resp.setContentType("image/png;charset=utf-8");
		/* =============IO=================== */
		// 原始工具
		// 输入文本
		BufferedReader br = null;
		// 核心操作
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "utf8"));

			String line = null;
			// readLine strips line breaks, so the SVG text reaches the transcoder as a single
			// line.
			StringBuffer sb = new StringBuffer();
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			convertToPng(sb.toString(), resp.getOutputStream());
		} catch (Exception e) {
			logger.error("R chart svg convert to png error", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The output stream, here the response stream, is closed in every case, so nothing can be
	 * written to the response afterward.
	 */
	private void convertToPng(String svgCode, OutputStream outputStream)
			throws TranscoderException, IOException {
		try {
			byte[] bytes = svgCode.getBytes("utf-8");
			PNGTranscoder transcoder = new PNGTranscoder();
			TranscoderInput input = new TranscoderInput(new ByteArrayInputStream(bytes));
			TranscoderOutput output = new TranscoderOutput(outputStream);
			transcoder.transcode(input, output);
			outputStream.flush();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gives every id a fresh UUID on each request, so several charts on one page never collide.
	 */
	private void outWriteSvg(String path, HttpServletResponse resp) {
		// 输出到流
		resp.setContentType("image/svg+xml");
		/* =============IO=================== */
		// 原始工具
		// 输入文本
		BufferedReader br = null;
		// 输出文件
		ServletOutputStream os = null;/*=============IO===================*/
		// 核心操作
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "utf8"));
			os = resp.getOutputStream();/*=============IO===================*/

			// 去除ID，这里是为了能在同一页面同时显示多个图，而不会冲突
			Map<String, String> mapping = new HashMap<>();
			String line = null;
			while ((line = br.readLine()) != null) {
				Matcher matcher = regID.matcher(line);
				// Only the first id on a line is matched, but replaceAll swaps every occurrence of
				// that text on the line. mapping keeps later uses of the same id on its UUID.
				if (matcher.find() && matcher.groupCount() > 0) {
					String group = matcher.group(1);
					// value
					String id = mapping.get(group);
					if (id == null) {
						// 生成ID
						id = IDGenerator.getUUID();
						mapping.put(group, id);
					}
					line = line.replaceAll(group, id);
				}

				Matcher matcherHref = regHref.matcher(line);
				// An href is rewritten only when its id was already seen on the same or an earlier
				// line; forward references stay unchanged.
				if (matcherHref.find() && matcherHref.groupCount() > 0) {
					String groupHref = matcherHref.group(1);
					String id = mapping.get(groupHref);
					if (id != null) {
						line = line.replaceAll(groupHref, id);
					}
				}

				// 图形自适应
				if (line.indexOf("<svg") > -1) {
					line = line.replaceAll("width=\"\\S+\"", "width=\"100%\"");
					line = line.replaceAll("height=\"\\S+\"", "height=\"100%\"");
				}
				// Lines are written without the line breaks that readLine removed.
				byte[] buff = line.getBytes("utf8");
				os.write(buff, 0, buff.length);
			}
			os.flush();
		} catch (Exception e) {
			logger.error("R chart load svg error", e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void outWritePng(String path, HttpServletResponse resp) {
		// 输出到流
		resp.setContentType("image/png;charset=utf-8");
		/* =============IO=================== */
		// 输出文件
		ServletOutputStream os = null;/*=============IO===================*/
		// 输入文件
		FileInputStream fis = null;
		// 核心操作
		try {
			fis = new FileInputStream(path);
			os = resp.getOutputStream();/*=============IO===================*/

			if (fis != null) {
				// Copies the file to the response in 1 KB chunks.
				byte[] buff = new byte[1024];
				int len = -1;
				while ((len = fis.read(buff)) != -1) {
					os.write(buff, 0, len);
				}
				os.flush();
			}
		} catch (IOException e) {
			logger.error("R chart load png error", e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * R charts are capped at the R-specific maximum result-set size.
	 */
	@Override
	public ChartLimitBean getLimit() {
		int maxLimit = ChartsLimitConstants.R_CHART_QUERY_RESULT_SET_MAX_LIMIT;
		ChartLimitBean limit = new ChartLimitBean(maxLimit);
		return limit;
	}

	/**
	 * Runs regID's pattern on a sample symbol tag and prints the whole match, id ="glyph0-7", and
	 * then the captured glyph0-7.
	 */
	public static void main(String[] args) {
		// 去除ID，这里是为了能在同一页面同时显示多个图，而不会冲突
		Pattern r = Pattern.compile("id\\s*=\\s*\"(\\S+)\"");
		// 现在创建 matcher 对象
		String str = "<symbol overflow=\"visible\" id =\"glyph0-7\">";
		Matcher m = r.matcher(str);
		m.find();
		m.groupCount();
		System.out.println(m.group(0));
		System.out.println(m.group(1));
	}

}
