/*
 * Declares lookups of an image's bytes and its file name by id.
 */
package com.valdarex.tempo.chart.changeimage.service;

public interface IChangeImageService {

	byte[] getImage(String id);

	String getImageName(String id);

}
