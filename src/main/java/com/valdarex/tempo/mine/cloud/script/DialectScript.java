/*
 * Abstract base for script nodes. setInValues builds three parallel per-port lists: the raw
 * values, the data (an RDD or null) and the schemas. It must run before randDataset, uploadDataSet
 * or runAsDebug, because those read and overwrite the same slots. run drives subclass hooks in a
 * fixed order: beforeRun, then runScript, then runError on failure, then afterRun in every case.
 * runAsDebug first swaps each dataset input for random rows or uploaded rows, and then runs the
 * same way.
 */
package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.operator.datameta.Meta;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;

/**
 * Subclasses supply the four lifecycle hooks plus getOutValues, quit and getOutMetas, which the
 * interface declares and this class leaves unimplemented.
 */
public abstract class DialectScript implements IBaseScript {

	/**
	 * 端口名称
	 */
	protected List<String> inPorts;
	
	/**
	 * 输入端口对应的值
	 */
	protected List<Object> inValues;
	
	/**
	 * 输入端口对应的RDD
	 */
	protected List<Object> inDatas;
	
	/**
	 * 输入端口对应的元数据 
	 */
	protected List<StructType> inSchemas;
	
	/**
	 * 源值,用于debug执行脚本时
	 */
	protected List<String> sources;
	
	/**
	 * getParameters hands out this live map, so callers' edits are visible to getParameter. Output
	 * metas share it under the OUT_META prefix.
	 */
	protected Map<String, Object> parameters = new HashMap<>();
	
	/**
	 * Defaults to a 32-character hex string: a random UUID with its dashes removed.
	 */
	protected String id;
	
	/**
	 * Within this class it is set only by the constructor (false) and by runAsDebug (true).
	 */
	protected boolean debug;
	
	/**
	 * Stored raw by loadMetas; nothing here parses it.
	 */
	protected String metaContent;
	
	/**
	 * This class only reads it, through getNodeInsight.
	 */
	protected String insight;

	protected List<Map<String, Object>> uploadFileParameters; // 用于调试数据使用

	public DialectScript() {
		this(UUID.randomUUID().toString().replaceAll("-", ""));
	}
	public DialectScript(String id) {
		this.id = id;
		this.debug = false;
	}
	
	/**
	 * 读取源数据,当前数据进行调试运行的时候会从数据源中取数据
	 * @param sources
	 */
	public IBaseScript loadSource(List<String> sources){
		this.sources = sources;
		return this;
	}
	
	/**
	 * Requires setInValues first, because set(i) needs inDatas to already have a slot for every
	 * port. Only MineDataSet inputs are replaced, with an array of random rows built from their
	 * meta schema. Other slots keep whatever they held.
	 */
	public IBaseScript randDataset(int rows){
		for (int i = 0; i < inValues.size(); i++) {
			Object inValue = inValues.get(i);
			if(inValue instanceof MineDataSet){
				MineDataSet dataset = (MineDataSet)inValue;
				Meta meta = dataset.getMeta();
				StructType shcema = DataFactory.schema(meta);
				List<Row> rowsData = DataFactory.randomRows(shcema, rows);
				// The slot changes type here from an RDD or null to a Row[].
				inDatas.set(i, rowsData.toArray(new Row[0]));
			}
		}
		
		return this;
	} 
	
	
	/**
	 * values is read by port index, so it needs at least ports.size() entries. For example, a
	 * MineDataSet with data yields (rdd, its schema). One without data yields (null, schema from
	 * its meta). Any other value yields (null, null).
	 */
	public IBaseScript setInValues(List<String> ports, List<Object> values) {
		
		this.inPorts = ports;
		this.inDatas = new ArrayList<>();
		this.inSchemas = new ArrayList<>();
		
		for (int i = 0; i < this.inPorts.size(); i++) {
			Object value = values.get(i);
			if(value instanceof MineDataSet){
				MineDataSet mds = (MineDataSet)value;
				if(mds.getData() != null){
					Dataset<?> ds = (Dataset<?>)mds.getData();
					ds.printSchema();
					inDatas.add(ds.rdd());
					inSchemas.add(ds.schema());
				}else{
					inDatas.add(null);
					Meta meta = mds.getMeta();
					inSchemas.add(DataFactory.schema(meta));
				}

			}else{
				this.inDatas.add(null);
				this.inSchemas.add(null);
			}
		}
		
		// Keeps the caller's list reference, so later edits to that list are seen by the debug
		// helpers.
		this.inValues = values;	
		return this;
	}
	
	/**
	 * afterRun runs even after runError, and the exception is then rethrown. A run that completes
	 * returns false.
	 */
	public boolean run() throws Exception{
		
		this.beforeRun();
		try {
			this.runScript();
		}catch(Exception e){
			e.printStackTrace();
			this.runError();
			throw e;
		}finally{
			this.afterRun();
		}
		
		
		return false;
	}
	
