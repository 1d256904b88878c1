/*
 * Wraps one Amazon SQS queue for sending, receiving and deleting text messages, with setup calls
 * that must come in order. newQueue() clears the client and settings and opens setup, the setters
 * store queue name, region and keys, and connect() builds a client with static credentials, checks
 * that the queue is listed and looks up its URL. The message methods need a successful connect()
 * and use the stored client and queue URL. close() shuts the client down and closes setup until
 * newQueue() is called again.
 */
package tenx.common.plumblets;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.GetQueueUrlRequest;
import com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequest;
import com.amazonaws.services.sqs.model.SendMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.SendMessageBatchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

public class SqsDataPipe
{
	private Tracer _t;
	private final String _appName;

	private String _region;
	private String _accessKey;
	private String _secretKey;
	private String _queueName;

	/**
	 * Set by newQueue() and cleared by close(); the setters and connect() throw while it is false,
	 * so a fresh instance cannot be configured before newQueue() runs.
	 */
	private boolean _newQueue = false;
	private boolean _connected = false;

	private AmazonSQS _sqsClient = null;
	private String _queueUrl;

	private static final String SQS_QUEUE_URL_SPLIT_CHAR = "/";
	/**
	 * The service returns at most ten messages per receive and accepts at most ten entries per
	 * batch send.
	 */
	private static final int SQS_MAX_NUMBER_OF_MESSAGE_CAN_RETURN = 10;
	private static final int SQS_MAX_NUMBER_OF_MESSAGES_PER_BATCH = 10;

	public SqsDataPipe(String appName)
	{
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty!!");
		_appName = appName;
		_t = new Tracer(_appName, SqsDataPipe.class.getSimpleName());
	}
	
	//Reset everything and setup to accept new queue and properties.
	public SqsDataPipe newQueue()
	{
		// The region is not cleared here, so a value set earlier stays in effect for the next
		// connect() unless set again.
		_sqsClient = null;
		_queueUrl = null;
		_queueName = null;
		_accessKey = null;
		_secretKey = null;
		
		_newQueue = true;
		_connected = false;
		
		return this;
	}

	private void throwIfNotConnected()
	{
		if (!_connected)
		{
			throw new IllegalStateException("Please call connect() successfully before calling this method!");
		}
	}
	
	private void throwIfNotNewQueue()
	{
		if (!_newQueue)
		{
			throw new IllegalStateException("Please call newQueue() to start over!");
		}
	}
	
	public SqsDataPipe setQueueName(String queueName)
	{
		throwIfNotNewQueue();
		_queueName = queueName;
		return this;
	}

	public SqsDataPipe setRegion(String region)
	{
		throwIfNotNewQueue();
		_region = region;
		return this;
	}

	public SqsDataPipe setAccessKey(String accessKey)
	{
		throwIfNotNewQueue();
		_accessKey = accessKey;
		return this;
	}
	
	public SqsDataPipe setSecretKey(String secretKey)
	{
		throwIfNotNewQueue();
		_secretKey = secretKey;
		return this;
	}
	
	private boolean doesQueueExist()
	{
		try
		{
			ListQueuesRequest queueRequest = new ListQueuesRequest();
			// A prefix match can also list queues such as orders-archive when looking for orders,
			// so full names are compared below.
			queueRequest.setQueueNamePrefix(_queueName);

			List<String> queueUrl = _sqsClient.listQueues(queueRequest).getQueueUrls();
			for (Iterator<String> iterator = queueUrl.iterator(); iterator.hasNext();)
			{
				String name = iterator.next();
				String[] parseString = name.split(SQS_QUEUE_URL_SPLIT_CHAR);
				if (_queueName.equalsIgnoreCase(parseString[4]))
				{
					return true;
				}
			}
		}
		catch (AmazonServiceException e)
		{
			// A service error whose code is the string 400 is read as the queue being absent; any
			// other service error goes to the caller.
			if ("400".equals(e.getErrorCode()))
			{
				return false;
			} else
			{
				throw e;
			}
		}

		return false;
	}
	
