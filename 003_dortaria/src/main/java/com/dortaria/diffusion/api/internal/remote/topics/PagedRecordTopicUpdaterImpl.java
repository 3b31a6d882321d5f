/*
 * Sends add, update and remove commands for one paged topic whose lines are Records to the server,
 * through the remote service held by the superclass. Each public method checks its arguments and
 * whether the topic specification is ordered. It then turns a single record into a singleton list
 * and hands it to one of two private senders. sendLinesMessage adds an index parameter and serves
 * the unordered operations; sendOrderedLinesMessage sends only the topic name and serves every
 * ordered operation. Both senders ignore null or empty lists, recheck registration, total a size
 * estimate over the records, and send a PGA, PGU or PGX command.
 */
package com.dortaria.diffusion.api.internal.remote.topics;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.remote.RemoteServiceImpl;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.remote.topics.PagedRecordTopicSpecification;
import com.dortaria.diffusion.api.remote.topics.PagedRecordTopicUpdater;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An implementation of the
 * {@link PagedRecordTopicUpdater} interface.
 *
 */
public final class PagedRecordTopicUpdaterImpl
        extends PagedTopicUpdaterImpl
        implements PagedRecordTopicUpdater {

    /**
     * Constructor.
     *
     * @param topicName
     *            the topic name for this topic updater
     * @param topicSpecification
     *            details of a paged Record topic
     * @param remoteService
     *            the remote service the topic updater is attached to
     *            it is already registered with a Server.
     *
     * @throws APIException
     *          if the remoteService is not set or not registered
     *          if the topicSpecification is not set
     */
    public PagedRecordTopicUpdaterImpl(String topicName,
            PagedRecordTopicSpecification topicSpecification,
            RemoteServiceImpl remoteService
            ) throws APIException {

        // The superclass rejects a null or unregistered service, a server protocol version below 3
        // and a null specification, and stores the short form of the topic name.
        super(topicName, topicSpecification, remoteService);
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedRecordTopicUpdater#add(com.dortaria.diffusion.api.message.Record)
     */
    @Override
    public void add(Record line) throws APIException {
        // A null record is rejected here because a singleton list holding null would only fail
        // later, inside the size loop of a sender.
        if (line != null) {
            // add(List) chooses the ordered or unordered path from the specification.
            add(Collections.singletonList(line));
        } else {
            throw new APIException("null line"); //$NON-NLS-1$
        }
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedRecordTopicUpdater#add(int, com.dortaria.diffusion.api.message.Record)
     */
    @Override
    public void add(int index, Record line) throws APIException {

        if (line == null) {
            throw new APIException("null line"); //$NON-NLS-1$
        }
        // Positional insert is refused for ordered data; add(int, List) repeats this check, so
        // this one only rejects earlier.
        if (isOrdered()) {
            throw new APIException("Method invalid for ordered data"); //$NON-NLS-1$
        }
        // The index itself is checked in sendLinesMessage, which accepts -1 and any value from 0
        // upward.
        add(index, Collections.singletonList(line));
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedRecordTopicUpdater#add(java.util.List)
     */
    @Override
    public void add(List<Record> lines) throws APIException {

        // Ordered data is sent without any position, while unordered data uses index -1.
        if (isOrdered()) {
            sendOrderedLinesMessage("PGA", lines); //$NON-NLS-1$
        } else {
            // -1 is the only negative index sendLinesMessage lets through.
            sendLinesMessage("PGA", -1, lines); //$NON-NLS-1$

        }
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedRecordTopicUpdater#add(int, java.util.List)
     */
    @Override
    public void add(int index, List<Record> lines) throws APIException {

        if (isOrdered()) {
            throw new APIException("Method invalid for ordered data"); //$NON-NLS-1$
        }
        sendLinesMessage("PGA", index, lines); //$NON-NLS-1$
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedRecordTopicUpdater#update(int, com.dortaria.diffusion.api.message.Record)
     */
    @Override
    public void update(int index, Record line) throws APIException {


        // Index -1 is refused here, although sendLinesMessage would accept it.
        if (index < 0) {
            throw new APIException("Invalid index"); //$NON-NLS-1$
        }
        if (line == null) {
            throw new APIException("line not specified"); //$NON-NLS-1$
        }
        if (isOrdered()) {
            throw new APIException("Method invalid for ordered data"); //$NON-NLS-1$
        }


        // The PGU command carries the position and exactly one record.
        sendLinesMessage("PGU", index, Collections.singletonList(line)); //$NON-NLS-1$
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedRecordTopicUpdater#update(com.dortaria.diffusion.api.message.Record)
     */
    @Override
    public void update(Record line) throws APIException {

        if (line == null) {
            throw new APIException("null line"); //$NON-NLS-1$
        }
        // update(List) throws for unordered data, so updating by record alone works only on
        // ordered topics.
        update(Collections.singletonList(line));
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedRecordTopicUpdater#update(java.util.List)
     */
    @Override
    public void update(List<Record> lines) throws APIException {

        if (!isOrdered()) {
            throw new APIException("Method invalid for unordered data"); //$NON-NLS-1$
        }
        sendOrderedLinesMessage("PGU", lines); //$NON-NLS-1$
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedRecordTopicUpdater#remove(com.dortaria.diffusion.api.message.Record)
     */
    @Override
    public void remove(Record line) throws APIException {

        if (line == null) {
            throw new APIException("null line"); //$NON-NLS-1$
        }
        // remove(List) accepts only ordered data; unordered lines are removed by position with the
        // inherited remove(int, int).
        remove(Collections.singletonList(line));
    }



    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.remote.topics.PagedRecordTopicUpdater#remove(java.util.List)
     */
    @Override
    public void remove(List<Record> lines) throws APIException {

        if (!isOrdered()) {
            throw new APIException("Method invalid for unordered data"); //$NON-NLS-1$
        }
        // The PGX command carries only the records, with no position.
        sendOrderedLinesMessage("PGX", lines); //$NON-NLS-1$
    }



    private void sendLinesMessage(String command, int index, List<Record> lines) throws APIException {

        // The index is checked before the list, so index -2 throws even when the list is empty.
        if (index < -1) {
            throw new APIException("Invalid index"); //$NON-NLS-1$
        }

        // A null or empty list sends nothing and raises no error.
        if (lines == null || lines.isEmpty()) {
            return;
        }
        RemoteServiceImpl service = (RemoteServiceImpl) getRemoteService();
        // Registration is checked on every send, because the constructor checked it only at
        // creation.
        if (!service.isRegistered()) {
            throw new APIException("Service not registered"); //$NON-NLS-1$
        }

        // The parameters are the topic name followed by the index in decimal.
        List<String> parameters = new ArrayList<String>();
        parameters.add(getTopicName());
        parameters.add(Integer.toString(index));
        int messageSize = 0;
        // The size is each record's sizeInBytes plus 5; for example, records of 10 and 20 bytes
        // give 15 + 25 = 40.
        for (Record line : lines) {
            messageSize += line.sizeInBytes() + 5;
        }

        CommandMessage message = service.createCommandMessage(command, messageSize, parameters);
        // The records go into the message body after the parameters are fixed by
        // createCommandMessage.
        message.putRecords(lines);
        service.doSend(message);
    }



    /**
     * Same steps as sendLinesMessage, minus the index check and the index parameter.
     */
    private void sendOrderedLinesMessage(String command, List<Record> lines) throws APIException {

        if (lines == null || lines.isEmpty()) {
            return;
        }
        RemoteServiceImpl service = (RemoteServiceImpl) getRemoteService();
        if (!service.isRegistered()) {
            throw new APIException("Service not registered"); //$NON-NLS-1$
        }

        List<String> parameters = new ArrayList<String>();
        parameters.add(getTopicName());
        int messageSize = 0;
        for (Record line : lines) {
            messageSize += line.sizeInBytes() + 5;
        }

        CommandMessage message = service.createCommandMessage(command, messageSize, parameters);
        message.putRecords(lines);
        service.doSend(message);
    }

}
