/*
 * Marks an empty dataset by keeping the caller's message and setting the code to DATASET-A000 from
 * the code definitions.
 */
package com.valdarex.tempo.exception.mine.dataset;

import com.valdarex.tempo.exception.mine.MineMessageException;

/**
 * <p>
 * 空数据集异常
 *
 */
public class EmptyDatasetException extends MineMessageException {

    private static final long serialVersionUID = 1L;

    public EmptyDatasetException(String message) {
        super(message);
        setCode(DataSetExceptionCodeDefs.DATASET_A000);
    }

}
