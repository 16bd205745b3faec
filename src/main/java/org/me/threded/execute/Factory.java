/*
 * Creates threads at one fixed priority, Thread.MIN_PRIORITY unless given, for use by an executor.
 */
package org.me.threded.execute;

import java.util.concurrent.ThreadFactory;

public class Factory implements ThreadFactory {

	private int mPriority;
	private String mName;
	
	public Factory(){
		this(null);
	}
	
	public Factory(String name){
		this(Thread.MIN_PRIORITY, name);
	}
	
	public Factory(int priority, String name){
		super();
		mPriority = priority;
		mName = name;
	}
	
	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r);
		thread.setPriority(mPriority);
		// With no name the thread keeps its default name; with a name, every thread this factory
		// makes shares it.
		if (mName != null)
			thread.setName(mName);
		return thread;
	}
	
}
