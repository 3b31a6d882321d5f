package com.dortaria.diffusion.io.message;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.utils.Exceptions;

import java.io.EOFException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exception class for MessageChannel.  This specifies the reason for the MessageChannel
 * being closed and if it has been written to the log.
 */
public final class MessageChannelException extends DiffusionException {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(MessageChannelException.class);
	private MessageChannelClosedReason theChannelClosedReason;
	private boolean thisHasBeenReported=false;
	
	public MessageChannelException(String message, MessageChannelClosedReason reason) {
		this(message,null,reason);
	}
	
	public MessageChannelException(String message, Throwable exception, MessageChannelClosedReason reason) {
		super(message,exception);
		theChannelClosedReason=reason;
	}

	/**
	 * @return true if this exception has already been reported (@see {@link #log})
	 */
	public boolean hasBeenReported() {
		return thisHasBeenReported;
	}

	/**
	 * @return the reason why this MessageChannel was closed 
	 */
	public MessageChannelClosedReason getChannelClosedReason() {
		return theChannelClosedReason;
	}
	
	/**
	 * Set the reason why this MessageChannel was closed 
	 */
	public void setMessageChannelClosedReason(MessageChannelClosedReason reason) {
	  // The reason can be changed after construction. A later call to log and the is...Exception
	  // checks use whatever value is current.
	  theChannelClosedReason=reason;
	}
	
	/**
	 * Report the MessageChannel exception 
	 * 
	 * @param prefix log message prefix
	 * @return true if this reported the exception; false if not reported (because of an earlier report)
	 */
	synchronized public boolean log(String prefix) {
		// Only the first call reports. Later calls return false, so one failure is never logged
		// twice even when several handlers see it.
		if (thisHasBeenReported) {
			return false;
		}
		// The flag is set before the message is built, under the method lock, so a concurrent
		// second caller always returns false.
		thisHasBeenReported=true;
		
		StringBuilder sb=new StringBuilder();
		
		if (prefix!=null) {
			sb.append(prefix).append(" : ");
		}

		if (theChannelClosedReason!=null) {
			sb.append("Closed(").append(theChannelClosedReason).append(") ");
		}
		
		String msg=getMessage();
		if (msg!=null) {
			sb.append(msg).append(" ");
		}
		else {
			// With no message, a space is still appended so the cause text that follows stays
			// separated.
			sb.append(" ");
		}
		
		Throwable t = this.getCause();
		if (t!=null) {
			// The IOException that Exceptions.firstInstanceOf finds from the cause decides whether
			// this counts as an ordinary disconnect.
			Throwable ioe = Exceptions.firstInstanceOf(t, IOException.class);
			if (ioe!=null) {
				// An IOException
				if (ioe instanceof EOFException) {
					// End of file exception
					sb.append("EOF");
					// Clearing t marks a routine disconnect, which is then logged at debug level
					// only, without the exception.
					t=null;
				}
				else {
					msg=ioe.getMessage();
					if (msg!=null) {
						// These prefixes are matched against the IOException text. A message with
						// different wording falls through and is logged as a warning.
						if (msg.startsWith("Broken pipe")) {
							sb.append("Broken pipe");
							t=null;
						}
						else if (msg.startsWith("Connection reset by peer")) {
							sb.append("Connection reset by peer");
							t=null;
						}
						else if (msg.startsWith("An existing connection was forcibly closed by the remote host")) {
		        	  sb.append("An existing connection was forcibly closed by the remote host");
		        	  t=null;
						}
					}
				
				}
			}
		}
		
	  // t is null when there is no cause or the cause is a recognised disconnect. Anything else is
	  // logged at warn with the cause message and this exception.
	  if (t==null) {
	  	if (LOG.isDebugEnabled()) {
	  		LOG.debug(sb.toString());
	  	}
	  }
	  else {
	  	if (LOG.isWarnEnabled()) {
	  		LOG.warn(I18nUtils.getText("IO_MESSAGECHANNEL_EXCEPTION"),sb.toString(), t.getMessage(), this);
	  	}
	  }
	  return true;
	}
	
	/**
	 * Classified only by the close reason, not by the cause. A null reason is never a timeout.
	 */
	public boolean isTimeoutException() {
	  return (theChannelClosedReason==MessageChannelClosedReason.CONNECTION_TIMEOUT || 
	          theChannelClosedReason==MessageChannelClosedReason.READ_TIMEOUT || 
	          theChannelClosedReason==MessageChannelClosedReason.WRITE_TIMEOUT); 
	}

	/**
	 * As with timeouts, only READ_EOF and WRITE_EOF count. An EOFException cause with another
	 * reason does not.
	 */
	public boolean isEOFException() {
	  return (theChannelClosedReason==MessageChannelClosedReason.READ_EOF || 
	          theChannelClosedReason==MessageChannelClosedReason.WRITE_EOF); 
	}

}
