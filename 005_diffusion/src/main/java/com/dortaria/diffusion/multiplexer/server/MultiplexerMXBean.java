package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Notification;
import com.dortaria.diffusion.management.Notifications;
import com.dortaria.diffusion.management.PName;

/**
 * Multiplexer MXBean interface.
 *
 */
@DocumentedMBean(
    type = "Multiplexer",
    objectNameFormat = "com.dortaria.diffusion:type=Multiplexer,name=\"name\",server=\"server_name\""
)
@Description("Management interface to a multiplexer")
@Notifications
    ({
        // Declares the JMX notification type published for multiplexer latency. Its description
        // marks it deprecated. getLatencyWarningTime reports the threshold after which it is sent.
        @Notification(
            published = javax.management.Notification.class,
            description = "Published in case of multiplexer latency (deprecated)"
        )
    })
public interface MultiplexerMXBean {

    /**
     * @return The multiplexer name
     */
    @Description("The Multiplexer name")
    String getName();

    /**
     * @return The current number of clients assigned to multiplexer
     */
    @Description("The current number of clients assigned to multiplexer")
    int getNumberOfClients();

    /**
     * @return The latency threshold of this multiplexer, after which
     * notifications will be sent
     */
    @Description("The latency threshold of this multiplexer, after which notifications will be sent")
    long getLatencyWarningTime();

    /**
     * @return The number of operations pending on the multiplexer queue
     */
    @Description("The number of operations pending on the multiplexer queue")
    int getPendingEvents();

    /**
     * Generate a diagnostic report describing the state of this multiplexer.
     *
     * @return the diagnostic report
     */
    @Description("Generate a diagnostic report describing the state of this multiplexer")
    String diagnosticReport();

    /**
     * Start an event diagnostic recording or change the end time if a recording is already in progress.
     * @param milliseconds number of milliseconds from now.
     */
    @Description("Start an event diagnostic recording or change the end time if a recording is already in progress")
    void startEventDiagnosticRecording(@PName("duration") @Description("Record events for this number of milliseconds") long milliseconds);

    /**
     * Stop an event diagnostic recording. The report will be produced to the server log.
     */
    @Description("Stop an event diagnostic recording. The report will be produced to the server log.")
    void stopEventDiagnosticRecording();
}
