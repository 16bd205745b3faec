package org.me.core;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.me.threded.execute.Factory;
import org.me.threded.execute.Threded;

/**
 * Threded task for the network workers. Each worker waits for work for its service's whole life,
 * so every task gets a thread of its own and never waits behind another.
 */
public abstract class NetworkThreded<Params, Progress, Result> extends Threded<Params, Progress, Result> {

	private static final Executor mNetwork = Executors.newCachedThreadPool(new Factory(Thread.NORM_PRIORITY, null));

	public NetworkThreded() {
		super(mNetwork);
	}
}
