package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MNode;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.paging.PagedRecordTopicData;
import com.dortaria.diffusion.api.data.paging.PagedTopicData;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * PagedRecordTopicData
 * Topic Data consisting of a dynamic list of records.
 * 
 * This implementation uses Paged Topic Data and adds the relevant semantic layer according to the
 * Mandatory metadata format.
 */
public final class PagedRecordTopicDataImpl extends PagedTopicDataImpl implements PagedRecordTopicData {
	/**
	 * Set once in the constructor and never replaced, because setMetadataNode always throws. Every
	 * stored record is rebuilt against it.
	 */
	private final MRecord theMetadata;
	/**
	 * A null comparator means unordered mode. isOrdered depends only on this field, and it decides
	 * which add, update, get and remove overloads are allowed.
	 */
	private Comparator<Record> theComparator = null;
	
	/**
	 * @param metadata Mandatory Metadata
	 * @param comparator Comparator to use, or null for unordered Data
	 */
	public PagedRecordTopicDataImpl(MRecord metadata, Comparator<Record> comparator)
	{
		theMetadata = metadata;
		theComparator = comparator;
	}	
	
	@Override
	public boolean isPagedRecord()
	{
		return true;
	}	
	
	@Override
	public TopicDataType getType()
	{
		return TopicDataType.PAGED_RECORD;
	}

	@Override
	public void populateTopicLoad(TopicMessage topicLoad) throws APIException
	{
	}

	@Override
	public MRecord getMetadata()
	{
		return theMetadata;
	}
	
	/**
	 * Adds the records in the Topic Load.
	 * 
	 * @param message the Topic Load
	 * @throws APIException if the data is ordered
	 * @see PagedRecordTopicData#add(TopicMessage)
	 */
	@Override
	public void add(TopicMessage message) throws TimeoutException, APIException
	{
		if (isOrdered())
		{
			throw new APIException("Method may not be called for ordered data");
		}
		// An empty load adds nothing, and addLines is not called.
		List<Record> records = message.asRecords(theMetadata);
		if(!records.isEmpty() )
		{
			List<PagedLine> pagedLines = new ArrayList<PagedLine>(records.size());
			for (Record record : records)
			{
				pagedLines.add(new PagedLineRecord(record));
			}
			addLines(pagedLines);
		}
	}
	
	/**
	 * @return the index of the inserted record
	 * @see PagedRecordTopicData#add(Record)
	 */
	@Override
	public int add(Record line) throws APIException
	{
		if (line != null)
		{
			if (isOrdered())
			{
				// The lock is taken only if this thread does not already hold it, and released
				// only if taken here. This lets update(Record), which already holds the lock, call
				// this method.
				boolean locked = false;
				if(!isLockedByCurrentThread())
				{
					lock();
					locked = true;
				}
				try
				{
					// The scan and the insert stay under one lock, so no other thread can add a
					// line between finding the position and inserting.
					return insertOrderedLine(line);
				}
				finally
				{
					if(locked)
					{
						unlock();
					}
				}
			}
			else
			{
				return addLine(createPagedLineRecord(line));
			}
		}
		else
		{
			throw new APIException("null line");
		}
	}

	/**
	 * Returns the position after a linear scan of lines that are already sorted. Example: for
	 * stored keys 1,3,3,5, adding 3 goes to index 1 by default, to index 3 under LAST, and throws
	 * under NOT_ALLOWED.
	 */
	private int insertOrderedLine(Record line) throws APIException
	{
		PagedTopicData.Duplicates duplicatesPolicy = getDuplicatesPolicy();
		boolean duplicatesNotAllowed = duplicatesPolicy == PagedTopicData.Duplicates.NOT_ALLOWED;
		boolean duplicatesLast = duplicatesPolicy == PagedTopicData.Duplicates.LAST;
		
		int insertionPoint = 0;
		Record record = null;		
		for(PagedLine pagedLine : getPagedLines())
		{
			record = ((PagedLineRecord)pagedLine).getRecord();
			// theComparator is non-null here because this method is reached only from add(Record)
			// in ordered mode.
			int result = theComparator.compare(line, record);
			if (result == 0)
			{
				if (duplicatesNotAllowed)
				{
					throw new APIException("Attempt to add duplicate line to ordered data when duplicates are not allowed");
				}				
				// With any policy other than LAST or NOT_ALLOWED, a duplicate goes in front of the
				// existing equal lines.
				if (!duplicatesLast)
				{
					break;
				}
			}
			else if (result < 0)
			{
				break;
			}
			// Counts each line that sorts before the new one, and under LAST also each equal line.
			insertionPoint++;
		}
		addLine(insertionPoint, createPagedLineRecord(line));
		return insertionPoint;
	}
	
