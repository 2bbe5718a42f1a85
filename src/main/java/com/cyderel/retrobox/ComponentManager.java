/*
 * Holds a context, a task handler and a monitor (both left null by the constructor) and a code
 * that starts at its default value. release frees whichever of the two components has been set.
 */
package com.cyderel.retrobox;

import android.content.Context;

import com.cyderel.retrobox.component.Monitor;
import com.cyderel.retrobox.component.TaskHandler;

public class ComponentManager {
	private TaskHandler scheduler;
	private Monitor monitor;
	private Callback listener;
	private Context context;
	private final int defaultCode = 51111;
	private int currentCode;

	public interface Callback {
	}

	public ComponentManager(Context context) {
		this.context = context;
		scheduler = null;
		monitor =  null;
		listener = null;
		currentCode = defaultCode;
	}

	public void release() {
		if (scheduler != null) scheduler.release();
		if (monitor != null) monitor.release();
	}
}
