/*
 * Turns an uploaded xlsx workbook into Hive tables over two calls. resolveFile parses the bytes
 * with ExcelUtilByStream and builds metadata for each sheet: a unique T_ table name, column
 * display names, C_ column names and types. It returns this with a short data preview.
 * saveExcelFileToHive takes such an ExcelMetaData back and acts only on sheets marked selected,
 * which resolveFile leaves unmarked. For each selected sheet it writes a UTF-8 file delimited by
 * CSV_SPLIT_SIGN, uploads it to HDFS, creates an external Hive table over that folder and saves an
 * UploadDataRecord.
 */
package com.valdarex.tempo.uploaddata.service.impl;

import com.valdarex.tempo.base.util.KerberosUtil;
import com.valdarex.tempo.datasource.adapter.DsAdapterFactory;
import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.datasource.pool.ConnectionPool;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;
import com.valdarex.tempo.designer.bi.datasource.exception.CellTypeDisMatchException;
import com.valdarex.tempo.designer.bi.datasource.exception.ExcelResolveException;
import com.valdarex.tempo.designer.bi.datasource.exception.FileTypeNotSupportedException;
import com.valdarex.tempo.designer.bi.datasource.exception.InValidCellValueException;
import com.valdarex.tempo.designer.bi.datasource.exception.MergedCellException;
import com.valdarex.tempo.designer.bi.datasource.exception.NoHeaderException;
import com.valdarex.tempo.designer.bi.datasource.exception.NullCellException;
import com.valdarex.tempo.designer.bi.datasource.exception.SheetNoDataException;
import com.valdarex.tempo.designer.bi.datasource.exception.StartColumnException;
import com.valdarex.tempo.designer.bi.datasource.exception.StartLineException;
import com.valdarex.tempo.designer.bi.datasource.exception.TooMuchColsException;
import com.valdarex.tempo.designer.bi.datasource.model.excel.ColumnMetaData;
import com.valdarex.tempo.designer.bi.datasource.model.excel.ExcelMetaData;
import com.valdarex.tempo.designer.bi.datasource.model.excel.SheetInfo;
import com.valdarex.tempo.designer.bi.datasource.model.excel.SheetMetaData;
import com.valdarex.tempo.designer.bi.datasource.utils.ExcelTypeMappingUtil;
import com.valdarex.tempo.designer.bi.datasource.utils.ExcelUtil;
import com.valdarex.tempo.designer.bi.datasource.utils.ExcelUtilByStream;
import com.valdarex.tempo.designer.bi.utils.PinYinUtil;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.uploaddata.dao.IUploadDataDao;
import com.valdarex.tempo.uploaddata.model.UploadDataRecord;
import com.valdarex.tempo.uploaddata.service.IFileDataService;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.xml.sax.SAXException;

/**
 *文件上传Service实现类
 */
@Service
public class FileDataService implements IFileDataService {

	public static Logger logger = Logger.getLogger(FileDataService.class);
	/**
	 * The ASCII unit separator (code 31), used as the field delimiter both in the local files and
	 * in the Hive table definition, so commas or tabs inside cell text do not split fields.
	 */
	public static final String CSV_SPLIT_SIGN = String.valueOf((char)31);
	/**
	 * Resolves a data source code to its model, whose URL also supplies the Hive schema name.
	 */
	@Autowired
	private IPermissionService perService ;

	/**
	 * Stores one UploadDataRecord for each Hive table created.
	 */
	@Autowired
	private IUploadDataDao uploadDataDao ;

	/**
	 * Root HDFS folder for uploads, read from the params bean; each saved sheet gets a subfolder
	 * under it named by a fresh UUID.
	 */
	@Value("#{params['tempo_datasource_file_upload_hdfs_dir']}")
	private String hdfsUploadRootPath;


