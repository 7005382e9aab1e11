/*
 * Checks word counting end to end: it starts embedded HDFS and Kafka through Services, attaches a
 * Consumer to a Spark streaming context with one-second batches, sends one sentence, and then
 * polls HDFS until the counts appear. receive() must come before jssc.start(), because Spark
 * accepts no new streams once the context has started.
 */
package app;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.SparkConf;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.junit.Test;

public class ConsumerTest {

	@Test
	public void countsWordsIntoHdfs() throws Exception {
		Services.start("words");
		JavaStreamingContext jssc = new JavaStreamingContext(
				new SparkConf().setAppName("ConsumerTest").setMaster("local[2]"), Durations.seconds(1));
		new Consumer(Services.kafka.brokerAddress(), "words", "test", jssc).receive();
		jssc.start();
		Services.kafka.sendMessages("words", new String[] { "to be or not to be" });
		FileSystem fs = Services.hdfs.getFileSystem();
		String read = "";
		// Polls once a second and stops early once "not" shows up, giving up after 30 tries.
		for (int i = 0; i < 30 && !read.contains("not"); i++) {
			Thread.sleep(1000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileStatus[] parts = fs.globStatus(new Path("/spark/*/part-*"));
			for (FileStatus part : parts)
				fs.open(part.getPath()).transferTo(out);
			read = out.toString();
		}
		jssc.stop();
		// "to be or not to be" has "to" twice and "not" once; the text read is the failure
		// message.
		assertTrue(read, read.contains("to\t2") && read.contains("not\t1"));
	}
}
