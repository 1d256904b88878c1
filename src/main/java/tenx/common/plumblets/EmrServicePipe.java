package tenx.common.plumblets;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduceClientBuilder;
import com.amazonaws.services.elasticmapreduce.model.ActionOnFailure;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;
import com.amazonaws.services.elasticmapreduce.model.JobFlowInstancesConfig;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowRequest;
import com.amazonaws.services.elasticmapreduce.model.RunJobFlowResult;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.util.StepFactory;
import com.amazonaws.services.elasticmapreduce.waiters.AmazonElasticMapReduceWaiters;
import com.amazonaws.waiters.Waiter;
import com.amazonaws.waiters.WaiterParameters;
import com.amazonaws.waiters.WaiterTimedOutException;
import com.amazonaws.waiters.WaiterUnrecoverableException;

import java.util.ArrayList;
import java.util.List;

import tenx.common.utils.Snippets;
import tenx.common.utils.logs.Tracer;

/**
 * A wrapper class to encapsulate interactions with AWS Elastic Map Reduce
 * service using AWS SDK for java.
 *
 *
 */
public class EmrServicePipe {

	/**
	 * Used as the class name in trace output.
	 */
	private final String CLASS_NAME = "EmrServicePipe";

	// config parameters
	private String _region;
	private String _accessKey;
	private String _secretKey;
	private String _serviceRole;
	private String _serviceFlowRole;
	private String _ec2Key;
	private String _clusterName;
	private String _logFilePath;
	private String _amiVersion;
	private String _hadoopVersion;
	private String _masterInstanceType;
	private String _workerInstanceType;
	/**
	 * Zero after newCluster(); execute() refuses anything below 2, so this must be set before
	 * launching.
	 */
	private int _instanceCount;
	/**
	 * Stays null until newCluster() runs, so newCluster() must be called before setSteps() or
	 * execute().
	 */
	private List<StepConfig> _steps;
	private boolean _debugModeOn;
	private boolean _keepClusterAlive = false;
	private boolean _launchAsynchronously;

	private Tracer _t;
	private final String _appName;

	/**
	 * Instantiates a new EmrServicePipe object.
	 *
	 * @param appName
	 *            Name of the calling application
	 */
	public EmrServicePipe(String appName) {
		Snippets.ThrowIfNullOrEmptyString(appName, "appName cannot be null or empty !!");
		_appName = appName;
		_t = new Tracer(_appName, CLASS_NAME);
	}

