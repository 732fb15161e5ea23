package com.valdarex.tempo.mine.server.sync.manager;

import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.server.executor.SyncExcutor;
import com.valdarex.tempo.mine.server.sync.em.SyncStatus;
import com.valdarex.tempo.mine.server.sync.em.SyncType;
import com.valdarex.tempo.mine.server.sync.model.HeartBody;
import com.valdarex.tempo.mine.server.utils.MineSupportResoucesDirecty;
import com.valdarex.tempo.utils.Des;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Starts and stops the published sync and stream services, on this machine or on YARN (one
 * manager per SyncType), and keeps the services started from this JVM.
 *
 * A service lives in &lt;publish dir&gt;/&lt;service id&gt;: flow.xml, etc/ (its settings and
 * tempo.sync.dat, the client codes it accepts, encrypted with its key), models/, logs/
 * (stdout.log, errout.log) and warehouse/.
 */
public abstract class ServiceManager {
    private static final Logger LOG = Logger.getLogger(ServiceManager.class);

    /**
     * Settings file of a service, read by the service mains from the classpath.
     */
    public static final String SETTINGS_FILE = "mine-sync-server.properties";

    /**
     * Client codes of a service, read by SyncExcutor.loadKey from the classpath.
     */
    public static final String AUTH_FILE = "tempo.sync.dat";

    private static final Map<String, HeartBody> services = new ConcurrentHashMap<String, HeartBody>();

    private static final Map<SyncType, ServiceManager> managers = new ConcurrentHashMap<SyncType, ServiceManager>();

    public abstract void start(String id, String name, String host, String port, String key, Map<String, Object> params);

    public abstract void stop(String id, String host, String port);

    public abstract boolean test(String id, String host, String port);

    public abstract boolean isListen(String id, String host, String port);

    /**
     * Writes the client codes (a JSON array of ApiCode) of a service to its etc/tempo.sync.dat,
     * encrypted with the service key, and returns that key: a new key (service id, flow id, random
     * part) when a flow id is given, else the key of the running service.
     */
    public String saveAuth(String id, String flowId, String encrypt) {
        String key;
        if (flowId != null) {
            key = id + flowId + IDGenerator.getUUID();
        } else {
            HeartBody body = monitor(id);
            if (body == null) {
                throw new IllegalStateException("Service is not running: " + id);
            }
            key = body.getKey();
        }
        String token = Des.strEnc(encrypt, key.substring(0, 32), key.substring(32, 64), key.substring(64, 96));
        File etc = new File(new File(getPublishDir(), id), "etc");
        etc.mkdirs();
        ScriptCommUtil.save(token, new File(etc, AUTH_FILE));
        return key;
    }

    /**
     * A process started in the service folder, with its output appended to logs/stdout.log and
     * logs/errout.log.
     */
    protected ProcessBuilder newProcess(List<String> cmds, File baseDir, File flowLogsDir) {
        flowLogsDir.mkdirs();
        ProcessBuilder pb = new ProcessBuilder(cmds);
        pb.directory(baseDir);
        pb.redirectOutput(Redirect.appendTo(new File(flowLogsDir, "stdout.log")));
        pb.redirectError(Redirect.appendTo(new File(flowLogsDir, "errout.log")));
        LOG.info("Service command: " + (cmds.isEmpty() ? "" : cmds.get(0)) + " (" + (cmds.size() - (cmds.isEmpty() ? 0 : 1)) + " arguments) in " + baseDir);
        return pb;
    }

    /**
     * Writes the settings of a service to etc/mine-sync-server.properties.
     */
    protected void etcGenerator(File flowBaseDir, Map<String, String> param) throws IOException {
        File etc = new File(flowBaseDir, "etc");
        etc.mkdirs();
        Properties props = new Properties();
        props.putAll(param);
        try (OutputStream out = new FileOutputStream(new File(etc, SETTINGS_FILE))) {
            props.store(out, "Settings of the published service");
        }
    }

    /**
     * The folder of the published services: tempo_publish_dir, else a folder "publish" of the
     * engine's local folders.
     */
    public static String getPublishDir() {
        String dir = Configuration.getConfigValue(SyncExcutor.PUBLISH_DIR);
        if (StringUtils.isBlank(dir)) {
            dir = MineSupportResoucesDirecty.getSupportResoucesDir("publish");
        }
        return dir;
    }

    /**
     * The manager of a mode (a SyncType name); a blank mode takes tempo_mine_deploy_sync_mode.
     */
    public static ServiceManager getManager(String mode) {
        SyncType type = toType(mode);
        return managers.computeIfAbsent(type,
                t -> t == SyncType.SYNC_ON_YARN ? new YarnServiceMamager() : new LocalServiceManager());
    }

    public static void register(String id, HeartBody body) {
        services.put(id, body);
    }

    public static HeartBody unRegister(String id) {
        return services.remove(id);
    }

    public static HeartBody monitor(String id) {
        return services.get(id);
    }

    public static List<HeartBody> online() {
        return new ArrayList<HeartBody>(services.values());
    }

    public static SyncStatus query(String id) {
        return isLive(id, null, null) ? SyncStatus.RUNNING : SyncStatus.NONE;
    }

    /**
     * Where the service runs: as it was started, else the configured mode.
     */
    public static SyncType mode(String id) {
        HeartBody body = monitor(id);
        return body != null && body.getType() != null ? body.getType() : toType(null);
    }

    /**
     * Whether the service was started from here and its process (or the thread that waits for
     * it) is still alive.
     */
    public static boolean isLive(String id, String host, String port) {
        HeartBody body = monitor(id);
        if (body == null) {
            return false;
        }
        if (body.getProcess() != null) {
            return body.getProcess().isAlive();
        }
        return body.getThread() == null || body.getThread().isAlive();
    }

    /**
     * Ends the local process of a service (the service itself on this machine, the spark-submit
     * client on YARN) and forgets the service. A service started by an earlier JVM is found by the
     * pid it saved in its folder (.socket).
     */
    public static void stopClient(String id) {
        HeartBody body = unRegister(id);
        if (body != null && body.getProcess() != null) {
            body.getProcess().destroy();
        } else if (body != null && body.getThread() != null) {
            body.getThread().interrupt();
        } else {
            File pidFile = new File(new File(getPublishDir(), id), ".socket");
            if (pidFile.exists()) {
                String pid = ScriptCommUtil.read(pidFile.getAbsolutePath()).trim();
                ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
                LOG.info("Stop service " + id + " by pid " + pid);
            }
        }
    }

    private static SyncType toType(String mode) {
        if (StringUtils.isBlank(mode)) {
            mode = Configuration.getConfigValue("tempo_mine_deploy_sync_mode");
        }
        return SyncType.SYNC_ON_YARN.name().equals(mode) ? SyncType.SYNC_ON_YARN : SyncType.SYNC_ON_LOCAL;
    }
}
