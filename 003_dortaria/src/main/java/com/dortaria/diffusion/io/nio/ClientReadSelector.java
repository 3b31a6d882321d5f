/*
 * Builds a read selector that runs on the VM's inbound thread pool and lets callers register a
 * socket with its task. Registration is queued on the selector as a request rather than applied
 * directly.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.threads.ThreadPool;
import com.dortaria.diffusion.io.InputOutputException;

import java.nio.channels.SocketChannel;

/**
 * Specialized {@link com.dortaria.diffusion.io.nio.ReadSelector} for connecting clients from the inbound
 * thread pool.
 */
public final class ClientReadSelector extends ReadSelector {
	
	public ClientReadSelector(String name) throws InputOutputException {
		super(name,getThreadPool());
	}
	
	/**
	 * Static, so it can supply the pool inside the super(...) call. Any failure to get the pool
	 * becomes an InputOutputException, which the constructor declares.
	 */
	private static ThreadPool getThreadPool() throws InputOutputException {
		try {
			return DiffusionVM.INSTANCE.getThreadPoolManager().getInboundPool();
		} catch (Exception ex) {
			throw new InputOutputException("Inbound thread pool error", ex);
		}
	}
	
	public final void register(SocketChannel socket,NIOTask task) {
		request(new SelectorQueueRequestRegister(socket,task));
	}

}
