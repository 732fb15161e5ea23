/*
 * Loads spark-defaults.conf from the Spark conf directory, as resolved by MinePathConstantsUtils,
 * into memory when built. It lets callers read and change entries, and writes the whole set back
 * to the same file on save. The file path is fixed at construction, so a later change of the Spark
 * home does not redirect it. Edits stay in memory until save is called.
 */
package com.valdarex.tempo.mine.base.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class SparkDefaultsConf {

    private String sparkHomeConf;

    private Properties sparkProperties;

    public SparkDefaultsConf() {
        // The path is resolved once here, using whatever spark_home holds at construction time.
        this.sparkHomeConf = MinePathConstantsUtils.getSparkHomeConf() + File.separator + "spark-defaults.conf";

        this.sparkProperties = new Properties();
        InputStream sparkConfigInput = null;
        try {
            sparkConfigInput = new FileInputStream(sparkHomeConf);
            this.sparkProperties.load(sparkConfigInput);
        } catch (IOException e) {
            // A missing or unreadable file is only printed; the object is still built, with an
            // empty or partly loaded property set.
            e.printStackTrace();
            return;
        } finally {
            IOUtils.closeQuietly(sparkConfigInput);
        }
    }

    public void updateItem(String key, Object value) {
        // Forcing by default, so this overload always overwrites an existing value.
        updateItem(key, value, true);
    }

    /**
     * Without force, an existing key keeps its current value; otherwise the key ends up mapped to
     * value. A null key or value makes Properties throw NullPointerException.
     */
    public void updateItem(String key, Object value, boolean force) {
        if (force) {
            if (sparkProperties.containsKey(key))
                sparkProperties.remove(key);
        } else if (sparkProperties.containsKey(key)) {
            return;
        }

        sparkProperties.put(key, value);
    }

    public void updateItem(Map<String, Object> conf, boolean force) {
        // Entries are applied in the map's iteration order, with the same force rule for each key.
        for (Iterator<Map.Entry<String, Object>> it = conf.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Object> e = it.next();
            updateItem(e.getKey(), e.getValue(), force);
        }
    }

    public String getItem(String key) {
        return sparkProperties.getProperty(key);
    }

    public void save() {
        FileOutputStream sparkConfigOutput = null;
        try {
            // Refusing to store an empty set means a failed or empty load never wipes the file on
            // disk.
            if (sparkProperties.size() == 0) {
                throw new IOException("Empty config item in sparkProperties.");
            }

            sparkConfigOutput = new FileOutputStream(sparkHomeConf);
            // store rewrites the whole file in Properties format with a comment and timestamp
            // header. Comments and key order from the original file are not kept, and errors are
            // printed, not thrown.
            sparkProperties.store(sparkConfigOutput, "update by com.valdarex.tempo.mine.base.config.SparkDefaultsConf");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            IOUtils.closeQuietly(sparkConfigOutput);
        }
    }

    public boolean containsKey(String key) {
        return sparkProperties.containsKey(key);
    }
}
