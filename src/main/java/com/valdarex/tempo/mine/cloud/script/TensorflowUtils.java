/*
 * Builds an argument list for a shell submission script from a TensorflowParam, runs it as a child
 * process and waits for it to finish. submitTask pairs each single-letter flag with a value and
 * picks a train or inference mode. It hands the process's output and error streams, plus a
 * TensorBoard URL poller, to background threads that all share the same execution object. join
 * only renders the command for printing; the process receives the list as separate arguments.
 */
package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.operator.utils.HdfsUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TensorflowUtils {
    /**
     * Concatenates the non-null elements with sep between them; a null never adds a separator, so
     * [a, null, b] with "," gives "a,b", and an empty or all-null list gives an empty string.
     */
    private static String join(String sep, List<String> elements) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = elements.iterator();
        while (iter.hasNext()) {
            String elem = iter.next();
            // skip nulls.
            if (elem != null) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(elem);
            }
        }
        return sb.toString();
    }

    /**
     * Blocks until the child process ends. Returns the per-id prediction path after an inference
     * run, and null after a training run or when the training model directory already exists. The
     * exit code is only printed, so predict mode returns the path whatever the exit code was.
     */
    public static String submitTask(String pyFilePath, String id, TensorflowParam tensorflowParam) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add("/bin/sh");
        cmd.add(tensorflowParam.getShellSubmitPath());

        cmd.add("-n");
        //worknode数量+ps节点数量
        cmd.add(String.valueOf(tensorflowParam.getWorknum() + tensorflowParam.getPsnum()));

        cmd.add("-e");
        cmd.add(tensorflowParam.getExecutormemory() + "G");

        cmd.add("-y");
        //tensorflow代码(hdfs路径)
        cmd.add(pyFilePath);

        cmd.add("-s");
        //tensorflow development code('.py') path
        cmd.add(tensorflowParam.getTensorflowCodePath());

        cmd.add("-d");
        //输入数据源路径（输入路径)
        cmd.add(tensorflowParam.getInDataHdfsPath());

        cmd.add("-h");
        //spark安装根路径
        cmd.add(tensorflowParam.getSparkLocalHomePath());

        cmd.add("-j");
        //tensorflow依赖包
        cmd.add(tensorflowParam.getTfHdfsPythonPath());

        cmd.add("-q");
        cmd.add(tensorflowParam.getTfqueueName());

        cmd.add("-w");
        cmd.add(String.valueOf(tensorflowParam.getIternum()));

        cmd.add("-b");
        cmd.add(String.valueOf(tensorflowParam.getBatchsize()));

        cmd.add("-c");
        cmd.add(tensorflowParam.getFiledNames());

        cmd.add("-t");
        cmd.add(String.valueOf(tensorflowParam.getSteps()));

        cmd.add("-u");
        cmd.add(String.valueOf(tensorflowParam.getPsnum()));

        // Each id gets its own TensorBoard subdirectory, and the URL thread is given this same
        // path.
        String tensorboardPath = tensorflowParam.getTensorboardPath() + File.separator + id;
        cmd.add("-r");
        cmd.add(tensorboardPath);

        boolean isPredict = tensorflowParam.isPredict();
        String predictHdfsPath = tensorflowParam.getPredictPath() + File.separator + id;
        if (isPredict) {
            //预测
            cmd.add("-o");
            cmd.add("inference");

            String loadModelPath = tensorflowParam.getLoadModelPath();
            //已选择的模型名称
            String loadModelName = loadModelPath.substring(loadModelPath.lastIndexOf("/") + 1);
            String tensorflowModelPath = tensorflowParam.getModelRootPath() + File.separator + URLEncoder.encode(loadModelName, "utf-8");
            cmd.add("-m");
            cmd.add(tensorflowModelPath);

            cmd.add("-p");
            cmd.add(predictHdfsPath);
        } else {
            //训练
            cmd.add("-o");
            cmd.add("train");
            String tensorflowModelPath = tensorflowParam.getModelRootPath() + File.separator + URLEncoder.encode(tensorflowParam.getModelName(), "utf-8");
            // Training never reuses an existing model: if the encoded model directory already
            // exists on HDFS, nothing is launched and null is returned.
            if (HdfsUtil.pathIsExist(tensorflowModelPath)) {
                return null;
            }
            cmd.add("-m");
            cmd.add(tensorflowModelPath);
        }
        // skip nulls.
        cmd.removeAll(Collections.singleton(null));
        String cmdStr = TensorflowUtils.join(" ", cmd);
        System.out.println("userName:" + System.getProperty("user.name"));
        System.out.println(cmdStr);
        Process trainProcess = null;
        Thread urlThread = null;
        try {
            Runtime rt = Runtime.getRuntime();
            // The array form of exec passes each element as one argument, so values containing
            // spaces are not split.
            trainProcess = rt.exec(cmd.toArray(new String[0]));

            // Both streams are drained on their own threads so the child cannot stall on a full
            // pipe while waitFor blocks this thread.
            new ProcessStreamThread(trainProcess.getInputStream(), "INFO", tensorflowParam.getExecution()).start();
            new ProcessStreamThread(trainProcess.getErrorStream(), "ERROR", tensorflowParam.getExecution()).start();
            // 获取tensorboard url
            urlThread = new TensorboardUrlThread(tensorflowParam.getExecution(), tensorboardPath);
            urlThread.start();
            trainProcess.waitFor();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        } finally {
            // the job is over: stop polling for a URL it will no longer write
            if (urlThread != null) urlThread.interrupt();
        }

        System.out.println("tensorflow任务结束后返回值：" + trainProcess.exitValue());

        if (isPredict) {
            return predictHdfsPath;
        }
        return null;
    }
}