	public SqsDataPipe connect()
	{
		throwIfNotNewQueue();
		
		Snippets.ThrowIfNullOrEmptyString(_queueName, "queueName cannot be null or empty!");		
		Snippets.ThrowIfNullOrEmptyString(_accessKey, "accessKey cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(_secretKey, "secretKey cannot be null or empty!");
		Snippets.ThrowIfNullOrEmptyString(_region, "secretKey cannot be null or empty!");
		
		String my_name = "connect";
		GetQueueUrlRequest urlRequest;

		try
		{
			BasicAWSCredentials awsCreds = new BasicAWSCredentials(_accessKey, _secretKey);

			_sqsClient = AmazonSQSClientBuilder
							.standard()
							.withRegion(_region)
							.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
							.build();

			if (!doesQueueExist())
			{
				throw new IllegalArgumentException("Given queue '" + _queueName + "' does not exists or you do not have permission to access!");
			}

			urlRequest = new GetQueueUrlRequest();
			urlRequest.setQueueName(_queueName);

			_queueUrl = _sqsClient.getQueueUrl(urlRequest).getQueueUrl();
			_connected = true;
		}
		catch (Exception e)
		{
			// Any failure, including the missing-queue case, is logged, leaves the pipe
			// unconnected and is rethrown.
			_t.error(my_name, e);
			_connected = false;
			throw e;
		}

		_t.info(my_name, "Created a new AWS SQS service connection!");
		_connected = true;
		return this;
	}

	public List<Message> getMessages(int visibilityTimeOutInSeconds, int waitTimeOutInSeconds) throws Exception
	{
		String my_name = "getMessages";
		throwIfNotConnected();
		
		try
		{
			ReceiveMessageRequest rMReq = new ReceiveMessageRequest(_queueUrl);
			// The visibility timeout hides received messages from other receivers for that many
			// seconds; a wait time above zero makes the call long-poll until a message arrives or
			// the time is up, and the returned list can be empty.
			rMReq.withMaxNumberOfMessages(SQS_MAX_NUMBER_OF_MESSAGE_CAN_RETURN).withVisibilityTimeout(visibilityTimeOutInSeconds).withWaitTimeSeconds(waitTimeOutInSeconds);
			return _sqsClient.receiveMessage(rMReq).getMessages();
		}
		catch (Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}

	public void sendMessage(String message) throws Exception
	{
		String my_name = "sendMessage";
		throwIfNotConnected();
		
		Snippets.ThrowIfNull(message, "'message' cannot be null!");
		
		try
		{
			// A single message goes through the batch path as a batch of one, so a refused message
			// throws the same way.
			sendMessages(Arrays.asList(message));
		}
		catch (Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}

	/**
	 * Messages go out in batch requests of at most ten. An empty list sends nothing, and a message
	 * that the service refuses throws.
	 */
	public void sendMessages(List<String> messages)
	{
		String my_name = "sendMessages";
		throwIfNotConnected();
		
		Snippets.ThrowIfNull(messages, "'messages' cannot be null!");
		
		try
		{
			Collection<SendMessageBatchRequestEntry> msgReqCollection = new ArrayList<SendMessageBatchRequestEntry>();
			SendMessageBatchRequestEntry mReq;

			// The counter is one more than the number of messages read so far, and it also gives
			// each entry an id such as msg_id_1, unique within its batch because it keeps growing
			// across batches.
			int i = 1;
			for (String m : messages)
			{
				mReq = new SendMessageBatchRequestEntry();
				mReq.setId("msg_id_" + i);
				mReq.setMessageBody(m);
				msgReqCollection.add(mReq);
				i++;

				// The service takes at most ten entries in one batch, so each full batch, and the
				// last one, is sent at once.
				if (msgReqCollection.size() == SQS_MAX_NUMBER_OF_MESSAGES_PER_BATCH || i > messages.size())
				{
					SendMessageBatchRequest batchReq = new SendMessageBatchRequest().withQueueUrl(_queueUrl).withEntries(msgReqCollection);
					SendMessageBatchResult batchRes = _sqsClient.sendMessageBatch(batchReq);
					// Entries the service refuses come back in the result, not as an exception.
					if (!batchRes.getFailed().isEmpty())
					{
						// Batches sent before this one stay sent; the throw only stops the
						// remaining messages.
						throw new IllegalStateException(batchRes.getFailed().size() + " message(s) were not sent: "
								+ batchRes.getFailed().get(0).getCode() + " " + batchRes.getFailed().get(0).getMessage());
					}
					msgReqCollection = new ArrayList<SendMessageBatchRequestEntry>();
				}
			}
		}
		catch (Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}

	public void deleteMessage(String receipt) throws Exception
	{
		String my_name = "deleteMessage";
		throwIfNotConnected();
		
		Snippets.ThrowIfNullOrEmptyString(receipt, "'receipt' can not be null or empty!");
		
		try
		{
			// The receipt handle comes from a Message returned by getMessages(); deleting by it
			// removes that received message from the queue.
			_sqsClient.deleteMessage(new DeleteMessageRequest()
							.withQueueUrl(_queueUrl)
							.withReceiptHandle(receipt));
		}
		catch (Exception e)
		{
			_t.error(my_name, e);
			throw e;
		}
	}
	
	public void close()
	{
		String my_name = "close";
		// Calling close() again, or before connect(), skips the shutdown and only resets the
		// flags.
		if (_sqsClient != null)
		{
			_sqsClient.shutdown();
			_sqsClient = null;
		}
		
		_newQueue = false;
		_connected = false;
		
		_t.info(my_name, "Closed Connection!");
	}
}