	/**
	 * Resets all parameters to configure a new cluster.
	 *
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe newCluster() {
		// Starts each cluster from empty settings and a fresh step list, so steps from an earlier
		// cluster are not launched again.
		resetAllParameters();
		return this;
	}

	private void resetAllParameters() {
		_accessKey = null;
		_clusterName = null;
		_debugModeOn = false;
		_amiVersion = null;
		_ec2Key = null;
		_hadoopVersion = null;
		_launchAsynchronously = false;
		_keepClusterAlive = false;
		_logFilePath = null;
		_masterInstanceType = null;
		_workerInstanceType = null;
		_region = null;
		_secretKey = null;
		_instanceCount = 0;
		_serviceFlowRole = null;
		_serviceRole = null;
		_steps = new ArrayList<>();
	}

	/**
	 * Sets the AWS access key.
	 *
	 * @param key
	 *            AWS access key
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setAccessKey(String key) {
		Snippets.ThrowIfNullOrEmptyString(key, "key cannot be null or empty !!");
		_accessKey = key;
		return this;
	}

	/**
	 * Sets the instance count.
	 *
	 * @param count the number of EC2 instances to be used in the cluster
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setInstanceCount(int count) {
		// The same lower bound of 2 is checked again in validateParameters(), which also catches a
		// count that was never set.
		Snippets.ThrowIfLessThan(2, count);
		_instanceCount = count;
		return this;
	}

	/**
	 * Sets the AWS secret key.
	 *
	 * @param key the AWS secret key for the AWS account
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setSecretKey(String key) {
		Snippets.ThrowIfNullOrEmptyString(key, "key cannot be null or empty !!");
		_secretKey = key;
		return this;
	}

	/**
	 * Sets the AWS region.
	 *
	 * @param region the AWS regions (for example : us-east-1, us-west-2 etc.)
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setRegion(String region) {
		Snippets.ThrowIfNullOrEmptyString(region, "region cannot be null or empty !!");
		_region = region;
		return this;
	}

	/**
	 * Sets the cluster name.
	 *
	 * @param name Name of the cluster
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setClusterName(String name) {
		Snippets.ThrowIfNullOrEmptyString(name, "name cannot be null or empty !!");
		_clusterName = name;
		return this;
	}

	/**
	 * Sets the EMR service role.
	 *
	 * @param serviceRole
	 *            the built in role 'EMR' for distributed applications running on
	 *            it
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setServiceRole(String serviceRole) {
		Snippets.ThrowIfNullOrEmptyString(serviceRole, "serviceRole cannot be null or empty !!");
		_serviceRole = serviceRole;
		return this;
	}

	/**
	 * Sets the EMR service flow role.
	 *
	 * @param flowRole
	 *            the default role 'EMR_EC2_DefaultRole' for EMR service
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setFlowRole(String flowRole) {
		Snippets.ThrowIfNullOrEmptyString(flowRole, "flowRole cannot be null or empty !!");
		_serviceFlowRole = flowRole;
		return this;
	}

	/**
	 * Sets the S3 url for log file.
	 *
	 * @param s3Url
	 *            the output path to a supported Amazon S3 filesystem for logfiles,
	 *            such as "s3n://example.bucket/system/logs". This parameter is
	 *            available only if you have set up an AWS account correctly
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setS3UrlforLog(String s3Url) {
		Snippets.ThrowIfNullOrEmptyString(s3Url, "s3Url cannot be null or empty !!!");
		_logFilePath = s3Url;
		return this;
	}

	/**
	 * Sets the Amazon Machine Image (AMI) version.
	 *
	 * @param amiVersion
	 *            A specification of the version of the Amazon Machine Image (AMI)
	 *            to use for EC2 instances. Either this property or HadoopVersion is
	 *            valid, but this property takes precedence
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setAmiVersion(String amiVersion) {
		Snippets.ThrowIfNullOrEmptyString(amiVersion, "amiVersion cannot be null or empty !!");
		_amiVersion = amiVersion;
		return this;
	}

	/**
	 * Sets Amazon EC2 key pair name.
	 *
	 * @param ec2Key
	 *            Amazon EC2 key pair name
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setEc2Key(String ec2Key) {
		Snippets.ThrowIfNullOrEmptyString(ec2Key, "ec2Key cannot be null or empty !!");
		_ec2Key = ec2Key;
		return this;
	}

	/**
	 * Sets hadoop version for the cluster.
	 *
	 * @param version
	 *            Hadoop version
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setHadoopVersion(String version) {
		Snippets.ThrowIfNullOrEmptyString(version, "version cannot be null or empty !!");
		_hadoopVersion = version;
		return this;
	}

	/**
	 * Sets Amazon EC2 instance type of the master nodes.
	 *
	 * @param instanceType
	 *            Amazon EC2 instance type of the master nodes (typically m1.small,
	 *            c1.xlarge, etc)
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setMasterInstanceType(String instanceType) {
		Snippets.ThrowIfNullOrEmptyString(instanceType, "instanceType cannot be null or empty !!");
		_masterInstanceType = instanceType;
		return this;
	}

	/**
	 * Sets Amazon EC2 instance type of the worker nodes. If not set, all nodes use
	 * the same MasterInstanceType.
	 *
	 * @param instanceType
	 *            Amazon EC2 instance type of the worker nodes (typically m1.small,
	 *            c1.xlarge, etc). If not set, all nodes use the same
	 *            MasterInstanceType.
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setWorkerInstanceType(String instanceType) {
		Snippets.ThrowIfNullOrEmptyString(instanceType, "instanceType cannot be null or empty !!");
		_workerInstanceType = instanceType;
		return this;
	}

	/**
	 * Boolean flag to indicate whether to keep cluster alive or not.
	 *
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe keepClusterAlive() {
		_keepClusterAlive = true;
		return this;
	}

	/**
	 * Boolean flag to indicate whether to launch the cluster asynchronously or not.
	 *
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe onAsynchronousMode() {
		_launchAsynchronously = true;
		return this;
	}

	/**
	 * On debug mode if the AWS accounts has debugging enabled.
	 *
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe enableDebugging() {
		_debugModeOn = true;
		return this;
	}

	/**
	 * Sets the steps to be executed in the cluster.
	 *
	 * @param steps
	 *            Type safe single list of steps
	 * @return current EmrServicePipe object
	 */
	public EmrServicePipe setSteps(StepConfig... steps) {
		Snippets.ThrowIfNull(steps, "steps cannot be null !!");
		// Steps are appended, not replaced: repeated calls add to the list in call order, and that
		// order is the order in the request. Individual elements are not checked for null.
		for (StepConfig s : steps) {
			_steps.add(s);
		}
		return this;
	}

