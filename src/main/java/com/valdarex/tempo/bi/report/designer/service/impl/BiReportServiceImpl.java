/*
 * Turns a BI chart query and a designer sheet configuration into a rendered report table, and
 * checks report expressions. paramPrepare must run first: it queries the dataset through the data
 * source that permService resolves, caps the row count and stores a DataSet on the SheetConfig.
 * buildTableFromParam then reads that DataSet to build one Cell per placed CellConfig, relinks
 * parent cells and hands a Sheet to TableBuilder. buildTableRes sorts and extends the table, then
 * writes HTML, style and script into the result, using paged output when a separate-page cell
 * exists. validExpression parses an expression with ANTLR and returns syntax errors and the
 * dataset columns it references.
 */
package com.valdarex.tempo.bi.report.designer.service.impl;

import com.valdarex.tempo.bi.report.core.builder.LinkDrill;
import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.core.builder.core1.TableBuilder;
import com.valdarex.tempo.bi.report.core.builder.expr.ErrorInfo;
import com.valdarex.tempo.bi.report.core.builder.expr.ExpressionUtils;
import com.valdarex.tempo.bi.report.core.builder.expr.ScriptErrorListener;
import com.valdarex.tempo.bi.report.core.builder.expr.dsl.ReportParserLexer;
import com.valdarex.tempo.bi.report.core.builder.expr.dsl.ReportParserParser;
import com.valdarex.tempo.bi.report.core.builder.expr.model.ICondition;
import com.valdarex.tempo.bi.report.core.builder.expr.model.IExpression;
import com.valdarex.tempo.bi.report.core.builder.expr.model.condition.PropertyExpressionCondition;
import com.valdarex.tempo.bi.report.core.builder.expr.parse.ExpressionVisitor;
import com.valdarex.tempo.bi.report.core.builder.expr.parse.builder.IExpressionBuilder;
import com.valdarex.tempo.bi.report.core.builder.expr.sel.DatasetExpression;
import com.valdarex.tempo.bi.report.core.builder.separatepage.SeparateTable;
import com.valdarex.tempo.bi.report.core.builder.separatepage.factory.SeparatePageFactory;
import com.valdarex.tempo.bi.report.core.builder.utils.TwoTuple;
import com.valdarex.tempo.bi.report.core.exception.FunctionNotFoundException;
import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.core.exception.ReportParseException;
import com.valdarex.tempo.bi.report.core.model.Cell;
import com.valdarex.tempo.bi.report.core.model.Sheet;
import com.valdarex.tempo.bi.report.core.model.data.Column;
import com.valdarex.tempo.bi.report.core.model.data.DataSet;
import com.valdarex.tempo.bi.report.core.model.data.Row;
import com.valdarex.tempo.bi.report.designer.cellbuilder.factory.CellBuilder;
import com.valdarex.tempo.bi.report.designer.cellbuilder.factory.CellBuilderFactory;
import com.valdarex.tempo.bi.report.designer.model.BiChartReportResult;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;
import com.valdarex.tempo.bi.report.designer.model.header.HeaderAndFootOpt;
import com.valdarex.tempo.bi.report.designer.model.page.PageOpt;
import com.valdarex.tempo.bi.report.designer.model.param.ReportParam;
import com.valdarex.tempo.bi.report.designer.model.utils.LinkDrillUtils;
import com.valdarex.tempo.bi.report.designer.scriptbuilder.ScriptBuilder;
import com.valdarex.tempo.bi.report.designer.service.IBiReportService;
import com.valdarex.tempo.bi.report.designer.stylebuilder.StyleBuilder;
import com.valdarex.tempo.bi.report.designer.util.ExpressionUtil;
import com.valdarex.tempo.bi.report.designer.util.ReportBaseUtil;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.Dataset;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The only field is the injected permService, so calls share no state beyond the objects passed
 * in.
 */
@Service
public class BiReportServiceImpl implements IBiReportService {

	@Autowired
	private IPermissionService permService;
	