	/**
	 * The map always holds fileName; fileType, flag and msg are added only when the name has an
	 * extension. Only xlsx is parsed, and any other extension, whether ExcelUtil supports it or
	 * not, gives flag false with a message asking for xlsx. Any Throwable during parsing,
	 * including the metadata validation exceptions, becomes flag false plus a message instead of
	 * being thrown.
	 */
	@Override
	public Map<String, Object> resolveFile(Map<String, Object> param, MultipartFile file) throws IOException, FileTypeNotSupportedException, ExcelResolveException {
		byte[] content = file.getBytes();
		String fileName = file.getOriginalFilename();
		Map<String, Object> map = new HashMap<String, Object>();

		ExcelMetaData metaAndData = null;
		map.put("fileName", fileName);

		String fileType = null;
		// The name must end in a dot followed by one or more characters that are neither dots nor
		// whitespace, e.g. Report.Q1.XLSX gives xlsx; a name with no dot, or ending in a dot,
		// leaves fileType null and the map holds only fileName.
		if(fileName.matches("^.*\\.[^.\\s]+$")){
			fileType = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		}

		if(fileType != null){
			map.put("fileType", fileType);
			if(ExcelUtil.isSupportedFileType(fileType)){
				if("xlsx".equalsIgnoreCase(fileType)){
					try {
						// The upload is held in memory, and one reader serves both the metadata
						// and the preview, so the workbook is parsed once.
						ExcelUtilByStream reader = new ExcelUtilByStream(new ByteArrayInputStream(content), false);
						metaAndData = matchAndResolveExcelMetaData2007(fileName, fileType, reader);
						map.put("metaData", metaAndData);
						// Preview is capped at 20 rows per sheet.
						map.put("data", readExcelData2007(reader, 20));
						map.put("flag", true);
						map.put("sheetNames", reader.sheetNames);
					}catch (Throwable e) {
						map.put("flag", false);
						map.put("msg", convertExceptionToInfo(e.getMessage()));
					}
				}else if("xls".equalsIgnoreCase(fileType)){
					map.put("flag", false);
					map.put("msg", String.format("文件类型%s不支持，请上传xlsx类型的文件",fileType));

				}else if("csv".equalsIgnoreCase(fileType)){
					map.put("flag", false);
					map.put("msg", String.format("文件类型%s不支持，请上传xlsx类型的文件",fileType));
				}else{
					map.put("flag", false);
					map.put("msg", String.format("文件类型%s不支持，请上传xlsx类型的文件",fileType));
				}
			}else {
				map.put("flag", false);
				map.put("msg", String.format("请上传xlsx类型的文件",fileType));
			}
		}
		return map;
	}

	/**
	 * 将服务器内部异常转换为前端页面显示提示信息
	 * @param e
	 * @return
	 */
	private String convertExceptionToInfo(String e) {
		// Only a message containing the Strict OOXML text is replaced with a user-facing note; any
		// other message, or null, passes through unchanged.
		if(e != null && Pattern.matches(".*Strict\\sOOXML\\sisn't\\scurrently\\ssupported.*",e))
			e = "不支持的文件类型：Strict Open XML 电子表格";
		return e;
	}


	/**
	 * 读取excel数据
	 * @param reader
	 * @param count
	 * @return
	 */
	private Map<String, List<List<String>>> readExcelData2007(ExcelUtilByStream reader, int count) {
		// Keys the result by sheet name. A negative count means no limit; otherwise longer lists
		// are cut with subList, which is a view onto the sheet's own list rather than a copy.
		Map<String, List<List<String>>>  result = new HashMap<>();
		Map<String,SheetInfo> sheetInfoMap = reader.sheetInfoMap;
		Collection<SheetInfo> values = sheetInfoMap.values();
		for(SheetInfo sheetInfo : values){
			List<List<String>> list = sheetInfo.getDataList();
			if(count >= 0 && list.size() > count){
				list = list.subList(0,count);
			}
			result.put(sheetInfo.getSheetName(),list);
		}
		return result;
	}

