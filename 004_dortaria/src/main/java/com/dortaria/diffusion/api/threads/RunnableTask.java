package com.dortaria.diffusion.api.threads;

/**
 * A marker interface used on objects passed to {@link ThreadPool} instances or
 * {@link ThreadService}
 * 
 */
public interface RunnableTask extends Runnable {

}