	protected abstract void runError();

	protected abstract void afterRun();

	protected abstract void runScript() throws Exception ;

	protected abstract void beforeRun();

	public IBaseScript putParameter(String key, Object value){
		
		this.parameters.put(key, value);
		
		return this;
	}
	
	protected Object getParameter(String key){
		
		return this.parameters.get(key);
	}
	
	/**
	 * Picks the source of debug data: 99 random rows when no upload parameters are set, otherwise
	 * the uploaded rows. The data is swapped before beforeDebug runs, so the hook sees the debug
	 * inputs and debug set to true.
	 */
	public boolean runAsDebug() throws Exception{
		if (this.uploadFileParameters == null || this.uploadFileParameters.size() == 0) {
			this.randDataset(99); // 随机生成数据
		} else {
			this.uploadDataSet(200); // 默认上传200行的数据
		}
		this.debug = true;
		this.beforeDebug();
		return this.run();
	}
	
	/**
	 * Each dataset port scans every upload entry. An entry applies when its comma-separated
	 * "inportCode" contains the port code or "SPARKSQL". If several entries match, the last one's
	 * rows win.
	 */
	public IBaseScript uploadDataSet(int rows) {
		
		for (int i = 0; i < inValues.size(); i++) {
			Object inValue = inValues.get(i);
			String portCode = inPorts.get(i);
			if (inValue instanceof MineDataSet) {
				MineDataSet dataset = (MineDataSet) inValue;
				Meta meta = dataset.getMeta();
				for (Map<String, Object> ob : uploadFileParameters) {
					if (ob.get("inportCode") != null) {
						List<String> obPortCode = Arrays.asList(ob.get("inportCode").toString().split(","));
						if (obPortCode.contains(portCode) || obPortCode.contains("SPARKSQL")) {
							// For example, "in1,in2" on port in2 sets currentCode to "in2", while
							// "SPARKSQL,in1" sets "SPARKSQL" for every port. Either way the
							// caller's map is modified.
							if (obPortCode.contains("SPARKSQL")) {
								ob.put("currentCode", "SPARKSQL");
							} else {
								ob.put("currentCode", portCode);
							}

							List<Row> rowsData = DataFactory.scriptFileUpload(ob, meta);
							inDatas.set(i, rowsData.toArray(new Row[0]));
						}
					}
				}
			}
		}

		return this;
	}
	
	/**
	 * An empty hook by default. A subclass may override it to act after the debug inputs are in
	 * place and before run.
	 */
	public void beforeDebug(){
		
	}
	
	public Map<String, Object> getParameters(){
		return this.parameters;
	}
	
	public IBaseScript loadMetas(String content){
		this.metaContent = content;
		return this;
	}
	
	public String getNodeInsight(){
		return this.insight;
	}

	public String getId() {
		return this.id;
	}
	
	public void setId(String id) {
		this.id = id ;
	}

	/**
	 * 解析模版引擎内容，组成生产的代码
	 * @param template
	 * @param param
	 * @return
	 */
	public  String process(String template, Map<String,Object> param){
        // freemarker的配置对象
        Configuration cfg = new Configuration();
        // 模版加载对象
        StringTemplateLoader loader = new StringTemplateLoader();
        // 设置模板加载器
        cfg.setTemplateLoader(loader);
        // In FreeMarker's classic-compatible mode, null or missing values render as empty text
        // instead of raising an error.
        cfg.setClassicCompatible(true);
        // 获取字符串模板
        loader.putTemplate("freemaker",template);
        // 获取模板
        Template temp;
        try {
            // The name matches the one registered just above. Each call builds a new
            // Configuration, so no templates carry over between calls.
            temp = cfg.getTemplate("freemaker","utf-8");
            Writer out = new StringWriter();
            // 使用数据结合模板进行解析
            temp.process(param, out);
            return out.toString();
        } catch (IOException | TemplateException e) {
            e.printStackTrace();
            // On a read or render error the unrendered template is returned, so the result alone
            // does not show whether rendering failed.
            return template;
        }

    }

	/**
	 * getExtraMeta("out1") reads parameter "outmeta_out1" and returns null if nothing was put
	 * under that key.
	 */
	public static final String OUT_META = "outmeta_";
	/**
	 * 获取节点端口方面输出端口的元数据
	 * @param port
	 * @return
	 */
	public Object getExtraMeta(String port){
		return getParameter(OUT_META + port);
	}
	
	/**
	 * Stores the reference. A non-empty list makes runAsDebug take the upload path instead of
	 * generating random rows.
	 */
	public void putUploadFileParameters(List<Map<String, Object>> uploadFileParameters) {
		this.uploadFileParameters = uploadFileParameters;
	}

}
