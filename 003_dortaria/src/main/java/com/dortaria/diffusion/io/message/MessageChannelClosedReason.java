package com.dortaria.diffusion.io.message;

public enum MessageChannelClosedReason {

	CONNECTION_LOST(1),
	
	WRITE_ERROR(2),
	
	READ_ERROR(3),

	CONNECTION_REJECTED(10),
	
	CONNECTION_UNRESPONSIVE(11),
	
	REMOTE_CLOSE_REQUESTED(12),
	
	LOCAL_CLOSE_REQUESTED(13),
	
	INBOUND_MESSAGE_SIZE_ERROR(14),
	
	OUTBOUND_MESSAGE_SIZE_ERROR(15),
	
	PROTOCOL_ERROR(16),
	
	WRITE_TIMEOUT(17),
	
	READ_TIMEOUT(18),
	
	CLOSEDOWN(19),
	
	UNEXPECTED_ERROR(20), 
 	
 	SEQUENCE_ERROR(21), 
 	
 	CONNECTION_TIMEOUT(22),

 /**
  * Indicates that the write has closed with an EOF.
  */
 WRITE_EOF(30),

 /**
  * Indicates that the read has closed with an EOF.
  */
 READ_EOF(31);
	
	/**
	 * Each reason carries a fixed numeric code. The codes have gaps (3 to 10, 22 to 30), so never
	 * derive them from ordinal().
	 */
	private final int theReasonCode;
	
	private MessageChannelClosedReason(int code) {
		theReasonCode=code;
	}

	public int getReasonCode() {
		return theReasonCode;
	}

}
