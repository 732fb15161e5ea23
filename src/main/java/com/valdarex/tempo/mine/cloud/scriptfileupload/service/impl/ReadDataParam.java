package com.valdarex.tempo.mine.cloud.scriptfileupload.service.impl;

/**
 * Settings and open readers of a file uploaded to try a script node on (DataFactory.scriptFileUpload):
 * the same fields as the example-data reader's.
 */
public class ReadDataParam extends com.valdarex.tempo.mine.cloud.io.exampledata.service.impl.ReadDataParam {
}
