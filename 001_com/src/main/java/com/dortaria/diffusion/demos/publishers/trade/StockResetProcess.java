package com.dortaria.diffusion.demos.publishers.trade;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.api.threads.ThreadService;

import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The StockResetProcess Process is used to reset stocks at 8am each day.
 * Stocks are added to the process by the 'addStocksToProcess' method.
 * 
 * 
 */
public class StockResetProcess implements RunnableTask {
	/**
	 * An instance field that will be used to reference the only instance of the
	 * stock Reset process that gets created.
	 */
	private static volatile StockResetProcess theProcess = null;
	/**
	 * The stocks that this Process will be processing.
	 */
	private Vector<Vector<Stock>> theStocksToReset;

	/**
	 * The repeating task that is running on different thread.
	 */
	private ScheduledFuture<?> theFuture = null;

	/**
	 * 86400 seconds.
	 */
	private static final int SCHEDULE = 24 * 60 * 60; // Daily, in seconds

	/**
	 * Gets the single instance of the stock reset process.
	 * 
	 * @return A Reference to the Stock Reset Timer Task.
	 * 
	 * @throws APIException
	 */
	public static StockResetProcess instance() throws APIException {
		if (theProcess == null) {
			synchronized (StockResetProcess.class) {
				if (theProcess == null) {
					theProcess = new StockResetProcess();
				}
			}
		}

		return theProcess;
	}

	/**
	 * Schedules the repeating reset task to run daily, starting at 8am
	 * tomorrow.
	 * 
	 * @throws APIException
	 */
	private StockResetProcess() throws APIException {
		theStocksToReset = new Vector<Vector<Stock>>();

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, + 1);
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The delay is in seconds up to tomorrow's date at 08:00:00. At 20:15 today this is
		// 08:00 tomorrow, a delay of 42300.
		long delay = (cal.getTimeInMillis() - TimeService.getCurrentTimeMillis()) / 1000L;

		// After the first run, the task repeats every SCHEDULE seconds.
		theFuture = ThreadService.scheduleBackgroundTask(this, delay, SCHEDULE,
				TimeUnit.SECONDS, true);
	}

	public void run() {
		System.out.println("StockResetProcess triggered");
		// Errors are printed and do not leave run(). A failing reset does not stop the other
		// stocks from being reset in this pass.
		for (Vector<Stock> stocks : new Vector<Vector<Stock>>(theStocksToReset))
			for (Stock stock : new Vector<Stock>(stocks))
				try {
					stock.reset();
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
	}

	/**
	 * Adds stocks to the process so that they will be reset every 24 hours at
	 * 8am.
	 * 
	 * @param stocks
	 * @throws APIException
	 */
	public static void addStocksToProcess(Vector<Stock> stocks) throws APIException {
		// The first call of any static method here creates the process and schedules the task.
		instance().addStocksToProcessImpl(stocks);
	}

	private void addStocksToProcessImpl(Vector<Stock> stocks) {
		// Each vector is kept as one group. Adding the same vector twice resets its stocks twice
		// per run.
		theStocksToReset.add(stocks);
	}

	/**
	 * Stops the process.
	 * 
	 * @throws APIException
	 */
	public static void stopProcess() throws APIException {
		instance().stopProcessImpl();
	}

	private void stopProcessImpl() {
		// cancel(false) lets a reset that is already running finish.
		if (theFuture != null)
			theFuture.cancel(false);
	}
}
