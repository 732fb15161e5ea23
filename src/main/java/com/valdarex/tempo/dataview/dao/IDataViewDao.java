/*
 * An empty interface that declares no DAO methods.
 */
package com.valdarex.tempo.dataview.dao;

public interface IDataViewDao {

}
