package com.valdarex.tempo.bi.report.designer.datafill.model;

/**
 * 填报组件：放在单元格中的输入组件(按 componentPro 的 className 在本包中创建)，其渲染器生成页面上的脚本。
 */
public abstract class CellComponent {

	/** the render of the component */
	public abstract Render getRender();

	/** writes the script that puts the component into the cells of the table of this id */
	public interface Render {
		String buildScript(String tableId);
	}
}
