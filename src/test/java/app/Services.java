// Real Kafka and HDFS at localhost:54310, from their Maven packages, for Consumer.
package app;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.spark.streaming.kafka010.KafkaTestUtils;

public class Services {

	/**
	 * Stays null until start() runs.
	 */
	static MiniDFSCluster hdfs;
	static KafkaTestUtils kafka = new KafkaTestUtils();

	static void start(String topic) throws Exception {
		// The fixed name node port lets HDFS be reached at a known address.
		hdfs = new MiniDFSCluster.Builder(new Configuration()).nameNodePort(54310).build();
		// Setup has to finish before the topic can be created on the broker.
		kafka.setup();
		kafka.createTopic(topic);
	}

	/**
	 * Takes the topic from args[0] and sends each stdin line to it as one message until end of
	 * input.
	 */
	public static void main(String[] args) throws Exception {
		start(args[0]);
		System.out.println("Kafka broker at " + kafka.brokerAddress());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			kafka.sendMessages(args[0], new String[] { line });
	}
}