	/**
	 * Every setting execute() passes to the request is required here except the worker instance
	 * type, which is passed as is and may be null.
	 */
	private void validateParameters() throws Exception {
		Snippets.ThrowIfNullOrEmptyString(_accessKey, "Access key cannot be null or empty !!");
		// Catches a count left at its reset value of 0 when setInstanceCount() was never called.
		if (_instanceCount < 2)
			throw new Exception("Minimum 2 instnaces are required to launch EMR cluster");
		Snippets.ThrowIfNullOrEmptyString(_secretKey, "key cannot be null or empty !!");
		Snippets.ThrowIfNullOrEmptyString(_region, "region cannot be null or empty !!");
		Snippets.ThrowIfNullOrEmptyString(_clusterName, "Cluster name cannot be null or empty !!");
		Snippets.ThrowIfNullOrEmptyString(_serviceRole, "serviceRole cannot be null or empty !!");
		Snippets.ThrowIfNullOrEmptyString(_serviceFlowRole, "Service flow Role cannot be null or empty !!");
		Snippets.ThrowIfNullOrEmptyString(_logFilePath, "s3 log Url cannot be null or empty !!!");
		Snippets.ThrowIfNullOrEmptyString(_amiVersion, "amiVersion cannot be null or empty !!");
		Snippets.ThrowIfNullOrEmptyString(_ec2Key, "ec2Key cannot be null or empty !!");
		Snippets.ThrowIfNullOrEmptyString(_hadoopVersion, "Hadoop version cannot be null or empty !!");
		Snippets.ThrowIfNullOrEmptyString(_masterInstanceType, "Master instance type cannot be null or empty !!");
		Snippets.ThrowIfNullOrEmptyCollection(_steps, "Emr steps cannot be null or empty !!");
	}

