/*
 * A mutable holder for TensorFlow job settings: cluster sizes, training counts, model identity,
 * HDFS and local paths, output fields and the Execution used for logging. It has no logic or
 * validation, so each getter returns exactly what the last setter stored, or the field's default.
 */
package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.operator.Execution;

import java.util.List;

public class TensorflowParam {

	/**
	 * This field and the other int counts are primitives, so one never set reads as 0 rather than
	 * null. Nothing here checks that they are positive.
	 */
	private int psnum;
	
	private int worknum;
	
	private int executormemory;
	
	private int batchsize;
	
	private int iternum;
	
	private int steps;
	
	private String modelName;
	
	private String modelDesc;
	
	/**
	 * The accessors are isPredict and setPredict, so bean-style tools see the property as
	 * "predict". It defaults to false.
	 */
	private boolean isPredict;
	
	private String loadModelPath;
	
	private String modelRootPath;
	
	private String inDataHdfsPath;
	
	private String filedNames;
	
	private String shellSubmitPath; //提交shell脚本的路径
	
	private String tensorflowCodePath; //训练代码路径的地址
	
	/**
	 * The setter keeps the caller's object, so whoever reads it logs to that same Execution.
	 */
	private Execution execution; //日志反馈
	
	private String predictPath; //预测数据存放路径
	
	private String tensorboardPath; //tensorboard运行监控
	
	private String udfcodePath;
	
	private String traindataPath;
	
	private String tfsubmitHdfsPath; //提交tf脚本的路径
	
	private String tfHdfsPythonPath; //python的安装环境
	
	private String tfqueueName; //队列名称
	
	private String sparkLocalHomePath; //spark本地安装环境路径SPARK_HOME
	
	private String sparkHdfsHomePath; //spark hdfs 安装环境路径SPARK_HOME
	
	/**
	 * It is boxed, so it starts as null. Unboxing it into a boolean before it is set throws
	 * NullPointerException.
	 */
	private Boolean tfOverrideMode;//覆盖模式
	
	/**
	 * This list and outputFiledTypes are separate fields, and nothing here keeps them the same
	 * length or in matching order.
	 */
	private List<String> outputFileds; //写预测输出表的字段名列表
	
	private List<String> outputFiledTypes; //写预测输出表的字段类型列表
	
	

	public int getPsnum() {
		return psnum;
	}

	public void setPsnum(int psnum) {
		this.psnum = psnum;
	}

	public int getWorknum() {
		return worknum;
	}

	public void setWorknum(int worknum) {
		this.worknum = worknum;
	}

	public int getExecutormemory() {
		return executormemory;
	}

	public void setExecutormemory(int executormemory) {
		this.executormemory = executormemory;
	}

	public int getBatchsize() {
		return batchsize;
	}

	public void setBatchsize(int batchsize) {
		this.batchsize = batchsize;
	}

	public int getIternum() {
		return iternum;
	}

	public void setIternum(int iternum) {
		this.iternum = iternum;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public boolean isPredict() {
		return isPredict;
	}

	/**
	 * Assigns the primitive flag directly; there is no null case, unlike tfOverrideMode.
	 */
	public void setPredict(boolean isPredict) {
		this.isPredict = isPredict;
	}

	public String getLoadModelPath() {
		return loadModelPath;
	}

	public void setLoadModelPath(String loadModelPath) {
		this.loadModelPath = loadModelPath;
	}

	public String getModelRootPath() {
		return modelRootPath;
	}

	public void setModelRootPath(String modelRootPath) {
		this.modelRootPath = modelRootPath;
	}

	public String getInDataHdfsPath() {
		return inDataHdfsPath;
	}

	public void setInDataHdfsPath(String inDataHdfsPath) {
		this.inDataHdfsPath = inDataHdfsPath;
	}

	public Execution getExecution() {
		return execution;
	}

	public void setExecution(Execution execution) {
		this.execution = execution;
	}

	public String getModelDesc() {
		return modelDesc;
	}

	public void setModelDesc(String modelDesc) {
		this.modelDesc = modelDesc;
	}

	public String getFiledNames() {
		return filedNames;
	}

	public void setFiledNames(String filedNames) {
		this.filedNames = filedNames;
	}

	public String getShellSubmitPath() {
		return shellSubmitPath;
	}

	public void setShellSubmitPath(String shellSubmitPath) {
		this.shellSubmitPath = shellSubmitPath;
	}
	
	public String getTensorflowCodePath() {
		return tensorflowCodePath;
	}

	public void setTensorflowCodePath(String tensorflowCodePath) {
		this.tensorflowCodePath = tensorflowCodePath;
	}

	public String getPredictPath() {
		return predictPath;
	}

	public void setPredictPath(String predictPath) {
		this.predictPath = predictPath;
	}

	public String getTensorboardPath() {
		return tensorboardPath;
	}

	public void setTensorboardPath(String tensorboardPath) {
		this.tensorboardPath = tensorboardPath;
	}

	public String getUdfcodePath() {
		return udfcodePath;
	}

	public void setUdfcodePath(String udfcodePath) {
		this.udfcodePath = udfcodePath;
	}

	public String getTraindataPath() {
		return traindataPath;
	}

	public void setTraindataPath(String traindataPath) {
		this.traindataPath = traindataPath;
	}

	public String getTfqueueName() {
		return tfqueueName;
	}

	public void setTfqueueName(String tfqueueName) {
		this.tfqueueName = tfqueueName;
	}

	public String getSparkLocalHomePath() {
		return sparkLocalHomePath;
	}

	public void setSparkLocalHomePath(String sparkLocalHomePath) {
		this.sparkLocalHomePath = sparkLocalHomePath;
	}

	public String getSparkHdfsHomePath() {
		return sparkHdfsHomePath;
	}

	public void setSparkHdfsHomePath(String sparkHdfsHomePath) {
		this.sparkHdfsHomePath = sparkHdfsHomePath;
	}

	public String getTfsubmitHdfsPath() {
		return tfsubmitHdfsPath;
	}

	public void setTfsubmitHdfsPath(String tfsubmitHdfsPath) {
		this.tfsubmitHdfsPath = tfsubmitHdfsPath;
	}

	public String getTfHdfsPythonPath() {
		return tfHdfsPythonPath;
	}

	public void setTfHdfsPythonPath(String tfHdfsPythonPath) {
		this.tfHdfsPythonPath = tfHdfsPythonPath;
	}

	public Boolean getTfOverrideMode() {
		return tfOverrideMode;
	}

	/**
	 * Accepts null, which leaves the override mode unset again.
	 */
	public void setTfOverrideMode(Boolean tfOverrideMode) {
		this.tfOverrideMode = tfOverrideMode;
	}

	public List<String> getOutputFileds() {
		return outputFileds;
	}

	/**
	 * Keeps the caller's list, so later edits to it appear through getOutputFileds.
	 */
	public void setOutputFileds(List<String> outputFileds) {
		this.outputFileds = outputFileds;
	}

	public List<String> getOutputFiledTypes() {
		return outputFiledTypes;
	}

	/**
	 * Also keeps the caller's list; pair it with setOutputFileds when changing the output columns.
	 */
	public void setOutputFiledTypes(List<String> outputFiledTypes) {
		this.outputFiledTypes = outputFiledTypes;
	}
	
}
