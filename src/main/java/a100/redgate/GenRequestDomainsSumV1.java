/*
 * Re-aggregates the per-day domain counts in one HBase table into per-user, per-domain totals over
 * the scanned date range and writes them to another table. XTableMapper drops the date and keys
 * each row by user ID and domain, XReducerCombiner pre-sums on the map side, and XTableReducer
 * sums again and writes one Put per key. run takes the input and output table names and the
 * optional start_date/end_date from the configuration. main picks the connection settings from the
 * last argument.
 */
package a100.redgate;

import a100.redgate.XTables.RequestDomains;
import a100.redgate.XTables.RequestDomainsSum;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.mapreduce.TableReducer;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings({ "deprecation" })
public class GenRequestDomainsSumV1 extends Configured implements Tool
{

	// Summing is associative, so the combiner may run any number of times without changing the
	// reducer's totals.
	public static class XReducerCombiner extends Reducer<Text, IntWritable, Text, IntWritable> {

		private final IntWritable totalCount = new IntWritable();

		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();
			}
			totalCount.set(reqCount);
			context.write(key, totalCount);
		}
	}

	public static class XTableMapper extends TableMapper<Text, IntWritable> {

		private final Text text = new Text();
		private final IntWritable count = new IntWritable();

		@Override
		public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException, InterruptedException {

			String UniqueId = new String(value.getValue(RequestDomains.domains.bytes, RequestDomains.UserID.bytes)); 
			String DomainName = new String(value.getValue(RequestDomains.domains.bytes, RequestDomains.DomainName.bytes)); 
			
			// Reads a 4-byte big-endian int, the layout Bytes.toBytes(int) writes.
			int ReqCount = ByteBuffer.wrap(value.getValue(RequestDomains.domains.bytes, RequestDomains.ReqCount.bytes)).getInt(); 
			
			// Leaving out the date merges days: rows 2013-10-05_u1_a.com with 3 and
			// 2013-10-06_u1_a.com with 4 both map to key u1_a.com and end up as 7.
			text.set(new StringBuilder().append(UniqueId).append("_").append(DomainName).toString());
			count.set(ReqCount);
			context.write(text, count);

		}
	}
	
	// Receives keys of the form userID_domain and emits Puts that the table output format writes
	// to the output table.
	public static class XTableReducer extends TableReducer<Text, IntWritable, ImmutableBytesWritable> {

		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();
			}

			String row = key.toString();
			// parts[0] is taken as the user ID and parts[1] as the domain, which lines up only
			// when neither contains an underscore.
			String[] parts = row.split("_");

			// The whole key is the row key, so the same user and domain written by a later run
			// overwrite this row's cells.
			Put put = new Put(Bytes.toBytes(row));
			put.add(RequestDomainsSum.domains.bytes, RequestDomainsSum.UserID.bytes,
					Bytes.toBytes(parts[0]));
			put.add(RequestDomainsSum.domains.bytes, RequestDomainsSum.DomainName.bytes,
					Bytes.toBytes(parts[1]));
			
			put.add(RequestDomainsSum.domains.bytes, RequestDomainsSum.ReqCount.bytes,
					Bytes.toBytes(reqCount));
			// The table output format ignores the key and writes the Put to the table set by
			// initTableReducerJob.
			context.write(null, put);

		}
	}


	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "JobName_" + this.getClass().getName());
		job.setJarByClass(GenRequestDomainsSumV1.class);

		// initTableReducerJob below sets the HBase table output format, which replaces this
		// setting.
		job.setOutputFormatClass(NullOutputFormat.class);
		
		job.setCombinerClass(XReducerCombiner.class);

		String startDate = job.getConfiguration().get("start_date", "");
		String endDate = job.getConfiguration().get("end_date", "");
		Scan scan = null;
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		boolean isDateValid = true;
		try {
			dateFormatter.parse(startDate);
			dateFormatter.parse(endDate);
		} catch (Exception e) {
			// Any parse failure, including the empty defaults, falls back to a full-table scan.
			System.out.println("No date options (no filter). e.g. -D start_date=2013-10-05 -D end_date=2013-10-08 ");
			isDateValid = false;
		}
		if (isDateValid){
			// Input row keys start with the dump date; the stop row is exclusive and keys of the
			// end day sort after the bare date, so 2013-10-05 to 2013-10-08 reads the 5th through
			// the 7th.
			scan = new Scan(Bytes.toBytes(startDate), Bytes.toBytes(endDate));
		}
		else{
			scan = new Scan();
		}
		
		scan.setCaching(500);// rows fetched per scanner call
		scan.setCacheBlocks(false);// don't set to true for MR jobs

		TableMapReduceUtil.initTableMapperJob(
				job.getConfiguration().get("redgate.table.input", ""),        // input HBase table name
				scan,                                         // Scan instance to control CF and attribute selection
				XTableMapper.class,                    // mapper
				Text.class,                        // mapper output key
				IntWritable.class,                           // mapper output value
				job);
		
		// The output table name comes from redgate.table.output; this call also sets the reducer
		// and the output types.
		TableMapReduceUtil.initTableReducerJob(job.getConfiguration().get("redgate.table.output", ""), XTableReducer.class, job);
		
		long startTime = System.currentTimeMillis();

		// A failed job is turned into an exception; success returns 0.
		boolean b = job.waitForCompletion(true);
		if (!b) {
			throw new IOException("error with job!");
		}

		long endTime = System.currentTimeMillis();
		System.out.println("Execution Time: ms -- " + ((endTime - startTime) / 1000L));
		System.out.println("Execution Time: minute -- " + ((endTime - startTime) / 60000L));

		return 0;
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
			config.set("hbase.zookeeper.quorum", "203.0.113.10");
			config.set("hbase.master", "203.0.113.10:60000");
		}
		return config;
	}
	// The last argument chooses sandbox or cluster settings, and ToolRunner layers generic -D
	// options over them before calling run.
	public static void main(String[] args) throws Exception {
		int exitCode = -1; 
		if (args[args.length -1 ].trim().equalsIgnoreCase("sandbox"))
		{
			System.out.println("sandbox mode");
			exitCode = ToolRunner.run(getHBaseConfiguration(true), new GenRequestDomainsSumV1(), args);
		}
		else
		{
			System.out.println("cluster mode");
			exitCode = ToolRunner.run(getHBaseConfiguration(false), new GenRequestDomainsSumV1(), args);
		}
		System.exit(exitCode);
	}

}
