/*
 * Builds an empty plugin resource tree under src/main/resources/META-INF/resources in the working
 * directory, named after the text that follows the last dot in that directory's path. All of it
 * runs in one pass of main, which creates each folder before the empty files placed in it. The
 * return values of mkdirs and createNewFile are ignored, so a rerun leaves existing entries as
 * they are.
 */
package com.valdarex.tempo.mine.cloud.timeseries.gray;

import java.io.File;
import java.io.IOException;

/**
 * Creates the empty resource skeleton of a plugin node under src/main/resources/META-INF/resources,
 * using the last dot-separated part of the working directory as the node id.
 */
public class App
{
    public static void main( String[] args ) throws IOException {

        // An empty path resolved by getAbsolutePath gives the JVM's current working directory, so
        // the result depends on where the program is launched.
        File dir = new File("");
        String parentDir = dir.getAbsolutePath();
        // The escaped dot splits on literal dots: for /work/tempo.gray the parts are /work/tempo
        // and gray, so nodeId is gray; a path with no dot yields one part, the whole path.
        String[] splits = parentDir.split("\\.");
        System.out.println(splits.length);
        String nodeId = splits[splits.length -1];
        System.out.println(nodeId);

        String resourcesDir = parentDir + "/src/main/resources/META-INF/resources";

        // mkdirs creates every missing parent, so this one call builds the whole
        // META-INF/resources chain that the files at this level need.
        File resourcesDirFile = new File(resourcesDir);
        resourcesDirFile.mkdirs();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId);
        resourcesDirFile.mkdirs();

        // createNewFile only creates a file that is absent and never truncates one, so content
        // already in these files survives a rerun.
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + "_zh_CN.properties");
        resourcesDirFile.createNewFile();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + "_en_US.properties");
        resourcesDirFile.createNewFile();
        resourcesDirFile = new File(resourcesDir + File.separator + "plugin_config.xml");
        resourcesDirFile.createNewFile();
        resourcesDirFile = new File(resourcesDir + File.separator + "plugin_operator.js");
        resourcesDirFile.createNewFile();

        // The id and suffix are joined with no separator, so for id gray this is gray/grayconfig;
        // it must exist before property.ftl is created in it.
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "config");
        resourcesDirFile.mkdirs();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "insight");
        resourcesDirFile.mkdirs();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + "help");
        resourcesDirFile.mkdirs();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + "help" + File.separator + nodeId +  "_en_US.html");
        resourcesDirFile.createNewFile();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + "help" + File.separator + nodeId +  "_zh_CN.html");
        resourcesDirFile.createNewFile();

        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "config" + File.separator + "js");
        resourcesDirFile.mkdirs();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "config" + File.separator + "js" + File.separator + "script.js");
        resourcesDirFile.createNewFile();

        // Creating css/images also creates css, the parent that style.css needs two lines below.
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "config" + File.separator + "css" + File.separator + "images");
        resourcesDirFile.mkdirs();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "config" + File.separator + "css" + File.separator + "style.css");
        resourcesDirFile.createNewFile();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "config" + File.separator + "property.ftl");
        resourcesDirFile.createNewFile();

        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "insight" + File.separator + "js");
        resourcesDirFile.mkdirs();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "insight" + File.separator + "js" + File.separator + "script.js");
        resourcesDirFile.createNewFile();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "insight" + File.separator + "css");
        resourcesDirFile.mkdirs();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "insight" + File.separator + "css" + File.separator + "style.css");
        resourcesDirFile.createNewFile();
        resourcesDirFile = new File(resourcesDir + File.separator + nodeId + File.separator + nodeId + "insight" + File.separator + "index.ftl");
        resourcesDirFile.createNewFile();


    }
}
