/*
 * Imports every .xls or .xlsx file in a sample-data directory into the system database, one table
 * per file. buildMineSampleData reads the JDBC settings from the first Resource element of
 * Tomcat's context.xml and opens one Connection by instantiating the driver class. That Connection
 * is passed through every later step and closed only at the end. It first inserts or updates the
 * datasource row marked source_cat=1. Then, for each workbook, it drops and recreates a table
 * named TEMPOC_ plus the file's base name and batch-inserts the first sheet. The column list from
 * getColumnMetadatas is what both createTable and saveSheetData build their SQL from, and it also
 * sets the order of the insert parameters.
 */
package com.valdarex.tempo.mine.cloud.deployer;

import com.valdarex.tempo.base.util.PluginsEnvUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DeployCaseData {


	/**
	 * Empty; the import runs only when buildMineSampleData is called.
	 */
	public static void main(String[] args) throws Exception {
	}
	
	/**
	 * 构建案例数据
	 * 
	 * @throws Exception
	 */
	public static void buildMineSampleData(Map<String, Object> params) throws Exception {

		// Steps run in a fixed order: check the paths, read the datasource, write the datasource
		// row, then import the files, all on the one connection opened here.
		logInfo("挖掘案例数据导入.......");
		
		
		//项目根路径，默认为:/tempo/appdata/initcasedata，获取方式：项目根路径+"/appdata/initcasedata"
		String samplePath = getSampleDataPath();
		//Tomcat配置文件路径
		String tomcatConfPath = getTomcatConfPath();
		// A null or empty path stops the import before any database work is done.
		if(samplePath==null||samplePath.equals("")){
			logInfo("samplePath为空");
			throw new Exception("samplePath为空");
		}
		
		if(tomcatConfPath==null||tomcatConfPath.equals("")){
			logInfo("tomcatConfPath为空");
			throw new Exception("tomcatConfPath为空");
		}
	
		//1.获取案例数据文件夹
		File file = new File(samplePath);
		// Only the directory's direct entries are read; subdirectories are not searched.
		if (!file.exists() || !file.isDirectory()) {
			logInfo("案例数据为空");
			throw new Exception("案例数据为空");
		}

		// Declared outside the try so both values stay usable for the rest of the import.
		MineDataSourceModel dataSource = null;
		Connection conn  = null;
		//2.获取当前数据源
		try {
			// Any exception from reading context.xml or connecting becomes one generic message
			// here; the original is only printed.
			dataSource = getSysDataSource(tomcatConfPath,params);
			 conn = getJDBCConn(dataSource);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("系统数据源连接失败");
		} 

		//3.插入案例数据源
		insertSampleDataSource(dataSource,conn);
		// list() gives bare names, so saveFileToDs receives the directory and name separately and
		// rejects non-Excel names itself.
		String[] fileList = file.list();
		//4.将Excel文件存成到指定的表格里
		//5.将excel的sheet数据存放到表格里面
		for (int i = 0; i < fileList.length; i++) {
			// saveFileToDs prints and swallows its own errors, so one bad workbook does not stop
			// the others.
			saveFileToDs(dataSource, samplePath, fileList[i], conn);
		}

		try {
			// The shared connection is closed only after every file has been processed.
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}  

	}

	/**
	 * 获取项目根路径，默认为:/tempo/appdata/initcasedata
	 * 
	 * @return
	 */
	private static String getSampleDataPath() {
		
		String tempoHome = PluginsEnvUtils.getTempoHome();
		// For example, a home of /opt/app gives /opt/app/appdata/initcasedata on a Unix file
		// system.
		return tempoHome + File.separator + "appdata"+File.separator+"initcasedata";
	}

	/**
	 * 获取Tomcat配置文件路径
	 * 
	 * @return
	 */
	public static String getTomcatConfPath() {
		// System.getenv returns null when the variable is unset, and string concatenation then
		// puts the text null at the start of the path.
		String webServerHome = System.getenv("TEMPO_WEBSERVER_HOME");
		return webServerHome + File.separator + "conf";
	}

	
	/**
	 * 创建案例数据源
	 * 
	 * @param ds
	 */
	private static void insertSampleDataSource(MineDataSourceModel ds,Connection conn) {

		// 判断数据源是否已经存在
		// 查找数据源的sql
		Boolean exist = true;
		ResultSet rs = null;
		PreparedStatement prep = null;
		try {
			StringBuffer buf = new StringBuffer();
			// source_cat=1 marks the sample datasource row; any matching row counts as existing.
			// exist starts as true, so if this query throws, the update branch is taken.
			buf.append("select * from pf_tempo_datasource t where source_cat=1");
			prep = conn.prepareStatement(buf.toString());
			rs = prep.executeQuery();

			// One row is enough to decide; the contents of the result are not read.
			if (!rs.next()) {
				exist = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The statement is closed first, then the result set.
				prep.close();
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		StringBuffer sql = new StringBuffer();
		// 参数值，按占位符顺序绑定
		List<String> values = new ArrayList<>();
		// The update rewrites only the connection fields and the name; id, code and create_time of
		// every source_cat=1 row are kept.
		if (exist) {
			logInfo(" ********挖掘案例数据源已存在**********");
			sql.append("update pf_tempo_datasource set ");
			sql.append("name = ? ");
			// String.valueOf turns a null field into the four-letter text null rather than SQL
			// NULL.
			values.add(String.valueOf(ds.getName()));
			sql.append(",password = ? ");
			values.add(String.valueOf(ds.getPassword()));
			sql.append(",type = ? ");
			values.add(String.valueOf(ds.getType()));
			sql.append(",url = ? ");
			values.add(String.valueOf(ds.getUrl()));
			sql.append(",user_name = ? ");
			values.add(String.valueOf(ds.getUserName()));
			sql.append(" where source_cat=1 ");
		} else {

			// Twelve bound values, then source_cat as the literal 1 and create_time as SQL text.
			sql.append("insert into pf_tempo_datasource (");
			sql.append("id,code,initial_size,islib,max_active,max_wait");
			sql.append(",name,password,status,type,url,user_name,source_cat,create_time) ");
			sql.append(" values (");
			sql.append(" ?");
			values.add(String.valueOf(ds.getId()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getCode()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getInitialSize()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getIsLib()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getMaxActive()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getMaxWait()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getName()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getPassword()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getStatus()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getType()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getUrl()));
			sql.append(" ,?");
			values.add(String.valueOf(ds.getUserName()));
			// create_time is spliced in as an expression, sysdate, getdate() or now(), chosen in
			// getSysDataSource, so the database fills in its own current time.
			sql.append(" ,1," + ds.getCreateTime() + ")");
		}
		// Only the SQL with its placeholders is logged; the bound values, including the password,
		// are not.
		logInfo(" ********挖掘案例数据源sql:" + sql.toString() + "**********");
		prep = null;
		Boolean flag = true;
		try {
			prep = conn.prepareStatement(sql.toString());
			// JDBC parameter indexes start at 1, and values were added in the same order the
			// placeholders were appended.
			for (int i = 0; i < values.size(); i++) {
				prep.setString(i + 1, values.get(i));
			}
			prep.execute();
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		} finally {
			try {
				prep.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// The result is only logged; callers are not told, and the file import continues either
		// way.
		if (flag) {
			logInfo(" ********挖掘案例数据源创建成功**********");
		} else {
			logInfo(" ********挖掘案例数据源创建失败**********");
		}
	}

	/**
	 * 将Excel文件存成到指定的表格里
	 * 
	 * @param dataSource
	 *            数据源
	 * @param filePath
	 *            数据文件路径
	 * @param fileName
	 *            数据文件文件名
	 */
	private static void saveFileToDs(MineDataSourceModel dataSource, String filePath, String fileName,Connection conn) {

		// The extension test is case-sensitive, so a name such as DATA.XLSX is skipped.
		if (fileName == null || (!fileName.endsWith(".xls") && !fileName.endsWith(".xlsx"))) {
			return;
		}

		// 构建参数
		Map<String, Object> param = new HashMap<String, Object>();
		// These four keys are what saveExcelDataToRdbms reads back out of the map.
		param.put("filePath", filePath);
		param.put("fileName", fileName);
		param.put("dataSource", dataSource);
		param.put("conn", conn);
		
		try {
			// Errors are printed and swallowed so the caller's loop goes on to the next file.
			saveExcelDataToRdbms(param);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * 将Excel文件第一个sheet的数据导入数据库表：
	 * 
	 * 1)解析列名与列类型
	 * 
	 * 2)建表并插入数据
	 *
	 */
	public static Map<String, Object> saveExcelDataToRdbms(Map<String, Object> param) throws Exception {
		MineDataSourceModel dataSource = (MineDataSourceModel) (param.get("dataSource"));
		Connection conn = (Connection)param.get("conn");
		// A missing fileName or filePath entry makes toString throw a NullPointerException.
		String fileName = param.get("fileName").toString();
		String filePath = param.get("filePath").toString();

		logInfo(" ********挖掘案例数据“" + fileName + "”导入开始**********");

		File excelFile = new File(filePath + File.separator + fileName);

		MineSheetMetaData sheetMetaData = new MineSheetMetaData();
		
		// The name keeps only the text before the first dot, for example orders.2021.xlsx gives
		// TEMPOC_orders.
		sheetMetaData.setTableName("TEMPOC_" + fileName.split("\\.")[0]);
		// Both start indexes are 1-based. With 1 and 1 the header is sheet row 0, data starts at
		// row 1, and columns start at index 0.
		sheetMetaData.setDataColumnStartIndex(1);
		sheetMetaData.setDataLineStartIndex(1);
		
		// A missing file returns null; the caller ignores the return value, so it is only logged.
		if (excelFile == null || !excelFile.exists()) {
			logInfo("挖掘案例数据“" + fileName + "”文件不存在");
			return null;
		}

		Workbook wb;
		try {
			wb = WorkbookFactory.create(new FileInputStream(excelFile));
		} catch (Exception e) {
			e.printStackTrace();
			// The new exception carries no message or cause; the real error is only printed above.
			throw new Exception();
		}

	    // Only the first sheet is imported; any other sheets are ignored.
	    Sheet sheet = wb.getSheetAt(0);
		List<MineColumnMetaData> columns = getColumnMetadatas(sheetMetaData, sheet);
		
		if (columns == null || columns.size() == 0) {
			logInfo("挖掘案例数据“" + fileName + "”列解析错误");
			return null;
		}
	
		sheetMetaData.setColumns(columns);
		// createTable drops any existing table of the same name first, so re-running replaces the
		// earlier data.
		Boolean flag = createTable(sheetMetaData.getTableName(), columns, dataSource,conn);
		if(flag){
			logInfo("挖掘案例数据“" + fileName + "”表创建成功，开始导入数据...");
			
			flag = saveSheetData(sheetMetaData, sheet, conn);
			if(flag){
				logInfo(" ********挖掘案例数据“" + fileName + "”导入成功**********");
			}else{
				logInfo(" ********挖掘案例数据“" + fileName + "”数据插入失败，导入失败**********");
			}
		}else{

			logInfo(" ********挖掘案例数据“" + fileName + "”表创建失败，导入失败**********");
		}

		// Returns the same map it was given; the early null returns mark files that were skipped.
		return param;

	}
	
	
	/**
	 * 从Tomcat的context.xml读取系统数据源信息
	 * 
	 * @return
	 */
	public static MineDataSourceModel getSysDataSource(String tomcatContextPath,Map<String, Object> params) {
		
		MineDataSourceModel ds = new MineDataSourceModel();
		try {
			File contextXml = new File(tomcatContextPath + File.separator + "context.xml");
			// 读取配置文件
			String contextStr = readFile(contextXml);

			// 解析XML文件，不加载外部实体
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// External DTDs are not fetched either, so a DOCTYPE in context.xml causes no extra
			// file or network access during parsing.
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(new StringReader(contextStr));

			// 得到根元素
			Element root = doc.getRootElement();

			// 解析数据源
			Element ms = root.element("Resource");
			
			// 构建MineDataSource
			String url = ms.attribute("url").getText();
			// The database kind comes from a substring of the lower-cased URL. For example,
			// jdbc:oracle:thin:@host:1521:db gives oracle and sysdate. Any URL with neither oracle
			// nor sqlserver is treated as mysql with now().
			if (url.toLowerCase().indexOf("oracle") != -1) {
				ds.setType("oracle");
				ds.setCreateTime("sysdate");
			} else if(url.toLowerCase().indexOf("sqlserver") != -1){
				ds.setCreateTime("getdate()");
				ds.setType("sqlserver");
			}else{
				ds.setType("mysql");
				ds.setCreateTime("now()");
			}
			ds.setUrl(url);
			// attribute() returns null for a missing attribute, so getText throws a
			// NullPointerException, which is not one of the exceptions caught below.
			ds.setUserName(ms.attribute("username").getText());
			ds.setPassword(ms.attribute("password").getText());
			ds.setDriverClass(ms.attribute("driverClassName").getText());
		} catch (DocumentException e) {
			// Parse errors are only printed; the model is still returned, with its name and ids
			// set but no URL, type or credentials.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		
		// Default name, replaced by the dsName entry when the caller supplies one.
		String datasourceName = "挖掘样例数据源";
		
		if(params!=null&&params.get("dsName")!=null){
			datasourceName = params.get("dsName").toString();
		}
		
		ds.setName(datasourceName);
		// A new random id is made on every call, but it is only stored when the insert branch
		// runs.
		ds.setId(getUUID());
		ds.setStatus("0");
		ds.setInitialSize("5");
		ds.setIsLib("0");
		ds.setMaxActive("1000");
		ds.setMaxWait("5");
		// code is set to the same value as id.
		ds.setCode(ds.getId());
		return ds;
	}
	
	
	/**
	 * 往数据库表里面存储excel文件
	 * @param sheetMetaData
	 * 表,sheet,字段,数据开始列,数据开始行
	 * @param sheet
	 * 建模数据开始列,建模数据开始行
	 */
	private static Boolean saveSheetData(MineSheetMetaData sheetMetaData, Sheet sheet,Connection conn) {
		
		Boolean flag = true;
		String tablename = sheetMetaData.getTableName();
		List<MineColumnMetaData> columns = sheetMetaData.getColumns();
		int columnStartIndex = sheetMetaData.getDataColumnStartIndex();
		int rowStartIndex = sheetMetaData.getDataLineStartIndex();
	   
	    // getLastRowNum is the zero-based index of the last row, which is why the data loop runs
	    // up to it inclusively.
	    int countRows = sheet.getLastRowNum();
		
		// 定义数据插入语句的基本格式 insert into 表名 （字段1，字段2） values（）
		StringBuffer insertDataSql = new StringBuffer();
		// Table and column names are spliced in as text, so each header must be usable as a SQL
		// identifier.
		insertDataSql.append("insert into " + tablename + "(");
		for (int i = 0; i < columns.size(); i++) {
			MineColumnMetaData columnMetaData = columns.get(i);
			String columnName = columnMetaData.getColumnName();
			insertDataSql.append(columnName);
			if (i < columns.size() - 1) {

				insertDataSql.append(",");
			}

		}
		insertDataSql.append(") ");
		insertDataSql.append("values ");
		insertDataSql.append(" (");
		// One placeholder per kept column, in list order, which matches each column's colIndex.
		for (int i = 0; i < columns.size(); i++) {

			insertDataSql.append("?");
			if (i < columns.size() - 1) {
				insertDataSql.append(",");
			}

		}
		insertDataSql.append(")");

		int batchSize = 100;
		int count = 0;

		// Sheet columns with an empty header have no table column, so their cells are passed over.
		Row header = sheet.getRow(rowStartIndex - 1);
		PreparedStatement stat = null;
		try {
			// Turning off auto-commit lets the batches below commit or roll back together; the
			// connection stays in manual-commit mode afterwards.
			conn.setAutoCommit(false);
		} catch (SQLException e1) {	
			e1.printStackTrace();
		}
		try {
			stat = conn.prepareStatement(insertDataSql.toString());
			// 遍历行
			for (int k = rowStartIndex; k <= countRows; k++) {
				// A null row is skipped before count is incremented, so flushes happen every 100
				// real rows.
				Row dataRow = sheet.getRow(k);//参数从0开始
				// A blank row has no Row in the sheet and holds no data, so it is passed over.
				if (dataRow == null) {
					continue;
				}
				// count drives the every-100 flush; skipped null rows do not advance it.
				count++;
				int j = columnStartIndex-1;
				for (int m = 0; m < columns.size(); m++) {
					MineColumnMetaData columnMetaData = columns.get(m);
					// This skips header-less sheet columns using the same test as
					// getColumnMetadatas, so j lands on the m-th kept column. For example, with
					// headers A, blank, C, column A is read at index 0 and C at index 2.
					while (ExcelUtil.getCellData(header.getCell(j)) == null) {
						j++;
					}
					// getCell returns null for a cell that was never set; addBatch binds that as
					// NULL.
					Cell column = dataRow.getCell(j);
					try {
						// A cell that fails to bind is logged and bound as SQL NULL, so it does not
						// keep the previous row's value, and the row is still added to the batch.
						addBatch(stat, columnMetaData, column);
					} catch (Exception e) {
						stat.setObject(columnMetaData.getColIndex() + 1, null);
						e.printStackTrace();
					}
					j++;
				}

				// Each data row becomes one batch entry, even when some of its cells bound as
				// NULL.
				stat.addBatch();
				// Flushed every 100 rows, for example 250 rows run as 100, 100, then the last 50
				// at the final executeBatch. Nothing is committed until all rows are sent, and a
				// failure rolls back the rows already sent.
				if (count % batchSize == 0) {
					stat.executeBatch();
				}

			}

			// Sends the rows left over since the last flush, then commits the whole sheet at once.
			stat.executeBatch();
			conn.commit();

		} catch (SQLException e) {
			flag = false;
			try {
				// Rolls back every batch already sent for this sheet; the empty table created
				// earlier is kept.
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			try {
				stat.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
	
	/**
	 * 获取处理后的列定义
	 * @param sheetMetaData
	 * @param sheet
	 * @return
	 * @throws Exception
	 */
	private static List<MineColumnMetaData> getColumnMetadatas(MineSheetMetaData sheetMetaData, Sheet sheet) throws Exception{
		
		int columnStartIndex = sheetMetaData.getDataColumnStartIndex();
		int rowStartIndex = sheetMetaData.getDataLineStartIndex();
		List<MineColumnMetaData> columns = new ArrayList<MineColumnMetaData>();
		
		int columnNum = ExcelUtil.getlastDataColumn(sheet, rowStartIndex-1);
		// 获取第rowIndex行的列单元数据，主要用来获取列名
		Row header = sheet.getRow(rowStartIndex-1);
		int m = 0;
		// j is a zero-based sheet column index; columnNum is used as the exclusive end.
		for (int j = columnStartIndex-1; j < columnNum; j++) {
			MineColumnMetaData columnMetaData = new MineColumnMetaData();
			// colIndex counts only the kept columns, those with a header; addBatch uses it as the
			// parameter index.
			columnMetaData.setColIndex(m);
			Cell column = header.getCell(j);
			Object data = ExcelUtil.getCellData(column);
			// Columns with an empty header are dropped and take no colIndex, so the indexes of
			// kept columns have no gaps.
			if (data != null) {
				columnMetaData.setColumnName(data.toString());
				columns.add(columnMetaData);
				m++;
			}
		}

		// 解析每一列的数据类型：字符、数字等，取第2行单元的数据类型作为解析依据
		Row dataRow = sheet.getRow(1);
		int m1 = 0;
		for (int j = columnStartIndex-1; j < columnNum; j++) {
			// m1 walks the kept columns, passing over sheet columns with an empty header, and the
			// loop stops once every kept column has a type.
			if (columns.size() == m1) {
				break;
			}
			if (ExcelUtil.getCellData(header.getCell(j)) == null) {
				continue;
			}
			MineColumnMetaData columnMetaData = columns.get(m1);
			// A blank second row has no Row; its cells are typed as blank cells are.
			Cell column = dataRow == null ? null : dataRow.getCell(j);
			String type = ExcelUtil.getCellType(column);
			// A formula cell is typed by the type ExcelUtil reports for it instead of the word
			// FORMULA.
			if ("FORMULA".equals(type)) {
				type = ExcelUtil.getFormulaCellType(column);
			}
			// Untyped and boolean columns become STRING. For example, an empty cell in the second
			// row makes the whole column a string column.
			if (type == null || type.equals("BOOL")) {
				type = "STRING";
			}
			columnMetaData.setType(type);
			m1++;
		}

		return columns;
	
	}
	
	
	/**
	 * 创建表
	 */
	private static boolean createTable(String tableName, List<MineColumnMetaData> columns, MineDataSourceModel dataSource,Connection conn) {

		String dbType = dataSource.getType();

		StringBuffer createTableSql = new StringBuffer();
		createTableSql.append("create table " + tableName + " ");
		createTableSql.append("(");

		Map<String, String> types = new HashMap<String, String>();
		// Oracle gets VARCHAR2(500) for strings and NUMBER for numbers; every other database gets
		// VARCHAR(200) and DOUBLE.
		if ("oracle".equals(dbType.toLowerCase())) {// oracle处理

			types.put("STRING", "VARCHAR2(500)");
			types.put("DOUBLE", "NUMBER");
			types.put("DATE", "DATE");
			types.put("BOOL", "VARCHAR2(200)");
			types.put("FORMULA", "VARCHAR2(200)");
		} else {
			types.put("STRING", "VARCHAR(200)");
			types.put("DOUBLE", "DOUBLE");
			types.put("DATE", "DATE");
			types.put("BOOL", "VARCHAR(100)");
			types.put("FORMULA", "VARCHAR(100)");
		}

		for (int j = 0; j < columns.size(); j++) {
			MineColumnMetaData column = columns.get(j);
			String columnName = column.getColumnName();
			// MineColumnMetaData picks the SQL type from the map above, using the type found in
			// the sample row.
			String columnType = column.getColumnType(types, dbType);
			// The suffix test ignores case, so a header such as NOTES_CLOB becomes clob on Oracle
			// and text elsewhere, whatever type the sample row showed.
			if (columnName.toLowerCase().endsWith("_clob")) {
				if (dbType.toLowerCase().equals("oracle")) {
					columnType = "clob";
				} else {
					columnType = "text";
				}
			}
			createTableSql.append(columnName + " " + columnType);
			if (j < columns.size() - 1) {
				createTableSql.append(",");
			}
		}
		createTableSql.append(")");
		try {
			// executeSQL returns false instead of throwing, and that result is ignored here, so a
			// table that does not yet exist does not stop the create.
			executeSQL("drop table " + tableName, conn);
		} catch (Exception e) {
		}
		
		logInfo(" TABLE SQL : " + createTableSql);
		// Returns false when the create fails, and then no data is inserted.
		boolean flag = executeSQL(createTableSql.toString(),conn);
		return flag;
	}

	/**
	 * 日志信息输出(log记录)
	 */
	private static void logInfo(String info) {
		System.out.println(info);
	}
	
	
	/**
	 * 插入一条数据到表中,要求数据列与创建的字段类型一致
	 * 
	 * @param stat
	 * @param columnMetaData
	 * @param column
	 */
	@SuppressWarnings("deprecation")
	private static void addBatch(PreparedStatement stat, MineColumnMetaData columnMetaData, Cell column)
			throws Exception {

		String type = columnMetaData.getType();
		
		// A missing cell is bound as NULL, whatever the column type.
		if (column == null) {
			stat.setObject(columnMetaData.getColIndex() + 1, null);
		} else if ("STRING".equals(type)) {
			String value = ExcelUtil.getCellString(column);
			stat.setString(columnMetaData.getColIndex() + 1, value);
		} else if ("FORMULA".equals(type)) {
			stat.setObject(columnMetaData.getColIndex() + 1, ExcelUtil.getCellFormula(column));
		} else if ("BOOL".equals(type)) {
			stat.setBoolean(columnMetaData.getColIndex() + 1, ExcelUtil.getCellBoolean(column));
		} else if ("DOUBLE".equals(type)) {
			// The number is bound as a BigDecimal whatever SQL number type the column has.
			stat.setBigDecimal(columnMetaData.getColIndex() + 1, ExcelUtil.getCellNumber(column));
		} else if ("DATE".equals(type)) {
			Date date = ExcelUtil.getCellDate(column);
			if (date != null) {
				// A Timestamp is used so the time of day is kept, even when the column is declared
				// DATE.
				stat.setTimestamp(columnMetaData.getColIndex() + 1, new Timestamp(date.getTime()));
			} else {
				stat.setTimestamp(columnMetaData.getColIndex() + 1, null);
			}
		} else {
			// Any type not handled above is bound as NULL.
			stat.setObject(columnMetaData.getColIndex() + 1, null);
		}
	}
	
	/**
	 * 读取文件
	 * 
	 * @param contextXml
	 * @return
	 */
	private static String readFile(File contextXml) {

		BufferedReader bi = null;
		StringBuffer sb = new StringBuffer();

		try {
			// Read as UTF-8, and lines are joined with no separator, so the line breaks are lost
			// before parsing.
			bi = new BufferedReader(new InputStreamReader(new FileInputStream(contextXml), "utf-8"));
			String line = bi.readLine();
			while (line != null) {
				sb.append(line);
				line = bi.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bi.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * 获得JDBC链接
	 * 
	 * @param ds
	 *            数据源信息
	 * @return 数据库连接
	 */
	public static Connection getJDBCConn(MineDataSourceModel ds)  {
		String userName = ds.getUserName();
		String passWord = ds.getPassword();
		String url = ds.getUrl();
		String driverClass = ds.getDriverClass();
		Connection conn = null;
		try {
			Properties p = new Properties();
			p.setProperty("user", userName);
			p.setProperty("password", passWord);
			p.setProperty("remarks", "true"); // 设置可以获取remarks信息

			//人工加载JDBC驱动
			Driver driver = (Driver)Class.forName(driverClass).newInstance();
			conn = driver.connect(url, p); // 获得连接
		} catch (Exception e) {
			// The message shows the driver, user and URL but prints asterisks in place of the
			// password.
			System.out.println("无法获取数据源链接，请查看配置信息是否正确。[DriverClass]=" + driverClass + "  [UserName]=" + userName
					+ "  [Password]=******" + "  [URL]=" + url);

			e.printStackTrace();
		} 
		return conn;
	}
	
	/**
	 * 执行sql
	 * 
	 * @param sql
	 * @param conn
	 */
	private static boolean executeSQL(String sql,Connection conn) {

		// A null connection or statement returns false without running anything.
		if (conn == null || sql == null) {
			return false;
		}

		boolean result = false;

		Statement stmt = null;

		try {
			// Each statement is committed on its own right after it runs; a failure rolls back
			// only that statement.
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			stmt.execute(sql);
			conn.commit();
			result = true;
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			result = false;
			e.printStackTrace();
		} finally {
			try {
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * 生成UUID字符串
	 */
	private static String getUUID(){
		// A random UUID with its dashes removed, giving 32 hexadecimal characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
