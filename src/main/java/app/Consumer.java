/*
 * Reads string records from Kafka through a Spark Streaming direct stream and counts words in each
 * 5-second batch, writing the counts to HDFS and printing them. main builds the streaming context,
 * the constructor stores Kafka settings, topics and context, and receive wires the
 * transformations. receive must run before jssc.start(), because Spark rejects new operations once
 * a context has started.
 */
package app;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.SparkConf;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaPairDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;

import scala.Tuple2;

public class Consumer {

	private String topics;
	JavaStreamingContext jssc;
	private static final Pattern SPACE = Pattern.compile(" ");
	Map<String, Object> kafkaParams = new HashMap<>();

	public Consumer() {
	}

	/**
	 * Expects a broker address for bootstrap.servers, a comma-separated topic list and a consumer
	 * group id.
	 */
	public Consumer(String broker, String topics, String group, JavaStreamingContext jssc) {

		this.kafkaParams.put("metadata.broker.list", "localhost:2181");
		this.kafkaParams.put("bootstrap.servers", broker);
		this.kafkaParams.put("group.id", group);
		this.kafkaParams.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		this.kafkaParams.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");

		this.topics = topics;
		this.jssc = jssc;
	}

	public static void main(String[] args) throws InterruptedException {
		// Falls back to a local master with two threads only when no master is configured.
		JavaStreamingContext jssc = new JavaStreamingContext(
				new SparkConf().setAppName("Consumer").setIfMissing("spark.master", "local[2]"), Durations.seconds(5));
		new Consumer(args[0], args[1], args[2], jssc).receive();
		jssc.start();
		jssc.awaitTermination();
	}

	public void receive() {
		// Duplicate names collapse, so "a,b,a" subscribes to {a, b}.
		Set<String> topicsSet = new HashSet<>(Arrays.asList(topics.split(",")));

		final JavaInputDStream<ConsumerRecord<String, String>> stream = KafkaUtils.createDirectStream(jssc,
			LocationStrategies.PreferConsistent(), ConsumerStrategies.<String, String>Subscribe(topicsSet, kafkaParams));

		// Word count over the record values, split on single spaces
		final JavaDStream<String> lines = stream.map(record -> record.value());
		// Consecutive spaces yield empty tokens, so "a  b" gives ["a", "", "b"] and "" is counted
		// as a word.
		final JavaDStream<String> words = lines.flatMap(x -> Arrays.asList(SPACE.split(x)).iterator());
		final JavaPairDStream<String, Integer> wordMap = words.mapToPair(w -> new Tuple2<>(w, 1));
		// Sums are per batch and do not carry over between batches.
		final JavaPairDStream<String, Integer> wordCount = wordMap.reduceByKey((x, y) -> x + y);

		// Each batch writes its own output named from the prefix, the batch time and the "prova"
		// suffix.
		wordCount.saveAsHadoopFiles("hdfs://localhost:54310/spark/", "prova", Text.class, Text.class,
				TextOutputFormat.class);

		// Shows only the first ten pairs of each batch.
		wordCount.print();
	}

}