	/**
	 * Launches EMR cluster.
	 *
	 * @return current EmrServicePipe object
	 * @throws Exception
	 *             Throws exception containing detailed error message
	 */
	public EmrServicePipe execute() throws Exception {
		String my_name = "execute";

		// init client
		AmazonElasticMapReduce emr = null;

		// Any exception leaves the try through the finally block, so the client is shut down on
		// every path, success or failure.
		try {

			// validate parameters
			_t.debug(my_name, "Validating the input parameters...");
			// Validation runs before any client is built, so missing settings fail without a call
			// to AWS.
			validateParameters();
			_t.debug(my_name, "done..");

			// build client
			_t.debug(my_name, "Building the EMR client...");
			// Static credentials from the configured keys are used instead of the default provider
			// chain.
			BasicAWSCredentials awsCreds = new BasicAWSCredentials(_accessKey, _secretKey);
			AmazonElasticMapReduceClientBuilder builder = AmazonElasticMapReduceClientBuilder.standard();
			builder.withRegion(_region).withCredentials(new AWSStaticCredentialsProvider(awsCreds));
			emr = builder.build();
			_t.debug(my_name, "done..");

			_t.debug(my_name, "lauching EMR cluster...");

			// enable debugging if requested
			List<StepConfig> steps = new ArrayList<>(_steps);
			if (_debugModeOn) {
				// The service's own scripts lie in the region's bucket, e.g. region "us-east-1" gives
				// "us-east-1.elasticmapreduce".
				StepFactory stepFactory = new StepFactory(_region + ".elasticmapreduce");
				StepConfig enableDebugging = new StepConfig().withName("Enable Debugging")
						.withActionOnFailure(ActionOnFailure.TERMINATE_JOB_FLOW)
						.withHadoopJarStep(stepFactory.newEnableDebuggingStep());
				// Inserted at index 0 so debugging is enabled before any user step runs, in this
				// launch's copy of the steps. TERMINATE_JOB_FLOW ends the whole cluster if this step
				// fails.
				steps.add(0, enableDebugging);
			}

			// add all configurations
			RunJobFlowRequest request = new RunJobFlowRequest().withName(_clusterName).withSteps(steps)
					.withServiceRole(_serviceRole).withJobFlowRole(_serviceFlowRole).withLogUri(_logFilePath)
					.withAmiVersion(_amiVersion).withInstances(new JobFlowInstancesConfig()
							.withEc2KeyName(_ec2Key).withHadoopVersion(_hadoopVersion).withInstanceCount(_instanceCount)
							.withKeepJobFlowAliveWhenNoSteps(_keepClusterAlive)
							.withMasterInstanceType(_masterInstanceType).withSlaveInstanceType(_workerInstanceType));

			// launch the cluster
			RunJobFlowResult res = emr.runJobFlow(request);

			_t.debug(my_name, "done...");

			// prepare
			DescribeClusterRequest describeRequest = new DescribeClusterRequest();
			// The job flow id returned by runJobFlow is the cluster id that the waiter polls.
			describeRequest.setClusterId(res.getJobFlowId());

			// if we don't want to launch on Asynchronous mode
			// we have to wait till cluster termonation
			if (!_launchAsynchronously) {
				// With keepClusterAlive() the cluster does not end after its steps, so this wait
				// lasts until the cluster is terminated elsewhere or the waiter times out.
				_t.debug(my_name, "Waiting for cluster termination...");

				AmazonElasticMapReduceWaiters waiters = emr.waiters();
				Waiter<DescribeClusterRequest> wt = waiters.clusterTerminated();
				WaiterParameters<DescribeClusterRequest> parm = new WaiterParameters<DescribeClusterRequest>(
						describeRequest);
				// Blocks until the cluster reaches the terminated state; a timeout or an
				// unrecoverable state ends up in the catch blocks below.
				wt.run(parm);

				_t.debug(my_name, "completed...");
			}

			// In asynchronous mode this returns right after the launch while the cluster keeps
			// running on the service side.
			return this;
		} catch (WaiterUnrecoverableException e) {
			// Every failure is logged and rethrown unchanged. The specific catches must stay above
			// catch (Exception); below it they would be unreachable and would not compile.
			_t.error(my_name, e);
			throw (e);
		} catch (WaiterTimedOutException e) {
			_t.error(my_name, e);
			throw (e);
		} catch (AmazonServiceException e) {
			_t.error(my_name, e);
			throw (e);
		} catch (Exception e) {
			_t.error(my_name, e);
			throw (e);
		} finally {
			// Shutting down only releases the local client; a launched cluster is not stopped by
			// it.
			if (emr != null)
				emr.shutdown();
		}

	}

}