	/**
	 * Gives the sheet a new id and ensures a ReportParam exists before anything reads it. When no
	 * data source is found, a non-null dsId throws; a null dsId only sets an empty ChartDataResult
	 * and leaves the sheet's DataSet unset.
	 */
	@Override
	public void paramPrepare(SheetConfig sc, ChartParams chartParams, BiChartReportResult bcrr) throws Exception  {
    	sc.setId(ReportBaseUtil.generateUniqueId());
    	if(sc.getReportParam() == null){
    		sc.setReportParam(new ReportParam());
    	}
    	Dataset dt = chartParams.getDataset();
    	DataSourceModel dataSource = permService.getDataSourceByCode(dt.getDsId());
    	if(dataSource != null){
	    	try {
				// One row more than the limit is requested so that an overflow can be detected.
				// With a limit of 1000, page 1 asks for 1001 rows; if all 1001 come back,
				// cutIfOverLength trims the grid to 1000 and adds a warning.
				Integer maxShowNum = sc.getReportParam().getMaxDetailNum();
				
				Date d = new Date();
		    	ChartDataResult chartDataResult = ChartDataUtil.buildDataGridByPage(chartParams, dataSource, ChartDataUtil.buildPager(1, maxShowNum+1));
		    	// Only the query call is timed, in milliseconds; trimming and DataSet building are
		    	// not included.
		    	bcrr.setDataQueryTime(new Date().getTime() - d.getTime());
		    	TempoDataGrid df = (TempoDataGrid)chartDataResult.getData();
		    	cutIfOverLength(chartDataResult, df,maxShowNum);

		    	// The grid is cleared from the result kept on the sheet, but the local df still
		    	// holds it, so getDataSet below can still read the rows.
		    	chartDataResult.setData(null);
				sc.setChartDataResult(chartDataResult);
				sc.setDataSet(getDataSet(df, chartParams));
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new ReportException("数据集查询失败，请检查数据集或数据源是否已被删除："+ReportBaseUtil.getStackTraceInfo(e));
			}
    	}else{
    		if(dt.getDsId() != null){
    			throw new ReportException("数据源查询失败");
    		}else{
    			sc.setChartDataResult(new ChartDataResult());
    		}
    	}
	}
	/**
	 * Does nothing when the grid fits the limit. Otherwise it keeps the first maxShowNum rows and
	 * marks the result with a warning message and the type "warning".
	 */
	private void cutIfOverLength(ChartDataResult chartDataResult,TempoDataGrid df,Integer maxShowNum) {
		if(df.size() <= maxShowNum) return;
		
		df.limit(maxShowNum);
		chartDataResult.setMsg("明细数据已超过"+maxShowNum+"条，截取前"+maxShowNum+"条数据进行绘制。");
		chartDataResult.setType("warning");
	
	}
	/**
	 * Column order comes from getColumnByDataColumn, and each grid row, a TreeMap keyed by column
	 * alias, is read in that order. An alias missing from a row adds null. The dataset name is
	 * taken from the table's origin name when DSUtil finds the table, otherwise from the table
	 * name wrapped in T, the same wrapping that validExpression applies to dataset names.
	 */
	public DataSet getDataSet(TempoDataGrid dg,ChartParams chartParams) throws ODAException{
		List<SceneColumn> sc = chartParams.getColumns();
		List<Column> columns = getColumnByDataColumn(sc); 
		DataSet dataset = new DataSet();
		dataset.setColumns(columns);
		List<Row> rows = new ArrayList<Row>();
		String tableName ="";
		
		// Uses the first entry of the first column that has a non-empty table-name list. If no
		// column has one, tableName keeps its initial value.
		for(int i = 0; i< sc.size();i++){
			if(sc.get(i).getTableName() != null && sc.get(i).getTableName().size() > 0){
				tableName = sc.get(i).getTableName().get(0);
				break;
			}
		}
		
		for(int k=0;k<dg.size();k++){
			Row row = new Row();
			@SuppressWarnings("unchecked")
			TreeMap<String,Object> dataRow = dg.get(k);
			for(int g=0;g<columns.size();g++){
				String columnName = columns.get(g).getName();
				row.add(dataRow.get(columnName));
			}
			rows.add(row);
		}
		String dsId = chartParams.getDataset().getDsId();
		DataTable dt = DSUtil.getTable(chartParams.getStatus(), chartParams.getAppId(), dsId, tableName);
		if(dt!=null){
			dataset.setName(dt.getOriginName());
		}else{
			dataset.setName("T"+tableName+"T");//未找到表时以T包裹表名作为数据集名称
		}
		dataset.setRows(rows);
		return dataset;
	}
	