	/**
	 * 读取excel信息  sheetName  columnMetaData
	 * @param fileName
	 * @param fileType
	 * @param reader
	 * @return
	 */
	private ExcelMetaData matchAndResolveExcelMetaData2007(String fileName, String fileType, ExcelUtilByStream reader) throws SAXException, NullCellException, InValidCellValueException, CellTypeDisMatchException, NoHeaderException, MergedCellException, TooMuchColsException, StartLineException, StartColumnException, SheetNoDataException {
		// Walks sheets in workbook order from sheetNames, so sheetIndex and the index given to the
		// pinyin helper match each sheet's position. Every sheet gets metadata with the same
		// defaults: not selected, data starting at row 2 and column 1, both 1-based.
		Map<String,SheetInfo> sheetInfoMap = reader.sheetInfoMap;
		List<String> sheetNames = reader.sheetNames;

		ExcelMetaData excelMetaData = new ExcelMetaData();
		excelMetaData.setName(fileName);
		excelMetaData.setType(fileType);

		List<SheetMetaData> sheetInfos = new ArrayList<>();

		int sheetsNum = sheetNames.size();
		Set<String> nameSet = new HashSet<>();
		for (int i = 0; i < sheetsNum; i++) {
			SheetInfo sheetInfo = sheetInfoMap.get(sheetNames.get(i));
			String sheetName = sheetNames.get(i);

			SheetMetaData smd = new SheetMetaData();
			smd.setId(IDGenerator.getUUID());

			// Table names are compared upper-cased, so names differing only in case still collide;
			// on a clash the sheet index is appended until the name is unique, e.g. if sheet 1
			// also maps to T_DATA it becomes T_DATA_1.
			String tableName = "T_" + PinYinUtil.getPingYin(sheetName, i);
			while(nameSet.contains(tableName.toUpperCase())) {
				tableName = tableName + "_" + i;
			}
			nameSet.add(tableName.toUpperCase());
			smd.setTablename(tableName);

			smd.setName(sheetName);
			smd.setSelected(false);
			smd.setDataLineStartIndex(2);
			smd.setDataColumStartIndex(1);
			// A header is assumed whenever the sheet spans more than one row; a one-row sheet is
			// treated as headerless.
			smd.setHasHeaderLine((sheetInfo.getFirstRowNum() < sheetInfo.getLastRowNum()));
			smd.setSheetIndex(i);

			// A sheet whose last row number is 0 keeps no column list here instead of raising
			// SheetNoDataException.
			if(sheetInfo.getLastRowNum() > 0){
				List<ColumnMetaData> colums = getColumnMetadatas2007(sheetInfo, smd);
				smd.setColumns(colums);
			}
			sheetInfos.add(smd);
		}

		excelMetaData.setSheetMetadatas(sheetInfos);

		return excelMetaData;
	}

	/**
	 * 获取sheet页的字段元数据
	 * @param sheet
	 * @return
	 */
	private List<ColumnMetaData> getColumnMetadatas2007(SheetInfo sheet, SheetMetaData sheetMetaData) throws NullCellException, InValidCellValueException, CellTypeDisMatchException, NoHeaderException, MergedCellException, TooMuchColsException, StartLineException, StartColumnException, SheetNoDataException {

		// vaildSheetInfo2007 either throws or returns true, so invalid sheets surface as
		// exceptions, not as a null list.
		if(!vaildSheetInfo2007(sheet,sheetMetaData))
			return null;
		int columnStartIndex = sheetMetaData.getDataColumStartIndex();
		boolean hasHeader = sheetMetaData.getHasHeaderLine();

		// Appends to any columns already on the metadata rather than replacing them.
		List<ColumnMetaData> columns = sheetMetaData.getColumns();
		if(columns == null){
			columns = new ArrayList<>();
		}
		int columnNum = sheet.getLastColNum();
		List<String> types = sheet.getColumnTypes();
		if(hasHeader){
			int j,m = 0;
			List<String> header = sheet.getColumnNames();

			if (header.isEmpty())
				throw new NoHeaderException(sheet);

			// j is the 0-based sheet column and m the output position; with the default start
			// column 1 both begin at 0. header.get(j) and types.get(j) require those lists to
			// reach lastColNum.
			for (j = columnStartIndex-1; j < columnNum; j++,m++) {

				ColumnMetaData columnMetaData = new ColumnMetaData();
				columnMetaData.setId(j+"");
				columnMetaData.setColIndex(m);
				columnMetaData.setSheetId(sheetMetaData.getId());

				// A header cell that is missing, empty after stripping BOM characters, spaces and
				// punctuation, longer than 100 characters, or rejected by ExcelUtil falls back to
				// a letter name such as A or AB and is flagged as generated.
				String column =  header.get(j);
				if(column == null){
					column = getDefaultName(j, columnMetaData);
				}else {
					column = column.replaceAll("\ufeff","");
					column = column.replaceAll(" ", "");
					//去掉特殊字符
					column = trimSpecialChar(column);
				}

				if(column.isEmpty()|| column.length()>100 ){
					column = getDefaultName(j, columnMetaData);
				}

				if(!ExcelUtil.isValidInput(column)) {
					column = getDefaultName(j, columnMetaData);
				}

				columnMetaData.setName(column);
				// This type is provisional; the loop after buildColumnName sets it again.
				columnMetaData.setType(ExcelTypeMappingUtil.getCellTypeByMap(types.get(j)));

				columns.add(columnMetaData);
			}
		}

		// With a header, the entries built above get pinyin names; without one, this call is where
		// the columns are created.
		buildColumnName(columns,columnStartIndex,columnNum, sheetMetaData.getId(),hasHeader);

		//对字段类型处理，未匹配到字段类型的，转换成String类型
		for (int i = 0; i < columns.size(); i++) {
			ColumnMetaData columnMetaData = columns.get(i);
			// idx maps the output position back to the sheet column, e.g. with start column 1,
			// entry 0 reads types.get(0). A missing or null type falls back to STRING before
			// DBInfoUtil.convert rewrites the type name.
			int idx = i + columnStartIndex-1;
			if(types.size() > idx && types.get(idx) != null){
				columnMetaData.setType(ExcelTypeMappingUtil.getCellTypeByMap(types.get(idx)));
			}else {
				columnMetaData.setType("STRING");
			}
			columnMetaData.setType(DBInfoUtil.convert(columnMetaData.getType()));
		}
		return columns;
	}

