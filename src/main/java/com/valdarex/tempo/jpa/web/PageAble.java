/*
 * Holds a 1-based page number and a page size for paged queries, built from Integers, from
 * arbitrary Objects or from a request parameter map. getOffset turns them into the number of rows
 * to skip. When a value cannot be read, the defaults are page 1 and a size of Integer.MAX_VALUE,
 * which puts every row on one page.
 */
package com.valdarex.tempo.jpa.web;

import java.util.Map;

public class PageAble{
    private Integer page;//当前页
    private Integer pageSize;//每页数量
    private static final Integer PAGE_DEFAULT=1;		//page默认页码
    private static final Integer PAGE_SIZE_MAX=Integer.MAX_VALUE;	//pageSize默认页大小
    private PageAble(Integer page, Integer pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }

    public static PageAble createPage(Integer page, Integer pageSize){
        return new PageAble(page, pageSize);
    }

    
    public Map<String,String> toPageSql(String sql){
    	String pagesql = "select * from (" +
                "select t.*,rownum rn from (" +
                sql +
                ") t where rownum<"+getPage()*getPageSize();
        return null;
    }
    
    /**
     * A value that is not an Integer fails the cast, and the matching default is used in its
     * place.
     */
    public static PageAble createPage(Object page, Object pageSize){
    	Integer pageNum;
    	Integer sizeNum;
    	try{
    		pageNum = (Integer)page;
    	}catch(Exception e){
    		pageNum = PAGE_DEFAULT;
    	}
    	try{
    		sizeNum = (Integer)pageSize;
    	}catch(Exception e){
    		sizeNum = PAGE_SIZE_MAX;
    	}
        return new PageAble(pageNum, sizeNum);
    }
    
    /**
     * Reads "page" and "rows" as numeric Strings, so {"page":"2","rows":"15"} gives page 2, size
     * 15. Missing, non-String or unparsable values fall back to the defaults.
     */
    public static PageAble createPage(Map param){
    	Integer pageNum;
    	Integer sizeNum;
    	try{
    		pageNum = Integer.parseInt((String)param.get("page"));
    	}catch(Exception e){
    		pageNum = PAGE_DEFAULT;
    	}
    	// Both keys are removed from the caller's map even when parsing failed, so afterwards the
    	// map holds only the other parameters.
    	param.remove("page");
    	try{
    		sizeNum = Integer.parseInt((String)param.get("rows"));
    	}catch(Exception e){
    		sizeNum = PAGE_SIZE_MAX;
    	}
    	param.remove("rows");
        return new PageAble(pageNum, sizeNum);
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }
    
    public Integer getOffset(){
    	// The multiply is done in long to avoid int overflow: page 3, size 10 gives 20; page 3
    	// with the default size gives 2×2147483647, which the next line clamps to
    	// Integer.MAX_VALUE. Page 1 gives 0 for any size.
    	long offset = (long)(this.getPage()-1)*this.getPageSize();
    	return (int)Math.min(offset, Integer.MAX_VALUE);
    }
}