	/**
	 * Keeps only columns whose area code is "chartreport" and drops repeated aliases, so the first
	 * occurrence wins. The index is the position in the full input list, not in the filtered list.
	 * If entry 0 belongs to another area and entry 1 is "chartreport", the resulting column gets
	 * index 1.
	 */
	public List<Column> getColumnByDataColumn(List<SceneColumn> sceneColumns){
		List<Column> columns = new ArrayList<Column>();
		List<String> colNames = new ArrayList<String>();
		for(int i=0;i<sceneColumns.size();i++){
			SceneColumn item = sceneColumns.get(i);
			if(item.getAreaCode()!=null && item.getAreaCode().equals("chartreport")){//保证切换的时候不会在添加已使用的分组字段
				if(!colNames.contains(item.getAliasName())){
					Column col = new Column();
					col.setTitle(item.getTitle());
					col.setName(item.getAliasName());
					col.setType(ReportBaseUtil.convertDataTypeToColumnType(item.getType()));
					col.setIndex(i);
					colNames.add(col.getName());
					columns.add(col);
				}
			}
		}
		return columns;
	}
	@Override
	public Table buildTable(SheetConfig sc, ChartParams chartParams) throws Exception {
		return buildTableFromParam(sc, chartParams);
	}
	
	/**
	 * Static, so it can build a table from a prepared SheetConfig without a service instance.
	 * Configs with a row or column number below 1 are skipped.
	 */
	public static Table buildTableFromParam(SheetConfig sc, ChartParams chartParams) throws Exception {
		List<CellConfig>  cellConfigs = sc.getAllCellConfigs();
		
		DataSet dataSets = sc.getDataSet();
		
		List<com.valdarex.tempo.bi.report.core.model.Row> allRows = new ArrayList<com.valdarex.tempo.bi.report.core.model.Row>();
		Map<String,Cell> cellInfo = new HashMap<String, Cell>();
		// Maps a designer row number to its position in allRows, stored as a string. Rows
		// therefore follow the order in which they first appear in cellConfigs. With configs on
		// rows 3, 1, 3, row 3 becomes allRows[0] and row 1 becomes allRows[1].
		Map<Integer,String> relation = new HashMap<Integer,String>();
		// Set when any placed cell has a cell component, and copied to the sheet's data-fill flag.
		Boolean hasDataFill = false;
		for(int i=0; i<cellConfigs.size();i++){
			CellConfig cc = cellConfigs.get(i);
			if(cc.getCnum()>=1 && cc.getRnum()>=1){
				
				int rnum = cc.getRnum();
				com.valdarex.tempo.bi.report.core.model.Row row = null;
				
				if(relation.get(rnum) == null){
					row = new com.valdarex.tempo.bi.report.core.model.Row();
					relation.put(rnum, (allRows.size()+""));
					allRows.add(row);
				}else{
					int r = Integer.parseInt(relation.get(rnum));
					row =allRows.get(r);
				}
				Cell cell = createCellByCellConfig(dataSets, cc,chartParams);
				row.addCell(cell);
				cell.setRow(row);
				cellInfo.put(cell.getName(),cell);
				if(cc.getCellComponent() != null){
					hasDataFill = true;
				}
			}
		}
		// Must run after every cell exists. Each parent reference is replaced by the cell
		// registered under the same name, and a name not found in cellInfo becomes null.
		updateParentCell(allRows,cellInfo);
		// Runs before TableBuilder and before fixedMaxRowNum is copied below, so header settings
		// it disables are already -1 when they are read.
		initHeaderAndFootOpt(sc,allRows);
		Sheet sheet = new Sheet();
		sheet.setId(sc.getId());
		sheet.setVersion(sc.getVersion());
		
		if(hasDataFill){
			sheet.setIsDataFill(true);
		}else{
			sheet.setIsDataFill(false);
		}
	
		for(int i=0;i<allRows.size();i++){
			sheet.addRow(allRows.get(i));
		}
		TableBuilder tableBuilder = new TableBuilder();
		Table table = tableBuilder.buildHtmlTable(sc.getDataSet(),sheet);
		setLinkAndDrillRelCell(table,cellInfo,cellConfigs);
		
		HeaderAndFootOpt hafo = sc.getHeaderAndFootOpt();
		if(hafo != null){
			table.setFixedMaxRowNum(hafo.getFixedHeaderRowNumMax());
		}
		return table;
	}
	/**
	 * For every config with a link or drill, collects that cell's chain of left and top ancestors
	 * into a name-keyed map. The map then becomes the table's LinkDrill relation. The linked cell
	 * itself is added only when it is also an ancestor of another linked cell.
	 */
	private static void setLinkAndDrillRelCell(Table table,Map<String,Cell> cellInfo,List<CellConfig>  cellConfigs) {
		Map<String,Cell> relCellMap = new HashMap<String, Cell>();
		for(int i=0; i<cellConfigs.size();i++){
			CellConfig cc = cellConfigs.get(i);
			if(LinkDrillUtils.hasDrillOrLink(cc.getCellLink(), cc.getCellDrill())){
				String cellName = cc.getCellName();
				Cell cell = cellInfo.get(cellName);
				findParentCell(cell , relCellMap,cellInfo);
			}
		}
		LinkDrill linkDrill = new LinkDrill();
		linkDrill.setLinkDrillRelCell(relCellMap);
		table.setLinkDrill(linkDrill);
	}
	/**
	 * Walks the left parent first and then the top parent, depth-first. A name is checked in the
	 * map before recursing, so a shared ancestor is visited once and a cycle of parents cannot
	 * recurse forever.
	 */
	private static void findParentCell(Cell cell,Map<String,Cell> relCellMap,Map<String,Cell> cellInfo) {
		Cell leftParentCell = cell.getLeftParentCell();
		if(leftParentCell != null){
			if(relCellMap.get(leftParentCell.getName()) == null){
				relCellMap.put(leftParentCell.getName(),leftParentCell);
				findParentCell(leftParentCell,relCellMap,cellInfo);
			}
		}
		Cell topParentCell = cell.getTopParentCell();
		
		if(topParentCell != null){
			if(relCellMap.get(topParentCell.getName()) == null){
				relCellMap.put(topParentCell.getName(),topParentCell);
				findParentCell(topParentCell,relCellMap,cellInfo);
			}
		}
		
	}
	/**
	 * Turns off the repeat or fixed header when a row inside its range has a cell that expands
	 * downward. A negative value means off. Example: with repeatMax 1, fixedMax 0 and a DOWN cell
	 * in row 1, maxIndex is 1; the repeat header is cleared because 1 <= 1, while the fixed header
	 * stays because 1 > 0.
	 */
	public static void initHeaderAndFootOpt(SheetConfig sc,List<com.valdarex.tempo.bi.report.core.model.Row> allRows){
		
		HeaderAndFootOpt headerAndFootOpt = sc.getHeaderAndFootOpt();
		if(headerAndFootOpt == null){
			return;
		}
		int repeatMax = headerAndFootOpt.getRepeatHeaderRowNumMax();
		int fixedMax = headerAndFootOpt.getFixedHeaderRowNumMax();
		if(repeatMax <0 && fixedMax<0){
			return;
		}
		int maxIndex = Math.max(repeatMax, fixedMax);
		// Clamps to the last row index. With no rows the bound becomes -1 and the loop does not
		// run.
		maxIndex = Math.min(maxIndex, allRows.size()-1);
		
		for(int i=0;i<=maxIndex;i++){
			
			com.valdarex.tempo.bi.report.core.model.Row row = allRows.get(i);
			
			List<Cell> cells  = row.getCells();
			Boolean hasDownCell = false;
			// allRows is in first-appearance order, so its position can differ from the sheet row
			// index. The scan stops as soon as a row's first cell lies past maxIndex.
			if(cells.size()>0 && cells.get(0).getSheetRowIdx() > maxIndex){
				return;
			}
			for(int j=0;j<cells.size();j++){
				Cell cell = cells.get(j);
				if(cell.getDirection().equals(Cell.EDIRECTION.DOWN)){
					hasDownCell = true;
					break ;
				}
			}
			
			if(hasDownCell && i <= repeatMax){
				headerAndFootOpt.setRepeatHeaderRowNumMax(-1);
				headerAndFootOpt.setRepeatHeaderRowNumMin(-1);
			}
			if(hasDownCell && i <= fixedMax){
				headerAndFootOpt.setFixedHeaderRowNumMax(-1);
			}
		}
	}
	/**
	 * Besides relinking parents, each cell is put into cellInfo again under its name, so a later
	 * cell with the same name replaces an earlier one.
	 */
	public static void updateParentCell(List<com.valdarex.tempo.bi.report.core.model.Row> allRows,Map<String,Cell> cellInfo){
		for(int i=0;i<allRows.size();i++){
			List<Cell> cells = allRows.get(i).getCells();
			for(int j=0;j<cells.size();j++){
				Cell cell = cells.get(j);
				Cell leftParent = cell.getLeftParentCell();
				Cell topParent = cell.getTopParentCell();
				if(leftParent != null){
					cell.setLeftParentCell(cellInfo.get(leftParent.getName()));
				}
				if(topParent != null){
					cell.setTopParentCell(cellInfo.get(topParent.getName()));
				}
				cellInfo.put(cell.getName(),cell);
			}
		}
		
	}
	/**
	 * The factory picks a builder for the config. The dataset, the config and the chart params are
	 * passed to it in a map under the keys "dataSet", "cellConfig" and "chartParams".
	 */
	public static Cell createCellByCellConfig(DataSet dataSets,CellConfig cc,ChartParams chartParams) throws Exception {
 		CellBuilder builder = CellBuilderFactory.getBuilder(cc);
 		Map<String, Object> params = new HashMap<String, Object>();
 		params.put("dataSet", dataSets);
 		params.put("cellConfig", cc);
 		params.put("chartParams",chartParams);
		Cell cell = builder.build(params);
		return cell;
	}
	/**
	 * The lookup key is the field's dsId joined directly to its table name. The method returns
	 * null when the config has no field info.
	 */
	public DataSet getDataSetByCellConfig(Map<String, DataSet> dataSets,CellConfig cc){
		if(cc.getFieldInfo() == null) return null;
		DataSet dataSet = dataSets.get(cc.getFieldInfo().getDsId()+ cc.getFieldInfo().getTableName());
		return dataSet;
	}
	@Override
	public String buildTableStyle(SheetConfig sc, Table table) {
		StyleBuilder sb = new StyleBuilder(sc,table);
		return sb.getStyleContent();
	}
	/**
	 * 生成表格内容
	 * @param sheetConfig
	 * @param table
	 * @param bcrr
	 * @param params
	 * @param chartParams
	 * @throws ReportException
	 */
	@Override
	public void buildTableRes(SheetConfig sheetConfig, Table table,BiChartReportResult bcrr,Map<String, Object> params,ChartParams chartParams) throws ReportException{
		// This is null when no config qualifies for page separation.
		Cell separateCell = getSeparateCell(sheetConfig,chartParams);
		
		// The page table is created before sort and extend. When it comes back null, the whole
		// table is rendered below as a single HTML page.
		SeparateTable st = SeparatePageFactory.buildPageTable(separateCell,sheetConfig.getId(), table, bcrr,params);
		
		table.sort();
		table.extend();
		
		if(st != null){
			st.setSeparateCell(separateCell);
			st.setHeaderAndFootOpt(sheetConfig.getHeaderAndFootOpt());
			st.buildPageSeparateRes();
		}else{
			Map<String,Object> tableRes = table.toHtml();
			// The table's class is the sheet id assigned in paramPrepare.
			bcrr.setHtmlPage("<table class='"+sheetConfig.getId()+"'>" + tableRes.get("table") + "</table>");
			// The fixed-header table is emitted only when the fixed row number was not reset to -1
			// by initHeaderAndFootOpt.
			if(table.getFixedMaxRowNum() > -1){
				bcrr.setFixedTable("<table class='tempo-chart-fixed-table " + sheetConfig.getId() + "'>"+ tableRes.get("fixedTable")+"</table>");
			}
		}
		// Style and script are built for both the paged and the single-page outputs.
		String  htmlStyle =  buildTableStyle(sheetConfig, table);
		bcrr.setHtmlStyle(htmlStyle);
		ScriptBuilder scriptBuilder = new ScriptBuilder(sheetConfig, table);
		bcrr.setScriptContent(scriptBuilder.getScriptContent().toString());
	}
	/**
	 * Qualifies only configs that have a PageOpt with a separate page and an extend type of
	 * "down". When several qualify, the last one wins. A build failure is printed and leaves the
	 * previous value, or null.
	 */
	public Cell getSeparateCell(SheetConfig sheetConfig,ChartParams chartParams) {
		List<CellConfig> cells = sheetConfig.getAllCellConfigs();
		Cell cell = null;
		for(int i = 0;i<cells.size();i++){
			CellConfig cc = cells.get(i);
			//分页符存在，并且单元格向下展开才可分页
			PageOpt po = cc.getPageOpt();
			if(po != null && cc.getExtendType().equals("down") && po.hasSeparatePage()){
				try {
					cell = createCellByCellConfig(sheetConfig.getDataSet(), cc,chartParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return cell;
	}
	@Override
	public Map<String, Object> validExpression(Map<String, Object> param){
		ChartParams chartParams = new  ChartParams();
		try {
			chartParams = (ChartParams)JSONUtils.requestJson2JavaBean(param.get("chartParams").toString(), ChartParams.class);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String expression = (String)param.get("expression");
		String dataSourceCode = (String)param.get("dataSourceCode");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chartParams", chartParams);
		params.put("dataSourceCode", dataSourceCode);
		// The expression is rewritten with the chart params and data source code before any
		// parsing.
		expression = ExpressionUtil.dealExpression(expression, params);
		List<ErrorInfo> infos = null;
		ANTLRInputStream antlrInputStream = new ANTLRInputStream(expression);
	    ReportParserLexer lexer = new ReportParserLexer(antlrInputStream);
	    CommonTokenStream tokenStream = new CommonTokenStream(lexer);
	    ReportParserParser parser = new ReportParserParser(tokenStream);
    	
    	ScriptErrorListener errorListener = new ScriptErrorListener();
    	// This is the listener's own list, so syntax errors it records and the exceptions caught
    	// below end up in the same returned list.
    	infos = errorListener.getInfos();
    	 Map<String, Object> map = new HashMap<String, Object>();
	    try{
	    	// Removing the default listeners means syntax errors are recorded in infos instead of
	    	// being printed, and parsing continues rather than throwing.
	    	parser.removeErrorListeners();
	    	parser.addErrorListener(errorListener);
	    	// This is a syntax check only; the parse tree is discarded.
	    	parser.expression();
	    	
	    	// Three rewrites are applied in order before the expression is parsed again into an
	    	// IExpression by the valid builders.
	    	expression = ExpressionUtil.dealLeijia(expression);
	    	expression = ExpressionUtil.dealTongbi(expression);
	    	expression = ExpressionUtil.dealHuanbi(expression);
			List<IExpressionBuilder> expressionBuilders = ExpressionUtils
					.getValidBuilder();
			ExpressionVisitor exprVisitor = new ExpressionVisitor(
					expressionBuilders);
			TwoTuple<IExpression, ExpressionVisitor> tuple = ExpressionUtils
					.parseExpression(expression, exprVisitor);
			List<Map<String, String>> datasetInfos = new ArrayList<Map<String, String>>();
			for (Map.Entry<String, DatasetExpression> entry : tuple.second
					.getAllDataSetExprs().entrySet()) {
				DatasetExpression expr = entry.getValue();
				Map<String, String> item = new HashMap<String, String>();
				String tableName = expr.getDatasetName();
				// A name is wrapped unless it both starts and ends with T. For example, "sales"
				// becomes "TsalesT", "TsalesT" is left unchanged and "Tsales" becomes "TTsalesT".
				if(tableName != null && (!tableName.startsWith("T") || !tableName.endsWith("T"))){
					tableName = "T"+tableName+"T";
				}
				expr.setDatasetName(tableName);
				item.put("tableName", expr.getDatasetName());
				item.put("columnName", expr.getProperty());
				// Columns from the expression's conditions are added before the dataset's own
				// entry.
				addPropertyByCondition(datasetInfos, expr);
				datasetInfos.add(item);
			}
			if(datasetInfos.size()>0){
				map.put("datasetInfos", datasetInfos);
			}
	    }catch(FunctionNotFoundException e){
	    	ErrorInfo eInfo = new ErrorInfo(1,1,e.getMessage());
	    	infos.add(eInfo);
	    }catch(ReportParseException e){
	    	e.printStackTrace();
	    	ErrorInfo eInfo = new ErrorInfo(1,1,e.getMessage());
	    	infos.add(eInfo);
	    }catch(Exception e){
	    	e.printStackTrace();
	    	ErrorInfo eInfo = new ErrorInfo(1,1,e.getMessage());
	    	infos.add(eInfo);
	    }
	    map.put("info", infos);
		return map;
	}
	/**
	 * Acts only when the first condition is a property condition. Later conditions in the chain
	 * that are of another type are skipped, but the walk continues past them.
	 */
	public void addPropertyByCondition(List<Map<String, String>> datasetInfos,DatasetExpression expr){
		if (expr.getCondition() != null  && expr.getCondition() instanceof PropertyExpressionCondition) {
			Map<String, String> itemPro1 = new HashMap<String, String>();
			PropertyExpressionCondition condition = addProperty( datasetInfos, expr, itemPro1, expr.getCondition());
			ICondition nextCondition = condition.getNextCondition();
			while (nextCondition != null) {
				if (nextCondition instanceof PropertyExpressionCondition) {
					Map<String, String> itemPro = new HashMap<String, String>();
					addProperty( datasetInfos, expr, itemPro, nextCondition);
				}
				nextCondition = nextCondition.getNextCondition();
			}
		}
	}
	/**
	 * Records the table name and the left property of the condition. Map equality compares both
	 * entries, so a pair already in the list is not added again.
	 */
	private PropertyExpressionCondition  addProperty( List<Map<String, String>> datasetInfos,DatasetExpression expr,Map<String, String> itemPro,ICondition  iCondition){
		PropertyExpressionCondition condition = (PropertyExpressionCondition)iCondition;
		
		itemPro.put("tableName", expr.getDatasetName());
		itemPro.put("columnName", condition.getLeftProperty());
		if(!datasetInfos.contains(itemPro)){
			datasetInfos.add(itemPro);
		}
		return condition;
	}
}
