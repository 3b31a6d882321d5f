package com.dortaria.diffusion.publishers.doc;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.ClientListener;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Publish an index of the manual.
 * This allows clients to search the manual for a term and receive back
 * all the paths which contain the term.<br/>
 * The index is a Lucene index of the files from the manual.<br/>
 * Lucene returns a collection of {@link org.apache.lucene.document.Document} objects.
 * These are translated into records of a topic message and pushed back to the client.<br/>
 * <b>A default client listener monitors for a client to fetch a resource below the root node.
 * This saves having to register a client listener with matching topic name mask</b>
 * @see com.dortaria.diffusion.api.publisher.Publisher
 */
public class ManualIndex extends com.dortaria.diffusion.api.publisher.Publisher
{
	/** Root topic */
	public static final String TOPIC_ROOT = "ManualIndex";

	/** maximum number of results returned from a search */
	private int theSearchResultCount = 10;

	/** default listener  */
	private ClientListener theDefaultListener;
	
	/** Lucene searcher */
	private IndexSearcher theSearcher;

	/** Lucene query parser */
	private QueryParser theQueryParser;

	/**
	 * Registers a subscription/fetch default listener
	 */
	@Override
	protected void initialLoad() throws APIException
	{
		//*** check the parameters have been set
		String indexPath = getProperty("index");
		// With no "index" property the path is relative to the working directory.
		if(indexPath == null || indexPath.length() == 0)
		{
			indexPath = "../docs/index";
		}
		File indexDir = new File(indexPath);
		if(!indexDir.exists() || !indexDir.isDirectory())
		{
			// When there is no index directory, the root topic is removed and no listener is
			// registered, so nothing is served.
			removeTopic(TOPIC_ROOT);
			return;
		}
		try
		{
			theSearcher = new IndexSearcher(FSDirectory.open(indexDir));
			Analyzer analyzer = new StandardAnalyzer(Version.LUCENE_33);
			// Queries run against the "contents" field, using the Lucene 3.3 API.
			theQueryParser = new QueryParser(Version.LUCENE_33, "contents", analyzer);
		}
		catch(IOException ex)
		{
			throw new APIException("Unable to load Lucene analyzer", ex);
		}

		// The "count" property replaces the default of 10 results.
		theSearchResultCount = getIntegerProperty("count");
		
		//*** Ensure we have a root topic
		if(getTopic(TOPIC_ROOT) == null)
		{
			addTopic(TOPIC_ROOT);
		}
		
		//*** Listen for fetches of topics below the root
		theDefaultListener = new ManualDefaultListener();
		// This listener gets invalid fetches for every topic, not only those under TOPIC_ROOT.
		Publishers.addEventListener(theDefaultListener);
	}

	/**
	 * We can be stopped when there is are no clients subscribed at any level
	 * to our topic or the topics below.
	 * @return
	 */
	@Override
	protected boolean isStoppable()
	{
		return true;
	}

	/**
	 * Stops listening for fetches
	 */
	@Override
	protected void publisherRemoved() throws APIException
	{
		if(theDefaultListener != null)
		{
			Publishers.removeEventListener(theDefaultListener);
		}
	}

	/**
	 * If the client is fetching the root then we load the "OK" string as a hint of being ready
	 * to process queries. Since there are no topics in the tree below the root we must generate
	 * the fetch reply and send it here.
	 * If the client fetches for its index request it will not register with the subscription handler
	 * and so the default listener is used to respond to the fetch.
	 */
	@Override
	protected TopicMessage fetchForClient(Client client, Topic topic, List<String> headers) throws APIException
	{
		logInfo("fetchForClient("+client.getClientID()+", "+topic.getName()+")");
		// Only the root answers "OK". Returning null for other topics lets default fetch handling
		// go on.
		if(topic.getName().equals(TOPIC_ROOT))
		{
			//*** create a generic topic message
			TopicMessage msg = topic.createLoadMessage();
			msg.put("OK");

			return msg;
		}
		//*** else allow automated processing to continue
		return null;
	}

	/**
	 * We can process subscriptions for the root topic. If it is loaded then all is well.
	 * Otherwise generate and send the load message.
	 */
	@Override
	protected void subscription(Client client, Topic topic, boolean loaded) throws APIException
	{
		// If the topic was not loaded, the "OK" load message is sent straight to this client.
		if(!loaded)
		{
			//*** create a generic topic message
			TopicMessage msg = topic.createLoadMessage();
			msg.put("OK");

			client.send(msg);
		}
	}

	//*******************************************************************************//
	
	/**
	 * Provide the default listener to the publish service.
	 * <b>The listener will receive all fetch requests for the entire path tree.
	 * A filter is used to allow only those for the correct index to be processed.</b>
	 */
	private class ManualDefaultListener extends DefaultClientListener
	{
		/**
		 * Client has fetched a topic that does not exist. Generate a fetch reply with some data.
		 */
		@Override
		public void clientFetchInvalid(Client client, String topicName, List<String> headers)
		{
			logFine("clientFetchInvalid("+client.getClientID()+", "+topicName+")");

			//*** Filter all requests to the index's root
			if(!topicName.startsWith(TOPIC_ROOT+"/"))
			{
				// Fetches outside "ManualIndex/" belong to other publishers and are ignored.
				return;
			}
			
			// TOPIC_ROOT has no slash, so the first one ends it. "ManualIndex/foo/bar" gives the
			// term "foo/bar".
			int idx = topicName.indexOf('/');
			if(idx == -1)
			{
				return;
			}
			String term = topicName.substring(idx + 1);

			TopicMessage message = getResultsMessage(topicName, term);
			if(message == null)
			{
				return;
			}
			try
			{
				if(!client.sendFetchReply(message, headers))
				{
					logInfo("Send failed");
				}
			}
			catch(APIException ex)
			{
				logWarning("Unable to send response message", ex);
			}
		}

		/**
		 * Generate a topic message containing the search results message.
		 * @param topicName
		 * @param searchTerm
		 * @return
		 */
		private TopicMessage getResultsMessage(String topicName, String searchTerm)
		{
			// This stays null if parsing or searching fails. The error is only logged.
			TopicMessage message = null;
			try
			{
				Query query = theQueryParser.parse(searchTerm);
				// At most theSearchResultCount hits are returned, best score first.
				TopDocs results = theSearcher.search(query, theSearchResultCount);
				ScoreDoc[] hits = results.scoreDocs;

				message = createLoadMessage(topicName, 2048);
				for(int i = 0; i < hits.length; i++)
				{
					Document doc = theSearcher.doc(hits[i].doc);
					// Each hit becomes one record of score, path and title.
					message.putRecords(new Record(""+hits[i].score, doc.get("path"), doc.get("title")));
				}
			}
			catch(Throwable t)
			{
				logWarning("Unable to process result messages" + t.getLocalizedMessage(), t);
			}
			return message;
		}
	}
}
