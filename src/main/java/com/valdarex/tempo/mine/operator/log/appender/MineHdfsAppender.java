/*
 * A log4j appender that writes each formatted event to the HDFS file named by its path property.
 * For every event, append resolves the path and gets a stream from HdfsUtil. It creates the file
 * if the file does not exist, or opens it for append otherwise, and then copies the layout's text
 * into that stream. close shuts the stream kept from the last event.
 */
package com.valdarex.tempo.mine.operator.log.appender;

import com.valdarex.tempo.mine.operator.utils.HdfsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class MineHdfsAppender extends AppenderSkeleton {

    private String path;
    private Path hdfsPath;
    private FSDataOutputStream writer;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void close() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * append formats each event with this.layout, so a layout must be configured for the appender.
     */
    @Override
    public boolean requiresLayout() {
        return true;
    }


    @Override
    protected void append(LoggingEvent event) {
        if (this.layout == null) {
            this.errorHandler.error("没有设置layout");
        }
        if (this.path == null) {
            this.errorHandler.error("没有设置path");
        } else {
            hdfsPath = new Path(getPath());
        }
        FileSystem fs = null;
        try {
            fs = HdfsUtil.getFileSystem();
            if (!fs.exists(hdfsPath)) {
                writer = HdfsUtil.createFile(getPath());
            } else {
                writer = fs.append(hdfsPath);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (writer == null) {
            this.errorHandler.error("创建hdfs文件失败");
            return;
        }
        String mes = this.layout.format(event);
        try {
            // mes.getBytes() uses the platform's default charset, and the false argument leaves
            // the writer open after the copy.
            IOUtils.copyBytes(new ByteArrayInputStream(mes.getBytes()), writer, 4096, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
