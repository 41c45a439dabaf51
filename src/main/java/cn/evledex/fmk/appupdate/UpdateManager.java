/*
 * Runs queued UpdateTasks one after another on a single thread named UpdateManager. addTask only
 * queues a task, start launches the thread if none is running, and the thread exits once it finds
 * the queue empty. So callers add a task and then call start.
 */
package cn.evledex.fmk.appupdate;

import java.util.LinkedList;

/**
 * 按加入顺序在一个工作线程上执行下载任务
 */
public class UpdateManager {

	private static final UpdateManager INSTANCE = new UpdateManager();

	private final LinkedList<UpdateTask> tasks = new LinkedList<UpdateTask>();

	private boolean running = false;

	private UpdateManager() {
	}

	public static UpdateManager getInstance() {
		return INSTANCE;
	}

	public synchronized void addTask(UpdateTask task) {
		tasks.add(task);
	}

	/**
	 * 已在运行时新加入的任务由同一个线程接着执行
	 */
	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				UpdateTask task;
				while ((task = nextTask()) != null) {
					task.run();
				}
			}
		}, "UpdateManager").start();
	}

	private synchronized UpdateTask nextTask() {
		UpdateTask task = tasks.poll();
		// Cleared in the same locked step that finds the queue empty. A start that comes
		// afterwards therefore launches a new thread rather than counting on one that is about to
		// exit.
		running = task != null;
		return task;
	}
}
