/*
 * Holds a page number and page size, built by static factories that turn loosely typed or string
 * input into Integers and fall back to page 1 and an unbounded size when conversion fails.
 */
package com.valdarex.tempo.web;

import java.util.Map;

public class Pageable {
	
	private Integer page;
	private Integer pageSize;
	private static final Integer PAGE_DEFAULT = 1;
	/**
	 * Default size when no usable value is given, so a page is not limited in rows.
	 */
	private static final Integer PAGE_SIZE_MAX = Integer.MAX_VALUE;

	private Pageable(Integer page, Integer pageSize) {
		this.page = page;
		this.pageSize = pageSize;
	}
	
	public static Pageable createPage(Integer page, Integer pageSize) {
		return new Pageable(page, pageSize);
	}
	
	public Map<String,String> toPageSql(String sql) {
		String pagesql = "select * from (select t.*,rownum rn from ("+sql+") t where rownum<"+this.getPage()*this.getPageSize();
		
		return null;
	}
	/**
	 * Object是为了通过页面的传过来的数据是否为Integer，如果不是强制类型出错则不抛出异常，
	 * 采用默认的第一页、最大显示值
	 * @param page 默认值为1
	 * @param pageSize 默认值为Integer.MAX_VALUE
	 */
	public static Pageable createPage(Object page, Object pageSize) {
		Integer pageNum = null;
		try {
			// A null argument casts without error and stays null; only a non-Integer object falls
			// back to the default.
			pageNum = (Integer)page;
		} catch(Exception e) {
			pageNum = PAGE_DEFAULT;
		}
		Integer sizeNum = null;
		try {
			sizeNum=(Integer)pageSize;
		} catch(Exception e) {
			sizeNum = PAGE_SIZE_MAX;
		}
		return new Pageable(pageNum, sizeNum);
	}
	/**
	 * 通过Map内容创建page对象
	 * @param param 如果为空则默认为first page
	 * @return Pageable 实例对象
	 */
	public static Pageable createPage(Map param) {
		Integer pageNum = null;
		try {
			// A null map, a missing key, a non-String value or unparsable text all throw and give
			// page 1, so "3" yields 3 but "abc" yields 1.
			pageNum = Integer.parseInt((String)param.get("page"));
		} catch(Exception e) {
			pageNum = PAGE_DEFAULT;
		}
		Integer sizeNum = null;
		try {
			// Size comes from the rows key and falls back to Integer.MAX_VALUE on the same
			// failures.
			sizeNum = Integer.parseInt((String)param.get("rows"));
		} catch(Exception e) {
			sizeNum = PAGE_SIZE_MAX;
		}
		
		return new Pageable(pageNum, sizeNum);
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

}
