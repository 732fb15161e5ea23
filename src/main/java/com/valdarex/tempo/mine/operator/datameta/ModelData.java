package com.valdarex.tempo.mine.operator.datameta;

import com.valdarex.tempo.exception.MineException;

import java.io.Serializable;

/**
 * ModelData.
 *
 */
public class ModelData implements Serializable {

	/** serialVersion UID */
	private static final long serialVersionUID = 178468268963161467L;

	/**
	 * fromJson.
	 *
	 * @param json
	 *            string
	 * @throws MineException
	 *             always, unless overridden by a subclass.
	 */
	public void fromJson(String json) throws MineException {
		// The base class always throws; subclasses must override this to parse their own JSON.
		throw new MineException("over write this!");
	}

}
