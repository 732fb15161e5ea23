/*
 * Builds MineColumn lists for the sheet columns from the 1-based startCol up to a total count.
 * Each column gets role regular and an empty type, which the parser fills in later.
 */
package com.valdarex.tempo.mine.cloud.io.exampledata.service.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description mineColumn工具类
 */

public class MineColumnUtil {
    
    /**
     * Produces num-startCol+1 columns named from col1, e.g. startCol 3 and num 5 give col1 to
     * col3.
     */
    public static  List<MineColumn> generateColsByNum(int num,int startCol){
	List<MineColumn> list=new ArrayList<>();
	int index=1;
	for(int i=startCol-1;i<num;i++){
	    MineColumn mc=new MineColumn();
	    mc.setName("col"+index);
	    mc.setDesc("col"+index);
	    mc.setRole("regular");
	    mc.setType("");
	    list.add(mc);
	    index++;
	}
	return list;
    }
    
    public static List<MineColumn> generateColsByNames(String[] names,int startCol,int totalColumn){
		List<MineColumn> list=new ArrayList<>();
		int index=1;
		List<String> nameList=new ArrayList<>();
    	for(int i=startCol-1;i<totalColumn;i++){
    		String name="col"+index;
    		MineColumn mc=new MineColumn();
    		// Blank names take colN from a counter that advances only on blanks, so named columns
    		// never use up a number.
    		if(names.length>i&&names[i]!=null&&!names[i].trim().equals("")){
    			name=names[i].trim();
    		}else{
    			index++;
    		}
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
    
    //不重复名称处理
    public static String getNotRepeatName(String name,List<String> nameList){
    	// A repeated name gets "1" appended until it is unique, e.g. a, a, a become a, a1, a11.
    	while(nameList.contains(name)){
    		name=name+"1";
    	}
    	return name;
    }

}
