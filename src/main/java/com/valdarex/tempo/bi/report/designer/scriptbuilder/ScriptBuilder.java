/*
 * Produces a sheet's script text by handing the sheet config and table to the data-fill script
 * builder and copying its result into a new buffer.
 */
package com.valdarex.tempo.bi.report.designer.scriptbuilder;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;
import com.valdarex.tempo.bi.report.designer.scriptbuilder.datafill.DataFileScriptBuilder;

/**
 * 脚本生成
 */
public class ScriptBuilder {
	private SheetConfig sc;
	private Table table;
	public ScriptBuilder(SheetConfig sc,Table table){
		this.sc = sc;
		this.table = table;
	}
	
	public StringBuffer getScriptContent(){
		StringBuffer scriptContent = new StringBuffer();
		// An empty result here means no cell in the sheet has a component.
		DataFileScriptBuilder dfsb = new DataFileScriptBuilder(sc,table);
		scriptContent.append(dfsb.getScriptContent());
		return scriptContent;
	}
}
