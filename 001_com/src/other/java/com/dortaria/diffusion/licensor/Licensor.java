/*
 * Runs a licence check once a day on a background thread and shuts Diffusion down when that check
 * fails. Every public static method goes through one lazily created instance. checkLicense asks
 * LicenseDetails.isValid, and only a passing check copies the expiry date, distribution flag and
 * user count into the fields that the static getters return.
 */
package com.dortaria.diffusion.licensor;

import com.dortaria.diffusion.DiffusionController;
import com.dortaria.diffusion.api.threads.RunnableTask;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.logs.Logs;
import com.dortaria.diffusion.threads.ThreadManager;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class Licensor implements RunnableTask {
    private static Licensor theInstance = null;

    /**
     * Seconds in a day, used as both the first delay and the period, so the first scheduled check
     * runs one day after startLicensor.
     */
    private static final int DAILY_SCHEDULE = 86400;

    private ScheduledFuture<?> theFuture;

    private String theExpiryDate;

    private boolean thisIsDistributable = false;

    private int theNumberOfUsers = 0;

    private LicenseDetails theLicenseDetails;

    private static Licensor instance() {
        if (theInstance == null) {
            synchronized (Licensor.class) {
                if (theInstance == null) {
                    theInstance = new Licensor();
                }
            }
        }
        return theInstance;
    }

    private Licensor() {
        theFuture = null;
        theLicenseDetails = new LicenseDetails();
    }

    public void run() {
        if (!checkLicense()) {
            Logs.getLogger().severe("Licensor stopping Diffusion! Invalid licence");
            DiffusionController.shutdown();
        }
    }

    public static void startLicensor() throws DiffusionException {
        instance().startLicensorSupport();
    }

    private void startLicensorSupport() throws DiffusionException {
        if (theFuture == null) {
            // theFuture guards against scheduling twice; stopLicensor resets it to null so the
            // licensor can be started again.
            theFuture = ThreadManager.scheduleBackgroundTask(this, DAILY_SCHEDULE, DAILY_SCHEDULE, TimeUnit.SECONDS, true);
        } else {
            Logs.getLogger().warning("Licensor already started.");
        }
    }

    public static void stopLicensor() {
        instance().stopLicensorSupport();
    }

    private void stopLicensorSupport() {
        if (theFuture != null) {
            // Passing false lets a check that is already running finish.
            theFuture.cancel(false);
            theFuture = null;
        }
    }

    public static boolean checkLicense() {
        return instance().checkLicenseSupport();
    }

    private boolean checkLicenseSupport() {
        try {
            if (!theLicenseDetails.isValid()) {
                return false;
            }
            try {
                //
                // Log number of days left
                //
                if (theLicenseDetails.numberOfDaysRemaining() < 7) {
                    Logs.getLogger().severe("Licensor: Only " + theLicenseDetails.numberOfDaysRemaining() + " days remaining");
                }

                Logs.getLogger().info(
                        "Licensor: Licence valid for " + theLicenseDetails.getCompanyName() + " " + theLicenseDetails.numberOfDaysRemaining() + " days left");

                // These are set only on success, so after a failed check the getters still return
                // the last passing values, or null, false and 0 if no check has passed yet.
                theExpiryDate = theLicenseDetails.getExpiryDate();
                thisIsDistributable = theLicenseDetails.isDistributionEnabled();
                theNumberOfUsers = theLicenseDetails.getNumberOfUsers();

                return true;
            } catch (DiffusionException ignore) {
                // Treated as an invalid licence
            }
        }
        catch (DiffusionException ex) {
            Logs.getLogger().severe("Invalid licence " + ex.getMessage());
        }
        return false;
    }

    public static String getExpiryDate() {
        return instance().getExpiryDateSupport();
    }

    private String getExpiryDateSupport() {
        return theExpiryDate;
    }

    public static boolean isDistributable() {
        return instance().isDistributableSupport();
    }

    private boolean isDistributableSupport() {
        return thisIsDistributable;
    }

    public static int getNumberOfUsers() {
        return instance().getNumberOfUsersSupport();
    }

    private int getNumberOfUsersSupport() {
        return theNumberOfUsers;
    }
}
