/*
 * Keeps one process manager for the whole JVM, created lazily on the first getInstance call. Both
 * getInstance methods synchronize on the class, so only one instance is built. The arguments of
 * the first call fix the Hadoop home, Java home, user name and Tempo home, and later arguments are
 * ignored.
 */
package com.valdarex.tempo.mine.jobproxy;

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;

/**
 * @description： 进程运行时进程管理单例类
 */
public class TempoYarnProcessManger extends TempoJobProcessManager {

    /**
     * 当前类的单例实例对象
     */
    private static TempoYarnProcessManger tempoYarnProcessMangerInstance = null;


    private TempoYarnProcessManger(String hadoopHome, String javaHome, String hadoopUserName, String tempoHome) {
        super(hadoopHome, javaHome, hadoopUserName, tempoHome);
    }

    /**
     * 获取当前类的单例对象
     *
     * @return
     */
    public synchronized static TempoYarnProcessManger getInstance(String hadoopHome, String javaHome, String hadoopUserName, String tempoHome) {

        if (tempoYarnProcessMangerInstance == null) {
            tempoYarnProcessMangerInstance = new TempoYarnProcessManger(hadoopHome, javaHome, hadoopUserName, tempoHome);
        }
        return tempoYarnProcessMangerInstance;
    }

    /**
     * 获取单例对象
     *
     * @return 单例对象
     */
    public synchronized static TempoYarnProcessManger getInstance() {
        // The no-argument form takes all four values from MinePathConstantsUtils.
        return getInstance(
                MinePathConstantsUtils.getHadoop_home(),
                MinePathConstantsUtils.getJava_home(),
                MinePathConstantsUtils.getHadoop_user_name(),
                MinePathConstantsUtils.getTempoHome());
    }
}
