/*
 * Declares lookups of an image's bytes and its name by id.
 */
package com.valdarex.tempo.chart.picture.service;

public interface IPictureService {

	byte[] getImage(String id);

	String getImageName(String id);

	
}
