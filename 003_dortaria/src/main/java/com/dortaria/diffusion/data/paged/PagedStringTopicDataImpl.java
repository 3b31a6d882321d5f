package com.dortaria.diffusion.data.paged;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.paging.PagedStringTopicData;
import com.dortaria.diffusion.api.data.paging.PagedTopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDefinition;
import com.dortaria.diffusion.api.topic.TopicProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * PagedStringTopicData
 * Topic Data consisting of a dynamic list of strings.
 * 
 * This implementation uses Paged Topic Data and adds the relevant semantic layer for string lines.
 */
public final class PagedStringTopicDataImpl extends  PagedTopicDataImpl implements PagedStringTopicData 
{
	/**
	 * A null comparator means unordered mode. isOrdered depends only on this field, and it decides
	 * which add, update, get and remove overloads are allowed.
	 */
	private Comparator<String> theComparator = null;
	
	/**
	 * @param comparator Comparator to use, or null for unordered Data
	 */
	public PagedStringTopicDataImpl(Comparator<String> comparator)
	{
		theComparator = comparator;
	}	
	
	@Override
	public boolean isPagedString()
	{
		return true;
	}
	
	@Override
	public TopicDataType getType()
	{
		return TopicDataType.PAGED_STRING;
	}

	@Override
	public void populateTopicLoad(TopicMessage topicLoad) throws APIException
	{
	}

	/**
	 * Adds the field values in the Topic Load.
	 * 
	 * @param message the Topic Load
	 * @throws APIException if the data is ordered
	 * @see PagedStringTopicData#add(com.dortaria.diffusion.api.message.TopicMessage)
	 */
	@Override
	public void add(TopicMessage message) throws TimeoutException, APIException
	{
		if (isOrdered())
		{
			throw new APIException("Method may not be called for ordered data");
		}
		// Each field of the load becomes one line. An empty load adds nothing, and addLines is not
		// called.
		List<String> lines = message.asFields();
		if(!lines.isEmpty() )
		{
			List<PagedLine> pagedLines = new ArrayList<PagedLine>(lines.size());
			for (String line : lines)
			{
				pagedLines.add(new PagedLineString(line));
			}
			addLines(pagedLines);
		}
	}
	