	/**
	 * 为column列表赋值columnName
	 * @param columns
	 * @param columnStartIndex
	 * @param columnNum
	 * @param sheetId
	 * @param hasHeader
	 */
	private void buildColumnName(List<ColumnMetaData> columns, int columnStartIndex, int columnNum,String sheetId, boolean hasHeader){
		// Both branches leave name and columnName set on every entry. Only the headerless branch
		// adds entries, named C_ plus the column letters, e.g. C_A and C_B, with name equal to
		// columnName.
		if(hasHeader){
			generatedColumnName(columns);

		}else {
			int j, m = 0;
			for (j = columnStartIndex - 1; j < columnNum; j++, m++) {
				ColumnMetaData columnMetaData = new ColumnMetaData();
				columnMetaData.setColIndex(m);
				columnMetaData.setSheetId(sheetId);

				columnMetaData.setName("C_" + getDefaultName(j, columnMetaData));
				columnMetaData.setColumnName(columnMetaData.getName());
				columns.add(columnMetaData);
			}
		}
	}

	private String getDefaultName(int index,ColumnMetaData column){
		// Spreadsheet-style letters from a 0-based index: 0 gives A, 25 gives Z, 26 gives AA
		// (index/26 is 1, so the prefix is A), 53 gives BB. The two-letter form reaches ZZ at
		// index 701.
		String columnName = ((char) (index / 26 + 65) == 'A' ? "" : (char) (index / 26 - 1 + 65)) + "" + (char) (index % 26 + 65);

		// Records on the column that its name was invented rather than taken from the header.
		column.setGeneratedName(true);
		return columnName;
	}
	/**
	 * 生成字段名称
	 * @param columns  字段列表
	 */

	private void generatedColumnName(List<ColumnMetaData> columns) {
		//已生成的字段名称，用于去重
		Set<String> names = new HashSet<>();

		// Each name is cleaned again of whitespace and special characters before the pinyin
		// helper, whose result becomes the display name. The column name adds C_ and passes
		// through ExcelUtil.validColumnNameLength with the names taken so far; the returned value
		// is added to that set so later columns are checked against it.
		for(int i=0;i<columns.size();i++){
			ColumnMetaData columnMetaData = columns.get(i);
			String columnName = columnMetaData.getName().replaceAll("\\s","");

			//去掉特殊字符
			columnName = trimSpecialChar(columnName);

			String desc = PinYinUtil.getPingYin(columnName, i);
			columnMetaData.setName(desc);
			

			String pinYin = "C_"+desc;
			pinYin = ExcelUtil.validColumnNameLength(pinYin, names);
			names.add(pinYin);
			columnMetaData.setColumnName(pinYin);
		}
	}

