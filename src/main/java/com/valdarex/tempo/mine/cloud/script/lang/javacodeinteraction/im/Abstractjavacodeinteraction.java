/*
 * Holds the port values of an in-memory custom script. The system merges inputs with
 * setInPortValue, custom() reads them via getInPortValue or its Dataset and Model forms and stores
 * results with setOutPortValue, and the system reads the result map back through getOutValues.
 * Lookups throw NullPortValueException instead of returning null. Unlike the Serializable Java
 * variant, this class does not implement Serializable.
 */
package com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction.im;

import com.valdarex.tempo.mine.cloud.script.lang.scala.ex.NullPortValueException;
import com.valdarex.tempo.mine.operator.datameta.Model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * javacodeinteraction 内存中自定义逻辑提交执行
 */
public abstract class Abstractjavacodeinteraction {

	private HashMap<String,Object> outValues = new HashMap<String,Object>();
	
	private HashMap<String,Object> inValues = new HashMap<String,Object>();
	
	private String insight = null;
	
	public abstract void custom();
	
	/**
	 * An absent key and a key mapped to null are treated alike and both throw.
	 */
	public Object getInPortValue(String port){
		
		Object value = null;
		
		if(this.inValues != null){
			value = this.inValues.get(port);
		}
		
		if(value != null){
			return value;
		}
		else{
			throw new NullPortValueException("the port value is null or unexpected : `" + port + "`");
		}
	}
	
	public Dataset<Row> getInPortDataset(String port){
		Object value  = this.getInPortValue(port);
		Dataset<Row> d = null;
		// The instanceof test sees only the raw Dataset type, so the Row element type is assumed
		// by the cast.
		if(value instanceof Dataset){
			d = (Dataset<Row>)value;
			return d;
		}
		else{
			throw new NullPortValueException("the port value is null or unexpected : `" + port + "`");
		}
	}
	
	public Model getInPortModel(String port){
		Object value  = this.getInPortValue(port);
		Model m = null;
		if(value instanceof Model){
			m = (Model) value;
			return m;
		}
		else{
			throw new NullPortValueException("the port value is null or unexpected : "+port);
		}
	}
	
	public void setOutPortValue(String port,Object value){
		this.outValues.put(port, value);
	}
	
	/**
	 * 由系统执行，请勿挪用
	 * @param values 
	 */
	public void setInPortValue(Map<String,Object> values){
		// Copies each entry into the existing map; earlier ports stay unless the same key arrives
		// again.
		if(values != null){
			Iterator<String> ite = values.keySet().iterator();
			while(ite.hasNext()){
				String key = ite.next();
				inValues.put(key, values.get(key));
			}
		}
		
	}
	
	/**
	 * 由系统执行，请勿挪用
	 */
	public Map<String,Object> getOutValues(){
		// The field itself is returned, not a copy.
		return this.outValues;
	}

	public void setNodeInsight(String nodeInsight) {
		this.insight = nodeInsight;
	}
	
	public String getNodeInsight(){
		return this.insight;
	}

}