	/**
	 * @return the index of the inserted line
	 */
	@Override
	public int add(String line) throws APIException
	{
		if (line != null)
		{
			if (isOrdered())
			{
				// The lock is taken only if this thread does not already hold it, and released
				// only if taken here. This lets update(String), which already holds the lock, call
				// this method.
				boolean locked = false;
				if(!isLockedByCurrentThread())
				{
					lock();
					locked = true;
				}
				try
				{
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
				return addLine(new PagedLineString(line));
			}
		}
		else
		{
			throw new APIException("null line");
		}
	}
	
	/**
	 * Returns the position after a linear scan of lines that are already sorted. Example: for
	 * stored strings a,c,c,e, adding c goes to index 1 by default, to index 3 under LAST, and
	 * throws under NOT_ALLOWED.
	 */
	private int insertOrderedLine(String line) throws APIException
	{
		PagedTopicData.Duplicates duplicatesPolicy = getDuplicatesPolicy();
		boolean duplicatesNotAllowed = duplicatesPolicy == PagedTopicData.Duplicates.NOT_ALLOWED;
		boolean duplicatesLast = duplicatesPolicy == PagedTopicData.Duplicates.LAST;
		
		int insertionPoint = 0;
		String string = null;		
		for(PagedLine pagedLine : getPagedLines())
		{
			string = ((PagedLineString)pagedLine).asString();
			int result = theComparator.compare(line, string);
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
		addLine(insertionPoint, new PagedLineString(line));
		return insertionPoint;
	}

	/**
	 * Data added with this method must not be for ordered data.
	 * 
	 * @throws APIException if data is ordered
	 */
	@Override
	public void add(int index, String line) throws APIException
	{
		if (isOrdered())
		{
			throw new APIException("Method may not be called for ordered data");
		}		
		if (line != null)
		{
			addLine(index, new PagedLineString(line));
		}
	}
	
	/**
	 * Data added with this method must not be for ordered data.
	 * 
	 * @throws APIException if the data is ordered
	 */
	@Override
	public void add(List<String> lines) throws TimeoutException, APIException
	{
		if (isOrdered())
		{
			throw new APIException("Method may not be called for ordered data");
		}		
		if (lines != null)
		{
			List<PagedLine> pagedLines = new ArrayList<PagedLine>();
			for (String line : lines) {
				// Null entries are skipped and a null list is ignored, so fewer lines than given
				// may be added.
				if( line != null)
				{
					pagedLines.add(new PagedLineString(line));
				}
			}
			addLines(pagedLines);		
		}
	}

	/**
	 * Data added with this method must not be for ordered data
	 * 
	 * @throws APIException if the data is ordered
	 */
	@Override
	public void add(int index, List<String> lines) throws APIException
	{
		if (isOrdered())
		{
			throw new APIException("Method may not be called for ordered data");
		}		
		if (lines!=null)
		{
			List<PagedLine> pagedLines = new ArrayList<PagedLine>();
			for (String line : lines) {
				if( line != null)
				{
					pagedLines.add(new PagedLineString(line));
				}
			}
			addLines(index, pagedLines);
		}
	}
	
	/**
	 * Data added with this method must not be for ordered data
	 * 
	 * @return true if a line was replaced
	 */
	@Override
	public boolean update(int index, String value) throws APIException
	{
		if (isOrdered())
		{
			throw new APIException("Method may not be called for ordered data");
		}		
		if (value != null)
		{
			return update(index, new PagedLineString(value));
		}
		else
		{
			// A null value deletes the line at index instead. The result is true only if remove
			// reports at least one line removed.
			return remove(index, 1) != 0;
		}
	}
	
	/**
	 * @return the string or null
	 */
	@Override
	public String get(int index)
	{
		// Every add path stores a PagedLineString, so this cast holds. A missing index gives null.
		PagedLineString line = (PagedLineString) getPagedLine(index);
		if (line != null)
		{
			return line.asString();
		}
		else
		{	
			return null;
		}
	}

	/**
	 * @return a list of strings for all lines
	 */
	@Override
	public List<String> getLines()
	{
		List<String> lines = new ArrayList<String>();
		for(PagedLine line : getPagedLines())
		{
			lines.add(((PagedLineString)line).asString());
		}
		return lines;
	}
	
	/**
	 * @return the strings for the lines within the given range.
	 */
	@Override
	public List<String> getLines(int from, int to)
	{
		List<String> lines = new ArrayList<String>();
		for(PagedLine line : getPagedLines(from, to))
		{
			lines.add(((PagedLineString)line).asString());
		}
		return lines;
	}
	
	@Override
	public boolean isOrdered()
	{
		return theComparator != null;
	}
	
	@Override
	public Comparator<String> getComparator()
	{
		return theComparator;
	}
	
	/**
	 * If a line that matches the given one already exists, it is removed by this method 
	 * and true is returned.
	 * Otherwise the returned value will be false.
	 * 
	 * @see PagedStringTopicData#update(String)
	 */
	@Override
	public boolean update(String line) throws TimeoutException, APIException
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
				// add inserts at the comparator position, so the replacement may land at a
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
	 * @return the removed string, or null if no line matched
	 * @see PagedStringTopicData#remove(String)
	 */
	@Override
	public String remove(String line) throws TimeoutException, APIException
	{
		if (!isOrdered())
		{
			throw new APIException("This method may only be used for ordered data");
		}
		String removed = null;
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
					// The string is read before removal because the index is not valid afterwards.
					removed = ((PagedLineString)list.get(index)).asString();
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
	private int locate(String line, List<PagedLine> lines)
	{
		String string = null;
		int index = -1;
		if (line != null)
		{
			boolean duplicatesLast = getDuplicatesPolicy() == PagedTopicData.Duplicates.LAST;
			int i = 0;
			for(PagedLine pagedLine : getPagedLines())
			{
				string = ((PagedLineString)pagedLine).asString();
				int result = theComparator.compare(line, string);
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
	 * @see PagedStringTopicData#get(String)
	 */
	@Override
	public String get(String line) throws APIException
	{
		if (!isOrdered())
		{
			throw new APIException("This method may only be used for ordered data");
		}

		String string = null;
		String match = null;
		if (line != null)
		{
			boolean duplicatesLast = getDuplicatesPolicy() == PagedTopicData.Duplicates.LAST;
			for(PagedLine pagedLine : getPagedLines())
			{
				string = ((PagedLineString)pagedLine).asString();
				int result = theComparator.compare(line, string);
				if (result == 0)
				{
					// Under LAST the scan continues, so the last equal string wins.
					match = string;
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
	 * @see PagedStringTopicData#getLines(String)
	 */
	@Override
	public List<String> getLines(String line) throws APIException
	{
		if (!isOrdered())
		{
			throw new APIException("This method may only be used for ordered data");
		}

		List<String> lines = new ArrayList<String>();
		if (line != null)
		{
			for(PagedLine pagedLine : getPagedLines())
			{
				String string = ((PagedLineString)pagedLine).asString();
				// Equal lines are contiguous in sorted data, so the first greater line ends the
				// search.
				int result = theComparator.compare(line, string);
				if (result == 0)
				{
					lines.add(string);
				}
				else if (result < 0)
				{
					break;
				}
			}
		}
		return lines;
	}

	@Override
	public void updateTopicDefinition(TopicDefinition topicDefinition)
	{
		super.updateTopicDefinition(topicDefinition);
		if(theComparator != null)
		{
			// Only the comparator's class name is stored; unordered data sets no comparator
			// property.
			topicDefinition.setProperty(TopicProperty.PAGED_COMPARATOR_CLASS, theComparator.getClass().getName());
		}
	}	

}