	/**
	 * 校验sheet数据
	 * @param sheet
	 * @return
	 */
	private boolean vaildSheetInfo2007(SheetInfo sheet, SheetMetaData sheetMetaData) throws TooMuchColsException, StartLineException, StartColumnException, SheetNoDataException {
		// With the defaults (data row 2, column 1), a last row number of 0 throws
		// SheetNoDataException. A last row number of 1 with a header means only the header exists
		// and also throws it. A last column below the start column throws StartColumnException.
		if(sheet.getLastRowNum() == 0)//空表，不需要分析
			throw new SheetNoDataException(sheet.getSheetName());
		int columnStartIndex = sheetMetaData.getDataColumStartIndex();
		int rowStartIndex = sheetMetaData.getDataLineStartIndex();
		boolean hasHeader = sheetMetaData.getHasHeaderLine();

		int countRows = sheet.getLastRowNum();
		int lastColNum = sheet.getLastColNum();
		if(countRows <rowStartIndex -1)
			throw new StartLineException(sheet.getSheetName());

		if(countRows == rowStartIndex - 1 && hasHeader)
			throw new SheetNoDataException(sheet.getSheetName());

		if(lastColNum < columnStartIndex)
			throw new StartColumnException(sheet.getSheetName());

		//需要考虑是否有标题行
		List<String> first = null;
		// The row checked for presence is index 1 when there is a header and index 0 when there is
		// none; the size guard keeps get(1) off a one-row list.
		if(sheet.getDataList().size()>1)
			first = sheet.getDataList().get(1);
		if(!hasHeader)
			first = sheet.getDataList().get(0);
		if(first == null)
			throw new StartColumnException(sheet.getSheetName());

		return true;
	}

	/**
	 * xls类型的元数据解析，当前未实现，返回null
	 * @param fileName
	 * @param fileType
	 * @return
	 */
	private ExcelMetaData matchAndResolveExcelMetaData(String fileName, String fileType, Workbook wb) {

		return null;
	}

	/**
	 * CSV文件的元数据解析，当前返回空结果
	 * @param content
	 * @param fileName
	 * @param fileType
	 * @param wordSeparator
	 * @param fileEncoder
	 * @return
	 * @throws IOException
	 */
	private Map<String, Object> matchAndResolveCSVMetaData(byte[] content, String fileName, String fileType, String wordSeparator, String fileEncoder) throws IOException {

		Map<String, Object> map = new HashMap<String, Object>();

		return map;
	}
	/**
	 * 获取字段类型
	 * @param dataList
	 * @param columnNames
	 * @return
	 */
	private List<String> getColumnTypes(List<List<String>> dataList, List<String> columnNames){
		// Seeds one type per column name: STRING when there are no rows, otherwise an empty marker
		// that the first row replaces; each row then adjusts the types through updatColType.
		List<String> columnTypes = new ArrayList<>();

		for (int i = 0; i < columnNames.size(); i++) {
			if(dataList.size() == 0){
				columnTypes.add("STRING");
			}else {
				columnTypes.add("");
			}
		}

		for (int i = 0; i < dataList.size(); i++) {
			updatColType(dataList.get(i), columnTypes, 1);
		}
		return columnTypes;
	}


	/**
	 * Folds one row into colTypes. startCol is 1-based, so with 1 the cell for column i is
	 * values.get(i); cells past the end of the row count as empty.
	 */
	private void updatColType(List<String> values, List<String> colTypes, int startCol) {

		for (int i = 0; i < colTypes.size(); i++) {

			String value = "";

			if(values.size()>(i+startCol-1)){
				value = values.get(i+startCol-1);
			}
			String dataType = "STRING";
			String preDataType = colTypes.get(i);

			// The first pattern accepts an optional sign and any number of digits, so empty, -, +
			// and 42 all count as DOUBLE; the second accepts decimals such as -3.5 or .5. Anything
			// else is STRING.
			if(Pattern.matches("^[-\\+]?[\\d]*$", value)){
				dataType = "DOUBLE";
			}
			else if(Pattern.matches("-?[0-9]*(\\.{1})[0-9]+", value)){
				dataType = "DOUBLE";
			}

			// Once a column is STRING it stays STRING, e.g. values 12, 3.5, abc give DOUBLE,
			// DOUBLE, then STRING; DOUBLE holds only while neither side is STRING.
			if(preDataType.equals("")){
				colTypes.set(i, dataType);
			}else if("STRING".equals(dataType) || "STRING".equals(preDataType)){
				colTypes.set(i, "STRING");
			}else if("DOUBLE".equals(dataType) || "DOUBLE".equals(preDataType)){
				colTypes.set(i, "DOUBLE");
			}else{
				colTypes.set(i, "DOUBLE");
			}
		}
	}

