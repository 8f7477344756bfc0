package a100.redgate;

import a100.redgate.XTables.RequestDomains;
import a100.redgate.mr.util.Utils_HDFS;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings({ "deprecation" })
public class BatchV2 extends Configured implements Tool
{
	public static enum COUNTER_DEBUG {
		LINE_PARSE_ERROR, HBASE_EXP
	}

	public static class XMapper extends Mapper<Object, Text, Text, IntWritable> {

		private final Text text = new Text();
		private final static IntWritable ONE = new IntWritable(1);

		@Override
		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {

			String keyStr = genKeyStr(value.toString());
			
			if (keyStr != null) {
				text.set(keyStr);
				context.write(text, ONE);
				
				return;
			}

			context.getCounter(COUNTER_DEBUG.LINE_PARSE_ERROR).increment(1L);
			

		}

		String genKeyStr(String row) {
			String[] fields = row.split("\u0001");
			if (fields.length < 6) {
				return null;
			}

			// UniqueId , DomainName , date

			String UniqueId = fields[1].trim();
			String DomainName = fields[2].trim();
			String DumpTime = fields[5].trim();
			if (UniqueId.equals("") || UniqueId.equalsIgnoreCase("null")) {
				return null;
			}
			if (DomainName.equals("") || DomainName.equals("null")) {
				return null;
			}
			if (DumpTime.equals("") || DumpTime.equals("null")) {
				return null;
			}
			if (DumpTime.length() < 10) {
				return null;
			}
			
			String DumpDate = DumpTime.substring(0,10);
			if (DumpDate.matches("\\d{4}-\\d{2}-\\d{2}") == false )
				return null;
			

			return new StringBuilder().append(DumpDate).append("_").append(UniqueId).append("_").append(DomainName).toString();
		}

	}

	public static class XReducerCombiner extends Reducer<Text, IntWritable, Text, IntWritable> {

		private final IntWritable totalCount = new IntWritable();

		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			int reqCount = 0;
			for (Iterator<IntWritable> it = values.iterator(); it.hasNext();) {
				reqCount += it.next().get();
			}
			totalCount.set(reqCount);
			context.write(key, totalCount);
		}
	}

	public static class XTableReducer extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {

		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();
			}

			String row = key.toString();
			String[] parts = row.split("_");

			Put put = new Put(Bytes.toBytes(row));
			put.add(RequestDomains.domains.bytes, RequestDomains.DumpDate.bytes,
					Bytes.toBytes(parts[0]));
			put.add(RequestDomains.domains.bytes, RequestDomains.UserID.bytes,
					Bytes.toBytes(parts[1]));
			put.add(RequestDomains.domains.bytes, RequestDomains.DomainName.bytes,
					Bytes.toBytes(parts[2]));
			put.add(RequestDomains.domains.bytes, RequestDomains.ReqCount.bytes,
					Bytes.toBytes(reqCount));
			context.write(null, put);

		}
	}

	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.printf(
					"Usage: %s [generic options] <file1,file2,...> <output dir> <sandbox>\n",
					getClass().getSimpleName());
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		Job job = new Job(getConf(), "JobName_" + this.getClass().getName());
		job.setJarByClass(BatchV2.class);

		String inputPath = args[0];
		String outputPath = args[1];
		FileInputFormat.addInputPaths(job, inputPath); // HDFS
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		Utils_HDFS.checkAndDelete(outputPath, job.getConfiguration());

		job.setMapperClass(XMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(IntWritable.class);

		job.setCombinerClass(XReducerCombiner.class);

		// OUT
		TableMapReduceUtil.initTableReducerJob(job.getConfiguration().get("redgate.table", ""), XTableReducer.class, job);
		
		
		long startTime = System.currentTimeMillis();

		boolean b = job.waitForCompletion(true);
		if (!b) {
			throw new IOException("error with job!");
		}

		long endTime = System.currentTimeMillis();
		System.out.println("Execution Time: ms -- " + ((endTime - startTime) / 1000L));
		System.out.println("Execution Time: minute -- " + ((endTime - startTime) / 60000L));
		
		if (printCounter(job, COUNTER_DEBUG.HBASE_EXP) != 0L){
			System.out.println("Something Wrong with HBase");
		}

		return 0;
	}

	long printCounter(Job job, COUNTER_DEBUG counter) throws Exception {
		Counter c = job.getCounters().findCounter(counter);
		System.out.println(c.getDisplayName() + ": " + c.getValue());
		return c.getValue();
	}

	
	public static void main(String[] args) throws Exception {
		int exitCode = -1; 
		if (args.length > 0 && args[args.length -1 ].trim().equalsIgnoreCase("sandbox"))
		{
			System.out.println("sandbox mode");
			exitCode = ToolRunner.run(getHBaseConfiguration(true), new BatchV2(), args);
		}
		else
		{
			System.out.println("cluster mode");
			exitCode = ToolRunner.run(getHBaseConfiguration(false), new BatchV2(), args);
		}
		System.exit(exitCode);
	}
	
	public static Configuration getHBaseConfiguration(boolean onSandbox)
	{
		Configuration config = HBaseConfiguration.create();
		if (onSandbox)
		{
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", "sandbox.hortonworks.com");
			config.set("hbase.master", "127.0.0.1:60000");
		}
		else
		{
			config.set("hbase.zookeeper.property.clientPort", "2181");
			config.set("hbase.zookeeper.quorum", "192.168.113.235");
			config.set("hbase.master", "192.168.113.235:60000");
		}
		return config;
	}

}
