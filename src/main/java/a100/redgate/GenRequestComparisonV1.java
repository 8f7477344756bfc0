/*
 * Reads per-user, per-domain request counts from an HBase table, keeps only rows whose domain
 * contains one of the listed comparison-site strings, and totals the counts per user. XTableMapper
 * emits (user ID, count) for matching rows and XReducerCombiner pre-sums those pairs on the map
 * side. XReducer then opens two HBase tables itself and writes the total to one and a 0/1
 * comparison-intent flag to the other. run reads the optional start_date/end_date and all table
 * names from the job configuration, so they arrive as -D options, and main picks the connection
 * settings from the last argument.
 */
package a100.redgate;

import a100.redgate.XTables.RequestComparison;
import a100.redgate.XTables.RequestDomains;
import a100.redgate.XTables.UserProfile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings({ "deprecation" })
public class GenRequestComparisonV1 extends Configured implements Tool
{
	// Only counter defined here; XReducer increments it for each failed HBase write and run prints
	// it after the job ends.
	public static enum COUNTER_DEBUG {
		HBASE_EXP
	}

	// Emits nothing through the context, which is why run selects NullOutputFormat; each key is a
	// user ID and each value a partial request sum.
	public static class XReducer extends Reducer<Text, IntWritable, Text, IntWritable> {

		
		/**
		 * Table names are read once per task in setup and default to empty when the option is not
		 * given.
		 */
		private String tab_RequestComparison = "";
		private String tab_UserProfile = "";
		public static final int THRESHOLD = 10; // minimum request sum that marks a comparison intent
		

		@Override
		public void setup(Context c) {
			tab_RequestComparison = c.getConfiguration().get("redgate.table.output.RequestComparison", "");
			tab_UserProfile = c.getConfiguration().get("redgate.table.output.UserProfile", "");
		}

		@Override
		public void reduce(Text key, Iterable<IntWritable> values, Context context)
				throws IOException, InterruptedException {
			
			// Adds up the combiner's partial sums, e.g. values 4, 3 and 5 give 12.
			int reqCount = 0;
			for (IntWritable val : values) {
				reqCount += val.get();
			}

			HTable comparisonTable = null; 
			HTable profileTable = null;
			try{
				// Both tables are opened and closed within each reduce call, so every call owns
				// its own HTable instances and none are shared between keys.
				comparisonTable = new HTable(context.getConfiguration(), tab_RequestComparison); //HTable is not thread-safe  
				// The user ID is the row key in both tables and is also stored as a UserID cell,
				// so writing the same user again overwrites the earlier cells.
				byte[] rowKey = Bytes.toBytes(key.toString());
				Put comparisonPut = new Put(rowKey);
				comparisonPut.add(RequestComparison.summary.bytes, RequestComparison.UserID.bytes, rowKey);
				comparisonPut.add(RequestComparison.summary.bytes, RequestComparison.ReqSum.bytes, Bytes.toBytes(reqCount));
				comparisonTable.put(comparisonPut);
				
				profileTable = new HTable(context.getConfiguration(), tab_UserProfile); //HTable is not thread-safe  
				Put profilePut = new Put(rowKey);
				profilePut.add(UserProfile.intent.bytes, UserProfile.UserID.bytes, rowKey);
				
				// With THRESHOLD 10, a total of 12 stores 1 and a total of 9 stores 0; either flag
				// is stored as a 4-byte int.
				if (reqCount >= THRESHOLD)
					profilePut.add(UserProfile.intent.bytes, UserProfile.Intent_comparison.bytes, Bytes.toBytes(1));
				else
					profilePut.add(UserProfile.intent.bytes, UserProfile.Intent_comparison.bytes, Bytes.toBytes(0));
					
				profileTable.put(profilePut);
				
			}catch (IOException e) {
				// IOExceptions are counted and printed rather than rethrown, so a failed write
				// does not fail the task; run prints this counter once the job finishes.
				context.getCounter(COUNTER_DEBUG.HBASE_EXP).increment(1L);
				e.printStackTrace();
			}finally {
				// Closing in finally releases whichever table was opened, even when its put threw.
				if (comparisonTable != null) comparisonTable.close();
				if (profileTable != null) profileTable.close();
			}
		}
	}

	// Summing is associative, so running this zero or more times on map output leaves XReducer's
	// totals unchanged.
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

	// Called once per row of the scanned domain-count table.
	public static class XTableMapper extends TableMapper<Text, IntWritable> {

		private final Text text = new Text();
		private final IntWritable count = new IntWritable();

