/*
 * An empty implementation of IDataViewDao, with no fields or methods.
 */
package com.valdarex.tempo.dataview.dao.impl;

import com.valdarex.tempo.dataview.dao.IDataViewDao;

public class DataViewDao implements IDataViewDao {

}
