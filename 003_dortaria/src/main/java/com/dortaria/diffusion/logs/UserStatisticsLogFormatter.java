/*
 * Formats user-statistics records as comma-separated lines: a timestamp, the VM name, and the
 * record's message used as the remaining columns. getHead writes a header row that names those
 * columns, and getTail writes a stop marker.
 */
package com.dortaria.diffusion.logs;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.Utils;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * User statistics log formatter, writing comma separated lines.
 *
 *
 */
public class UserStatisticsLogFormatter extends Formatter
{

    public String format(LogRecord record)
	{
        StringBuilder sb = new StringBuilder(80);
		sb.append ( Utils.formatTimeStamp(record.getMillis()));
		sb.append(",");
		sb.append(DiffusionVM.INSTANCE.getVMName());
		sb.append(",");
		// The message is written as-is after the VM name, so it must already hold the comma-joined
		// values in the header's column order.
		sb.append(record.getMessage());
		sb.append(LogFormatterUtils.LINE_DELIMITER);
		return sb.toString();
	}

	public String getHead(Handler h) {
        StringBuilder sb = new StringBuilder(LogFormatterUtils.getFormattedTimeNow());
		sb.append(",");
        sb.append(DiffusionVM.INSTANCE.getVMName());
        // The header lists the column names, one per value that format() expects in the message
        // after the timestamp and VM name.
        sb.append(",Max Concurrent,Concurrent,Android,Blackberry,C,.Net,Flash,HTTP Browser,HTTP Flash,");
        sb.append("HTTP Java,HTTP Silverlight,iPhone,J2ME,Silverlight,Perl,Web Socket,Unspecified,Daily Max");
		sb.append(LogFormatterUtils.LINE_DELIMITER);
        return sb.toString();
	}

	public String getTail(Handler h) {
		// Unlike the other lines, this one uses a " : " separator, so it is not a CSV row.
		StringBuilder buffer = new StringBuilder(LogFormatterUtils.getFormattedTimeNow());
		buffer.append(" : ");
		buffer.append("Log stopped");
		buffer.append(LogFormatterUtils.LINE_DELIMITER);
		return buffer.toString();
	}

}
