/*
 * Logs, at error level, the thread and the throwable of any exception that escapes a thread it is
 * installed on as the uncaught exception handler.
 */
package com.dortaria.diffusion.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Logs exceptions that end a thread.
 */
@ThreadSafe
public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = I18nLogger.getLogger(UncaughtExceptionLogger.class);

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // The thread and exception follow the message string; SLF4J treats a trailing Throwable as
        // the exception and logs its stack trace.
        LOG.error("THREADS_UNCAUGHT_EXCEPTION", thread, e);
    }
}
