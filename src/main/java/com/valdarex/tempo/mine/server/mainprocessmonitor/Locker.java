package com.valdarex.tempo.mine.server.mainprocessmonitor;

import com.valdarex.tempo.utils.TempoFileResourceUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import org.apache.log4j.Logger;

/**
 * 主进程锁：启动算法子进程的主进程（平台）在其存活期间持有日志目录下以其进程号命名的文件锁，
 * 子进程（MineJobExecutor）据此判断主进程是否仍在运行。主进程退出时操作系统释放该锁。
 */
public class Locker {
	private static final Logger LOGGER = Logger.getLogger(Locker.class);

	/** JVM property that carries the main process id to the child process. */
	public static final String MAIN_PROCESS_ID_PROPERTY = "tempo3.main.processs.id";

	private static Locker instance;

	private FileLock lock;

	private Locker() {
	}

	public static synchronized Locker getInstance() {
		if (instance == null) {
			instance = new Locker();
		}
		return instance;
	}

	public static long getCurrentProcessId() {
		return ProcessHandle.current().pid();
	}

	static File lockFile(long pid) {
		return new File(TempoFileResourceUtils.getLogsDir(), "tempo-main-" + pid + ".lock");
	}

	/**
	 * Takes the lock of this (main) process on the first call; true while it is held.
	 */
	public synchronized boolean isLocked() {
		if (lock == null) {
			try {
				File file = lockFile(getCurrentProcessId());
				file.deleteOnExit();
				FileChannel channel = new RandomAccessFile(file, "rw").getChannel();
				lock = channel.tryLock();
			} catch (IOException | OverlappingFileLockException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return lock != null && lock.isValid();
	}

	/**
	 * Whether the main process with this id still holds its lock. Used by the child process; a
	 * process that never took its lock counts as alive while it still runs.
	 */
	public static boolean isMainProcessAlive(long pid) {
		File file = lockFile(pid);
		if (!file.exists()) {
			return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
		}
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			FileLock probe = raf.getChannel().tryLock();
			if (probe == null) {
				return true;
			}
			probe.release();
			return false;
		} catch (IOException | OverlappingFileLockException e) {
			return true;
		}
	}
}
