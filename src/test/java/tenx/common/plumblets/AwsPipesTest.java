package tenx.common.plumblets;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.waiters.WaiterUnrecoverableException;

import standins.StandIns;

/** S3DataPipe (S3Proxy), SqsDataPipe (ElasticMQ) and EmrServicePipe (EMR stand-in) at the AWS hosts of us-east-1. */
class AwsPipesTest
{
	private static final String KEY = "AKIASTANDIN0000000000";
	private static final String SECRET = "standin/secret/key/0000000000000000000000";

	@TempDir
	Path dir;

	@BeforeAll
	static void standIns() throws Exception
	{
		StandIns.start();
	}

	private static S3DataPipe s3(String bucket) throws Exception
	{
		return new S3DataPipe("test").newBucket().setBucketName(bucket).setRegion("us-east-1").setAccessKey(KEY).setSecretKey(SECRET).connect();
	}

	@Test
	void s3UploadsListsReadsDownloadsMovesAndDeletes() throws Exception
	{
		assertThrows(IllegalArgumentException.class, () -> s3("plumblets-missing"));
		S3DataPipe pipe = s3("plumblets-data");
		File local = dir.resolve("day.csv").toFile();
		Files.writeString(local.toPath(), "d,n\n2024-01-01,3\n");
		pipe.uploadFile(local, "/reports/2024/day.csv");
		pipe.uploadFile(local, "reports/summary.csv");
		pipe.uploadFile(local, "reports/2025/q1/day.csv");

		assertEquals(Arrays.asList("reports/summary.csv"), pipe.listFiles("reports"));
		assertEquals(Arrays.asList("reports/2024/", "reports/2025/"), pipe.listSubFolders("/reports/"));
		assertEquals("d,n\n2024-01-01,3\n", new String(pipe.readFile("reports/2024/day.csv").readAllBytes(), StandardCharsets.UTF_8));
		File back = dir.resolve("back.csv").toFile();
		pipe.downloadFile("reports/summary.csv", back);
		assertEquals(Files.readString(local.toPath()), Files.readString(back.toPath()));

		pipe.moveFile("reports/summary.csv", "plumblets-archive", "old/summary.csv");
		assertTrue(pipe.listFiles("reports").isEmpty());
		assertEquals(Arrays.asList("old/summary.csv"), s3("plumblets-archive").listFiles("old/"));
		pipe.deleteFile("reports/2024/day.csv");
		assertEquals(Arrays.asList("reports/2025/"), pipe.listSubFolders("reports"));
	}

	@Test
	void sqsSendsReceivesAndDeletes() throws Exception
	{
		assertThrows(IllegalArgumentException.class,
				() -> new SqsDataPipe("test").newQueue().setQueueName("no-such-queue").setRegion("us-east-1").setAccessKey(KEY).setSecretKey(SECRET).connect());
		SqsDataPipe pipe = new SqsDataPipe("test").newQueue().setQueueName("plumblets-events").setRegion("us-east-1").setAccessKey(KEY)
				.setSecretKey(SECRET).connect();
		// More than the ten messages one batch may carry.
		List<String> sent = new ArrayList<>();
		for (int i = 1; i <= 12; i++)
		{
			sent.add("message " + i);
		}
		pipe.sendMessages(sent);
		Set<String> bodies = new HashSet<>();
		for (int i = 0; i < 10 && bodies.size() < 12; i++)
		{
			for (Message m : pipe.getMessages(30, 1))
			{
				bodies.add(m.getBody());
				pipe.deleteMessage(m.getReceiptHandle());
			}
		}
		assertEquals(new HashSet<>(sent), bodies);
		IllegalStateException refused = assertThrows(IllegalStateException.class, () -> pipe.sendMessages(Arrays.asList("bell \u0007")));
		assertTrue(refused.getMessage().startsWith("1 message(s) were not sent"));
		assertTrue(pipe.getMessages(0, 0).isEmpty());
		pipe.close();
	}

	private static EmrServicePipe cluster(String... stepNames)
	{
		return cluster(new EmrServicePipe("test"), stepNames);
	}

	private static EmrServicePipe cluster(EmrServicePipe pipe, String... stepNames)
	{
		pipe.newCluster().setAccessKey(KEY).setSecretKey(SECRET).setRegion("us-east-1")
				.setClusterName("nightly").setServiceRole("EMR_DefaultRole").setFlowRole("EMR_EC2_DefaultRole")
				.setS3UrlforLog("s3://plumblets-data/logs/").setAmiVersion("3.11.0").setEc2Key("ops").setHadoopVersion("2.4.0")
				.setMasterInstanceType("m3.xlarge").setWorkerInstanceType("m3.xlarge").setInstanceCount(2);
		for (String name : stepNames)
		{
			pipe.setSteps(new StepConfig(name, new HadoopJarStepConfig("s3://plumblets-data/jobs/job.jar")));
		}
		return pipe;
	}

	@Test
	void emrRunsUntilTerminationAsynchronouslyAndSurfacesAFailingStep() throws Exception
	{
		EmrServicePipe pipe = new EmrServicePipe("test");
		cluster(pipe, "copy-input").keepClusterAlive().onAsynchronousMode().execute();
		// newCluster() drops keepClusterAlive(), so this cluster ends after its steps.
		assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> cluster(pipe, "copy-input", "aggregate-daily").enableDebugging().execute());
		assertThrows(WaiterUnrecoverableException.class, () -> cluster("copy-input", "broken-step").execute());
	}

	@Test
	void emrValidationRefusesFewInstancesAndNoSteps()
	{
		assertThrows(IllegalArgumentException.class, () -> cluster().setInstanceCount(1));
		Exception e = assertThrows(IllegalArgumentException.class, () -> cluster().execute());
		assertTrue(e.getMessage().contains("steps"));
	}
}