	/**
	 * Data added with this method must not be for ordered data.
	 * 
	 * @throws APIException if data is ordered
	 * @see PagedRecordTopicData#add(int, Record)
	 */
	@Override
	public void add(int index, Record line) throws APIException
	{
		if (isOrdered())
		{
			throw new APIException("Method may not be called for ordered data");
		}		
		if (line != null)
		{
			addLine(index, createPagedLineRecord(line));
		}
	}
	
	/**
	 * Data added with this method must not be for ordered data.
	 * @throws APIException if the data is ordered
	 * @see PagedRecordTopicData#add(List)
	 */
	@Override
	public void add(List<Record> lines) throws TimeoutException, APIException
	{
		if (isOrdered())
		{
			throw new APIException("Method may not be called for ordered data");
		}		
		if (lines != null)
		{
			List<PagedLine> pagedLines = new ArrayList<PagedLine>();
			for (Record line : lines) {
				if( line != null)
				{
					pagedLines.add(createPagedLineRecord(line));
				}
			}
			addLines(pagedLines);
		}
	}

	/**
	 * Data added with this method must not be for ordered data
	 * 
	 * @throws APIException if the data is ordered
	 * @see PagedRecordTopicData#add(int, List)
	 */
	@Override
	public void add(int index, List<Record> lines) throws TimeoutException, APIException
	{
		if (isOrdered())
		{
			throw new APIException("Method may not be called for ordered data");
		}		
		if (lines != null)
		{
			List<PagedLine> pagedLines = new ArrayList<PagedLine>();
			for (Record line : lines) {
				if( line != null)
				{
					pagedLines.add(createPagedLineRecord(line));
				}
			}
			addLines(index, pagedLines);
		}
	}
	
	/**
	 * Data added with this method must not be for ordered data
	 * 
	 * @return true if a line was replaced
	 * @see PagedRecordTopicData#update(int, Record)
	 */
	@Override
	public boolean update(int index, Record line) throws APIException
	{
		if (isOrdered())
		{
			throw new APIException("Method may not be called for ordered data");
		}		
		if (line != null)
		{
			return update(index, createPagedLineRecord(line));
		}
		else
		{
			// A null record deletes the line at index instead. The result is true only if remove
			// reports at least one line removed.
			return remove(index, 1) != 0;
		}
	}
	
	/**
	 * @return the record or null
	 * @see PagedRecordTopicData#get(int)
	 */
	@Override
	public Record get(int index)
	{
		// Every add path stores a PagedLineRecord, so this cast holds. A missing index gives null.
		PagedLineRecord line = (PagedLineRecord) getPagedLine(index);
		if (line != null)
		{
			return line.getRecord();
		}
		else
		{	
			return null;
		}
	}

	/**
	 * @return a list of records for all lines
	 * @see PagedRecordTopicData#getLines()
	 */
	@Override
	public List<Record> getLines()
	{
		List<Record> lines = new ArrayList<Record>();
		for(PagedLine line : getPagedLines())
		{
			lines.add(((PagedLineRecord)line).getRecord());
		}
		return lines;
	}
	
	/**
	 * @return the records for the lines within the given range.
	 * @see PagedRecordTopicData#getLines(int, int)
	 */
	@Override
	public List<Record> getLines(int from, int to)
	{
		List<Record> lines = new ArrayList<Record>();
		for(PagedLine line : getPagedLines(from, to))
		{
			lines.add(((PagedLineRecord)line).getRecord());
		}
		return lines;
	}
	
	private PagedLineRecord createPagedLineRecord(Record line) throws APIException
	{
		// A new Record is built from the field values under this data's metadata, so stored lines
		// always carry theMetadata.
		return new PagedLineRecord(new Record(theMetadata, line.getFields().toArray(new String[0])));
	}

	@Override
	public void updateTopicDefinition(TopicDefinition topicDefinition)
	{
		super.updateTopicDefinition(topicDefinition);
		topicDefinition.setMetadata(theMetadata);
		if(theComparator != null)
		{
			// Only the comparator's class name is stored; unordered data sets no comparator
			// property.
			topicDefinition.setProperty(TopicProperty.PAGED_COMPARATOR_CLASS, theComparator.getClass().getName());
		}
	}	
	
	@Override
	public MNode getMetadataNode()
	{
		return theMetadata;
	}
	
	@Override
	public void setMetadataNode(MNode metadata) throws APIException
	{
		throw new APIException("Mandatory Metadata can not be changed");
	}