		@Override
		public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException, InterruptedException {

			// Cell bytes are decoded with the platform default charset; the user ID becomes the
			// output key, so rows for every date and domain of one user meet in one reduce call.
			String UniqueId = new String(value.getValue(RequestDomains.domains.bytes, RequestDomains.UserID.bytes)); 
			String DomainName = new String(value.getValue(RequestDomains.domains.bytes, RequestDomains.DomainName.bytes)); 
			
			// only domains matching an entry of comparisonSites are counted
			boolean valid = false;
			// Substring match: a domain passes if it contains any listed entry anywhere, so longer
			// names that include an entry pass too; the loop keeps going after a hit, which
			// changes only the time taken.
			for (String site : comparisonSites)
			{
				if (DomainName.contains(site) )
					valid = true;
			}
			
			if (valid)
			{
				// Reads the count as a 4-byte big-endian int, the layout Bytes.toBytes(int)
				// writes.
				int ReqCount = ByteBuffer.wrap(value.getValue(RequestDomains.domains.bytes, RequestDomains.ReqCount.bytes)).getInt(); 
				
				text.set(UniqueId);
				count.set(ReqCount);
				context.write(text, count);
			}
				
		}
	}
	
	// Static list shared by all mapper instances in the JVM and filled once when the class loads;
	// adding an entry widens the domain filter.
	static ArrayList<String> comparisonSites = new ArrayList<String>();
	static
	{
		comparisonSites.add("www.pingle.com.tw");
		comparisonSites.add("ezprice.com.tw");
		comparisonSites.add("www.findprice.com.tw");
		comparisonSites.add("203.0.113.");
	}
	

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "JobName_" + this.getClass().getName());
		job.setJarByClass(GenRequestComparisonV1.class);

		// The reducer writes straight to HBase, so the job produces no file output.
		job.setOutputFormatClass(NullOutputFormat.class);
		
		job.setCombinerClass(XReducerCombiner.class);

		// When either option is missing, the empty default fails to parse and the job scans the
		// whole table.
		String startDate = job.getConfiguration().get("start_date", "");
		String endDate = job.getConfiguration().get("end_date", "");
		Scan scan = null;
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		boolean isDateValid = true;
		try {
			// Only whether parsing succeeds is used; the original strings, not the parsed dates,
			// become the row range.
			dateFormatter.parse(startDate);
			dateFormatter.parse(endDate);
		} catch (Exception e) {
			e.printStackTrace();
			isDateValid = false;
		}
		if (isDateValid){
			// RequestDomains row keys begin with the dump date, so start and stop rows bound the
			// scan by date; the stop row is exclusive and a key like 2013-10-08_... sorts after
			// 2013-10-08, so 2013-10-05 to 2013-10-08 reads the 5th through the 7th.
			scan = new Scan(Bytes.toBytes(startDate), Bytes.toBytes(endDate));
		}
		else{
			scan = new Scan();
		}
		
		scan.setCaching(500);// rows fetched per scanner call
		scan.setCacheBlocks(false);// don't set to true for MR jobs

		// Sets the scanned table, the mapper and its output types; the table name is empty when
		// redgate.table.input is not given.
		TableMapReduceUtil.initTableMapperJob(
				job.getConfiguration().get("redgate.table.input", ""),        // input HBase table name
				scan,                                         // Scan instance to control CF and attribute selection
				XTableMapper.class,                    // mapper
				Text.class,                        // mapper output key
				IntWritable.class,                           // mapper output value
				job);
		
		// Output classes are declared, but XReducer writes only through HTable.
		job.setReducerClass(XReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(IntWritable.class);
		
		long startTime = System.currentTimeMillis();

		// Blocks while printing progress; false means the job failed, which is raised as an
		// exception instead of a return code.
		boolean b = job.waitForCompletion(true);
		if (!b) {
			throw new IOException("error with job!");
		}

		long endTime = System.currentTimeMillis();
		System.out.println("Execution Time: ms -- " + ((endTime - startTime) / 1000L));
		System.out.println("Execution Time: minute -- " + ((endTime - startTime) / 60000L));
		
		
		// Nonzero means at least one reduce call lost its HBase writes.
		if (printCounter(job, COUNTER_DEBUG.HBASE_EXP) != 0L){
			System.out.println("Something Wrong with HBase");
		}

		return 0;
	}

	// Looks up an enum counter from the finished job, prints its display name and value, and
	// returns the value.
	long printCounter(Job job, COUNTER_DEBUG counter) throws Exception {
		Counter c = job.getCounters().findCounter(counter);
		System.out.println(c.getDisplayName() + ": " + c.getValue());
		return c.getValue();
	}

	
	public static void main(String[] args) throws Exception {
		int exitCode = -1; 
		// The last argument selects the connection settings; ToolRunner then applies generic -D
		// options on top of the chosen configuration before calling run.
		if (args[args.length -1 ].trim().equalsIgnoreCase("sandbox"))
		{
			System.out.println("sandbox mode");
			exitCode = ToolRunner.run(getHBaseConfiguration(true), new GenRequestComparisonV1(), args);
		}
		else
		{
			System.out.println("cluster mode");
			exitCode = ToolRunner.run(getHBaseConfiguration(false), new GenRequestComparisonV1(), args);
		}
		System.exit(exitCode);
		
	}
	// Builds the base configuration from HBase defaults plus ZooKeeper port, quorum and master for
	// either the sandbox or the cluster; run reads it back through getConf.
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

}
