/*
 * Collects the script each cell component renders for the table's id and wraps it in a jQuery
 * document-ready function, with empty hook methods before and after the cell scripts. The output
 * is empty when no cell has a component.
 */
package com.valdarex.tempo.bi.report.designer.scriptbuilder.datafill;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.designer.datafill.model.CellComponent;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;

import java.util.List;

/**
 * 脚本生成
 */
public class DataFileScriptBuilder {
    private SheetConfig sc;
    private Table table;

    public DataFileScriptBuilder(SheetConfig sc, Table table) {
        this.sc = sc;
        this.table = table;
    }
    
    public StringBuffer getScriptContent() {
    	StringBuffer cellScriptContent = new StringBuffer();
    	List<CellConfig> cells = sc.getAllCellConfigs();
    	
    	// A component whose render yields no text still sets this flag, so the wrapper is emitted
    	// even with empty cell scripts.
    	Boolean hasCellComponent = false;
    	for (int i = 0; i < cells.size(); i++) {
    		CellComponent cellComponent = cells.get(i).getCellComponent();
    		if(cellComponent!= null){
    			hasCellComponent = true;
    			// Scripts are appended in cell-list order, and every render receives the same
    			// table id.
    			cellScriptContent.append(cellComponent.getRender().buildScript(table.getId()));
    		}
    	}
    	
    	if( hasCellComponent == false ){
    		return new StringBuffer();
    	}
    	
    	StringBuffer scriptContent = new StringBuffer();
    	
    	generateStartScript(scriptContent);
    	generateCommonBeforeScript(scriptContent);
    	scriptContent.append(cellScriptContent);
    	generateCommonAfterScript(scriptContent);
    	genetrateEndScript(scriptContent);
    	
    	return scriptContent;
    }
    
    public void generateStartScript(StringBuffer scriptContent){
    	scriptContent.append("$(function(){");
    }
    
    public void genetrateEndScript(StringBuffer scriptContent){
    	scriptContent.append("});");
    }
    
    /**
     * Left empty; a subclass can override it to insert shared code ahead of the cell scripts.
     */
    public void generateCommonBeforeScript( StringBuffer scriptContent ){
    	
    }
    
    public void generateCommonAfterScript( StringBuffer scriptContent ){
    	
    }
}