	@Override
	public boolean isMetadataMandatory()
	{
		return true;
	}
	
	@Override
	public boolean isOrdered()
	{
		return theComparator != null;
	}
	
	@Override
	public Comparator<Record> getComparator()
	{
		return theComparator;
	}
	
	/**
	 * If a line that matches the given one already exists, it is removed by this method 
	 * and true is returned.
	 * Otherwise the returned value will be false.
	 * 
	 * @see PagedRecordTopicData#update(Record)
	 */
	@Override
	public boolean update(Record line) throws TimeoutException, APIException
	{
		if (!isOrdered())
		{
			throw new APIException("This method may only be used for ordered data");
		}
		boolean removed = false;
		
		if (line != null)
		{
			boolean locked = false;
			if(!isLockedByCurrentThread())
			{
				lock();
				locked = true;
			}
			try
			{
				// The line is removed before it is added again. Otherwise NOT_ALLOWED would reject
				// the replacement as a duplicate of itself.
				List<PagedLine> list = getPagedLineList();
				int index = locate(line, list);
				if (index!=-1)
				{
					removed = true;
					remove(index, 1);
				}
				// add inserts at the comparator position, so the replacement may end up at a
				// different index than the removed line.
				add(line);
			}
			finally
			{
				if(locked)
				{
					unlock();
				}
			}
		}
		return removed;
	}
	
	/**
	 * @return the removed record, or null if no line matched
	 * @see PagedRecordTopicData#remove(Record)
	 */
	@Override
	public Record remove(Record line) throws TimeoutException, APIException
	{
		if (!isOrdered())
		{
			throw new APIException("This method may only be used for ordered data");
		}
		Record removed = null;
		if (line != null)
		{
			boolean locked = false;
			if(!isLockedByCurrentThread())
			{
				lock();
				locked = true;
			}
			try
			{
				List<PagedLine> list = getPagedLineList();
				int index = locate(line, list);
				if (index!=-1)
				{
					// The record is read before removal because the index is not valid afterwards.
					removed = ((PagedLineRecord)list.get(index)).getRecord();
					remove(index, 1);
				}
			}
			finally
			{
				if(locked)
				{
					unlock();
				}
			}
		}
		return removed;
	}
	
	/**
	 * Returns the index of the first equal line, or the last one under LAST, or -1. The scan stops
	 * at the first greater line, relying on sorted order.
	 */
	private int locate(Record line, List<PagedLine> lines)
	{
		Record record = null;
		int index = -1;
		if (line != null)
		{
			boolean duplicatesLast = getDuplicatesPolicy() == PagedTopicData.Duplicates.LAST;
			int i = 0;
			for(PagedLine pagedLine : getPagedLines())
			{
				record = ((PagedLineRecord)pagedLine).getRecord();
				int result = theComparator.compare(line, record);
				if (result == 0)
				{
					index = i;
					if (!duplicatesLast)
						break;
				}
				else if (result < 0)
					break;

				i++;
			}
		}
		return index;
	}
	
	/**
	 * @see PagedRecordTopicData#get(Record)
	 */
	@Override
	public Record get(Record line) throws APIException
	{
		if (!isOrdered())
		{
			throw new APIException("This method may only be used for ordered data");
		}

		Record record = null;
		Record match = null;
		if (line != null)
		{
			boolean duplicatesLast = getDuplicatesPolicy() == PagedTopicData.Duplicates.LAST;
			for(PagedLine pagedLine : getPagedLines())
			{
				record = ((PagedLineRecord)pagedLine).getRecord();
				int result = theComparator.compare(line, record);
				if (result == 0)
				{
					// Under LAST the scan continues, so the last equal record wins.
					match = record;
					if (!duplicatesLast)
						break;
				}
				else if (result < 0)
				{
					break;
				}
			}
		}
		return match;
	}
	
	/**
	 * @see PagedRecordTopicData#getLines(Record)
	 */
	@Override
	public List<Record> getLines(Record line) throws APIException
	{
		if (!isOrdered())
		{
			throw new APIException("This method may only be used for ordered data");
		}

		List<Record> lines = new ArrayList<Record>();
		if (line != null)
		{
			for(PagedLine pagedLine : getPagedLines())
			{
				Record record = ((PagedLineRecord)pagedLine).getRecord();
				// Equal lines are contiguous in sorted data, so the first greater line ends the
				// search.
				int result = theComparator.compare(line, record);
				if (result == 0)
				{
					lines.add(record);
				}
				else if (result < 0)
				{
					break;
				}
			}
		}
		return lines;
	}

}