	/**
	 * 去掉文本中的特殊字符
	 */
	private String trimSpecialChar(String text){

		// Removes the listed ASCII and full-width punctuation, including brackets, quotes, slashes
		// and backslashes, then trims surrounding whitespace; unlisted characters such as letters,
		// digits, underscores and CJK text remain.
		String regEx = "[《》`~!\\-。，；\\$\\^\\&\\*\\+=\\|\\{\\}':;\",\\[\\]\\.<>/\\?~！@#￥\\%……（）——【】‘；：”“’，、？()\\\\]";// 定义需去除的特殊字符
		Pattern p = Pattern.compile(regEx);//初始化
		Matcher m = p.matcher(text);
		return m.replaceAll("").trim();
	}

	/**
	 * Reads the upload in the encoding named by param encoder and writes it to targetFile as UTF-8
	 * with \n line ends. The first line is treated as a header: it is split on param separator,
	 * which String.split reads as a regular expression, so | or . need escaping, and it is not
	 * copied. An empty upload yields an empty file; separator and encoder must both be present.
	 */
	@Override
	public void exchangeFileToUtf8File(File targetFile, MultipartFile file, Map<String, Object> param) throws IOException {

		String wordSeparator = param.get("separator").toString();
		String fileEncoder = param.get("encoder").toString();
		BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(file.getBytes()), fileEncoder));
		FileOutputStream fos = new FileOutputStream(targetFile);
		OutputStreamWriter osw = new OutputStreamWriter(fos, "utf8");
		BufferedWriter bw = new BufferedWriter(osw);
		try {
			String line = br.readLine();
			List<String> columnNames = new ArrayList<>();
			if(null != line){
				String[] split = line.split(wordSeparator);
				for (int i = 0; i < split.length; i++) {
					columnNames.add(split[i]);
				}

				line = br.readLine();
				while(null != line){
					bw.write(line + '\n');
					line = br.readLine();
				}
			}
		} finally {
			// The nested finally closes the writer even if closing the reader throws, and closing
			// it flushes the buffered lines.
			try {
				br.close();
			} finally {
				bw.close();
			}
		}

	}

	/**
	 * 以下是精细化映射,包括【表名】，【列 列名，列数据】的映射
	 *  保存文件到hive 的实现方式
	 * @param excelMetaData 读取excel文件是，Excel中各个批注，表名批注， 列名批注
	 * @param file 由上传控件传入的文件
	 * @return
	 */
	@Override
	public Map<String, Object> saveExcelFileToHive(String dsCode, ExcelMetaData excelMetaData, MultipartFile file, String authorId) throws IOException, FileTypeNotSupportedException, ExcelResolveException, SQLException, OpenXML4JException, SAXException {
		// Logs into Hive through Kerberos before any connection is opened. The upload must be a
		// CommonsMultipartFile backed by a DiskFileItem, or the casts fail; its store location
		// only chooses the folder for temporary files.
		KerberosUtil.loginHive(null);
		IDsAdapter hiveAdapter = DsAdapterFactory.getDsAdapter("hive");
		Map<String,Object> result = new HashMap<>();
		Connection conn = null;
		File storeLocation = ((DiskFileItem)(((CommonsMultipartFile)file).getFileItem())).getStoreLocation();
		List<UploadDataRecord> records = new ArrayList<>();

		try{
			DataSourceModel model = perService.getDataSourceByCode(dsCode);
			DataSource ds = ConnectionPool.getDatasource(model);
			String schema = "default";
			try {
				schema = model.getUrl().split(";")[0].split("//")[1].split("/")[1];
				if(schema.indexOf(",")>-1)
					schema = schema.split(",")[0];
			}catch (Exception e){
				e.printStackTrace();
			}
			conn = ds.getConnection();

			// Name checks against the database run before the workbook is parsed or any file is
			// written, so a rejected or existing table name stops the call with nothing created.
			checkMetaData(conn, hiveAdapter, schema, excelMetaData);

			// The workbook is parsed again from the uploaded bytes; the caller's metadata decides
			// which sheets, start rows and columns are used.
			ExcelUtilByStream reader = new ExcelUtilByStream(new ByteArrayInputStream(file.getBytes()), false);

			checkSheetConfig(reader, excelMetaData);

			List<SheetMetaData> metaDatas = excelMetaData.getSheetMetadatas();
			for (SheetMetaData sheetMetaData : metaDatas) {
				// Each selected sheet is handled fully before the next, so if one fails, earlier
				// sheets already have their HDFS file, table and record.
				if(!sheetMetaData.getSelected())
					continue;

				String newId = IDGenerator.getUUID();
				String newFileName = newId;
				SheetInfo sheetInfo = reader.sheetInfoMap.get(sheetMetaData.getName());

				// The local file is named by a fresh UUID and placed beside the upload's temporary
				// file or, for an upload held in memory, in java.io.tmpdir.
				String localFilePath = (storeLocation != null ? storeLocation.getParent() : System.getProperty("java.io.tmpdir")) + "/" + newFileName;
				String hdfsFolderPath = hdfsUploadRootPath + "/" + newFileName;
				File localFile = new File(localFilePath);

				createLocalCsvFile(localFile,sheetInfo,sheetMetaData);
				// The file goes into its own folder as file1 because the table's location is that
				// folder, not the file.
				HdfsUtil.uploadFileOrDirToHdfs(localFile.getAbsolutePath(),hdfsFolderPath + File.separator + "file1",true,null);
				String insertSQL = buildCreateTableSQL(sheetMetaData, schema, CSV_SPLIT_SIGN, hdfsFolderPath);
				logger.info("Create hive table:" + insertSQL);
				Statement stmt = conn.createStatement();
				try {
					stmt.execute(insertSQL);
				} finally {
					stmt.close();
				}

				// The record keeps the upload name joined to the sheet name with #, the trimmed
				// table name, the file type and the HDFS folder, plus the sheet metadata as JSON.
				UploadDataRecord record = new UploadDataRecord(newId,dsCode, "", file.getOriginalFilename()+"#" +sheetInfo.getSheetName(), sheetMetaData.getTablename().trim(), new Date(), authorId, "",excelMetaData.getType(),hdfsFolderPath);
				record.setConfigContent(JSONUtils.object2String(sheetMetaData));
				records.add(record);
				uploadDataDao.saveRecord(record);
			}
		}finally {
			try {
				// Only the connection is closed here; a close failure is printed, not thrown, so
				// it cannot replace an earlier exception.
				if(conn != null)
					conn.close();
			}catch (SQLException e){
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Matches a four-digit year, month and day, a space, then hours, minutes and seconds, each of
	 * the later parts one or two digits.
	 */
	private static String timeStampPattern = "\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{1,2}:\\d{1,2}:\\d{1,2}";
	/**
	 * For DATE columns a full timestamp is cut to the text before the space; all other values pass
	 * through unchanged.
	 */
	private Object parseGridValue(String value, ColumnMetaData column) {

		if("DATE".equals(column.getType()) && value.matches(timeStampPattern)) {
			return value.split(" ")[0];
		}
		return value;
	}

	/**
	 * Writes rows from the data start row and cells from the start column, joined by
	 * CSV_SPLIT_SIGN, with the trailing separator removed and a \n end. Rows whose cells are all
	 * null or empty are skipped. Column metadata is looked up by the cell's own index, so the
	 * columns list must cover every cell position in each row.
	 */
	private void createLocalCsvFile(File localFile, SheetInfo sheetInfo,SheetMetaData sheetMetaData) throws IOException {
		localFile.createNewFile();
		List<List<String>> dataList = sheetInfo.getDataList();
		StringBuilder lineBuffer = new StringBuilder();
		String csvCode = "utf8";
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(localFile),csvCode);
		BufferedWriter bw = new BufferedWriter(osw);

		try{
			for (int row = sheetMetaData.getDataLineStartIndex()-1; row< dataList.size(); row++){
				List<ColumnMetaData> columns = sheetMetaData.getColumns();
				List<String> rowData = dataList.get(row);
				boolean hasRow = false;
				lineBuffer.setLength(0);
				for (int col = sheetMetaData.getDataColumnStartIndex()-1; col<rowData.size(); col++){
					String value = rowData.get(col);
					if(value != null && !value.isEmpty())
						hasRow = true;
					ColumnMetaData column = columns.get(col);
					lineBuffer.append(parseGridValue(value,column)).append(CSV_SPLIT_SIGN);
				}
				if(hasRow){
					lineBuffer.deleteCharAt(lineBuffer.length()-1).append("\n");
					bw.write(lineBuffer.toString());
				}

			}
			bw.flush();

		} finally {
			bw.close();
		}
	}

	/**
	 * 根据SheetMetaData生成creat table 的SQL 语句， 完成各个字段的赋值，类型，字段注释
	 * @param metaData
	 * @return
	 */
	private String buildCreateTableSQL(SheetMetaData metaData, String schema, String separetor, String filePath){
		// Produces e.g. create external table if not exists sales.T_DATA (C_A type comment 'A',
		// ...) with the separator and folder filled in. Columns before the start column are
		// skipped by index. Types come from ExcelTypeMappingUtil, except TIMESTAMP, which is
		// forced to timestamp. Quotes and backslashes are stripped from comments so they cannot
		// end the quoted literal.
		String createSQL = "create external table if not exists %s.%s (%s)  row format delimited fields terminated by '%s' location '%s'";

		List<ColumnMetaData> columns = metaData.getColumns();
		StringBuilder columnsSQL = new StringBuilder("");

		for (int i = metaData.getDataColumnStartIndex()-1; i < columns.size(); i++){
			ColumnMetaData cmd = columns.get(i);
			String type = ExcelTypeMappingUtil.getHiveColumnType(cmd.getType());

			if("TIMESTAMP".equals(cmd.getType()))
				type = "timestamp";

			columnsSQL.append(String.format("%s %s comment '%s',",cmd.getColumnName(), type, cmd.getName().replaceAll("['\"\\\\]","")));

		}
		// Drops the comma after the last column definition.
		columnsSQL.deleteCharAt(columnsSQL.length()-1);
		createSQL = String.format(createSQL,schema,metaData.getTablename().trim(),columnsSQL.toString(),separetor,filePath);
		return createSQL;
	}

	/**
	 * Only selected sheets are checked. A table or column name the Hive adapter flags as special,
	 * or a table already present in the schema, raises SQLException with a user message.
	 */
	private void checkMetaData(Connection conn, IDsAdapter hiveAdapter, String schema, ExcelMetaData excelMetaData) throws SQLException {
		List<SheetMetaData> sheetMetadatas = excelMetaData.getSheetMetadatas();
		for (SheetMetaData sheetMetaData : sheetMetadatas) {
			if(!sheetMetaData.getSelected())
				continue;
			String tableName = sheetMetaData.getTablename().trim();

			if(hiveAdapter.isSpecialName(tableName)){
				throw new SQLException(String.format("表名\"%s\"不合法，不能是SQL关键字或包含特殊字符",tableName));
			}

			List<ColumnMetaData> columns = sheetMetaData.getColumns();
			for (ColumnMetaData cmd: columns ) {
				if(hiveAdapter.isSpecialName(cmd.getColumnName())){
					throw new SQLException(String.format("列名\"%s\"不合法，不能是SQL关键字或包含特殊字符",cmd.getColumnName()));
				}
			}

			// Any returned row means the name is taken; the result set is closed in finally even
			// when that exception is thrown.
			ResultSet tables = hiveAdapter.getTables(conn.getMetaData(), null,schema, tableName, new String[]{"TABLE"});

			try {
				if(tables.next()){
					throw new SQLException(String.format("表名\"%s\"已存在，请修改表名",tableName));
				}
			} finally {
				tables.close();
			}
		}
	}

	/**
	 * Compares each selected sheet's 1-based start row with its row count and its start column
	 * with the first row's cell count, e.g. start row 5 on a 4-row sheet throws IOException. Each
	 * selected sheet's name must exist in the parsed workbook.
	 */
	private void checkSheetConfig(ExcelUtilByStream reader, ExcelMetaData excelMetaData) throws IOException {
		List<SheetMetaData> sheetMetadatas = excelMetaData.getSheetMetadatas();
		Map<String,SheetInfo> sheetInfoMap = reader.sheetInfoMap;
		for (SheetMetaData sheetMetaData : sheetMetadatas) {
			if(!sheetMetaData.getSelected())
				continue;
			SheetInfo sheetInfo = sheetInfoMap.get(sheetMetaData.getName());
			List<List<String>> dataList = sheetInfo.getDataList();
			if(sheetMetaData.getDataLineStartIndex()>dataList.size()){
				throw new IOException(String.format("Sheet页\"%s\"数据起始行超过Sheet数据的最大行数 %s > %s",sheetMetaData.getName(),sheetMetaData.getDataLineStartIndex(),dataList.size()));
			}
			if(dataList.size() > 0){
				List<String> firstRow = dataList.get(0);
				if(sheetMetaData.getDataColumnStartIndex() > firstRow.size())
					throw new IOException(String.format("Sheet页\"%s\"数据起始列超过Sheet数据的最大列数 %s > %s",sheetMetaData.getName(),sheetMetaData.getDataColumnStartIndex(),firstRow.size()));
			}
		}
	}
}
