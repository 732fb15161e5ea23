/*
 * Scaffolds an empty resource tree for a plugin node under src/main/resources/META-INF/resources
 * of the current working directory. The node id is taken from the working directory's name. It
 * creates directories and empty properties, XML, JS, CSS, HTML and FTL files, with no content
 * written. Each directory is made before any file inside it, because createNewFile throws
 * IOException when the parent is missing.
 */
package com.valdarex.tempo.mine.cloud.textmining.brief;

import java.io.File;
import java.io.IOException;

/**
 * Create template
 *
 */
public class App 
{
    public static void main( String[] args ) throws IOException {
        // An empty path resolves against the working directory, so parentDir is the directory the
        // program is launched from.
        File file = new File("");
        String parentDir = file.getAbsolutePath();
        // The regex escapes the dot so it splits on literal dots; for "/work/tempo.node.textbrief"
        // this gives three parts and nodeId "textbrief".
        String[] splits = parentDir.split("\\.");
        System.out.println(splits.length);
        String nodeId = splits[splits.length-1];
        System.out.println(nodeId);
        String resourcesDir = parentDir+"/src/main/resources/META-INF/resources";
        file = new File(resourcesDir);
        // mkdirs also creates missing parents and simply returns false if the directory already
        // exists.
        file.mkdirs();
        file = new File(resourcesDir+File.separator+nodeId);
        file.mkdirs();
        file = new File(resourcesDir+File.separator+nodeId+"_zh_CN.properties");
        // createNewFile leaves an existing file untouched, so rerunning the tool keeps any content
        // already written.
        file.createNewFile();
        file = new File(resourcesDir+File.separator+nodeId+"_en_US.properties");
        file.createNewFile();
        file = new File(resourcesDir+File.separator+"plugin_config.xml");
        file.createNewFile();
        file = new File(resourcesDir+File.separator+"plugin_operator.js");
        file.createNewFile();
        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "config");
        file.mkdirs();
        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "insight");
        file.mkdirs();
        file = new File(resourcesDir+File.separator+nodeId+File.separator + "help");
        file.mkdirs();
        file = new File(resourcesDir+File.separator+nodeId+File.separator + "help" + File.separator + nodeId+"_en_US.html");
        file.createNewFile();
        file = new File(resourcesDir+File.separator+nodeId+File.separator + "help" + File.separator + nodeId+"_zh_CN.html");
        file.createNewFile();

        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "config"+ File.separator +"js");
        file.mkdirs();
        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "config"+ File.separator +"js" +File.separator+ "script.js");
        file.createNewFile();

        // Creating css/images also creates the css directory that style.css below needs.
        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "config"+ File.separator +"css"+File.separator+"images");
        file.mkdirs();
        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "config"+ File.separator +"css"+ File.separator + "style.css");
        file.createNewFile();

        // property.ftl sits in the config directory created earlier, beside its js and css
        // folders.
        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "config"+File.separator+"property.ftl");
        file.createNewFile();

        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "insight"+ File.separator +"js");
        file.mkdirs();
        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "insight"+File.separator+"js"+File.separator+"script.js");
        file.createNewFile();

        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "insight"+ File.separator +"css");
        file.mkdirs();
        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "insight"+ File.separator +"css"+ File.separator +"style.css");
        file.createNewFile();

        file = new File(resourcesDir+File.separator+nodeId+File.separator + nodeId + "insight"+File.separator+"index.ftl");
        file.createNewFile();


    }
}
