/*
 * Builds MineColumn entries for the sheet columns from startCol onward, each with name and desc
 * equal, role regular and an empty type. Names are either positional colN labels, or header names
 * with quotes, brackets, punctuation and whitespace stripped, made unique by appending 1s.
 */
package com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl;

import java.util.ArrayList;
import java.util.List;

public class MineColumnUtil {
	
	/**
	 * 按列数量生成{@link MineColumn}，列名为col+序号
	 * @param num 列数量
	 * @param startCol 起始列
	 * @return 
	 */
	public static List<MineColumn> generateColsByNum(int num,int startCol) {
		List<MineColumn> list = new ArrayList<>();
		int index = 1;
		for (int i = startCol - 1; i < num; i++) {
			MineColumn mc = new MineColumn();
			mc.setName("col" + index);
			mc.setDesc("col" + index);
			mc.setRole("regular");
			mc.setType("");
			list.add(mc);
			index++;
		}
		return list;
	}

	/**
	 * 按列名生成{@link MineColumn}
	 * @param names 列名
	 * @param startCol 起始列
	 * @param totalColumn 总列数
	 * @return 
	 */
	public static List<MineColumn> generateColsByNames(String[] names,int startCol,int totalColumn) {
		List<MineColumn> list = new ArrayList<>();
		int index = 1;
		List<String> nameList = new ArrayList<String>();
		for (int i = startCol - 1; i < totalColumn; i++) {
			String name = "col" + (index);//如果用户没有配置字段名，则自动填入col+序号
			MineColumn mc = new MineColumn();
			// index moves only when a header is blank, so for ["", "A", ""] with startCol 1 the
			// names are col1, A, col2.
			if(names.length > i && names[i] != null && !names[i].trim().equals("")){
				name = names[i].trim();
			}else{
				index ++;
			}
			name = name.replaceAll("\"|”|“|\\(|\\)|,|;|\\[|\\]|\\.|\\s|-|\u00a0", "");
			name = getNotRepeatName(name,nameList);
			mc.setName(name);
			mc.setDesc(name);
			mc.setRole("regular");
			mc.setType("");
			nameList.add(name);
			list.add(mc);
		}
		return list;
	}

	//防止列名重复
	public static String getNotRepeatName(String name,List<String> nameList){
		// Repeats append one more 1 each time: a, a1, then a11.
		while (nameList.contains(name)){
			name = name+"1";
		}
		return name;
	}

}
