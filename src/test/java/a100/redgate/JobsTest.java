package a100.redgate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import a100.redgate.XTables.RequestComparison;
import a100.redgate.XTables.RequestDomains;
import a100.redgate.XTables.RequestDomainsSum;
import a100.redgate.XTables.UserProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

@SuppressWarnings({ "deprecation" })
public class JobsTest {

	@ClassRule
	public static final TemporaryFolder TMP = new TemporaryFolder();

	private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

	@BeforeClass
	public static void startHBase() throws Exception {
		UTIL.startMiniZKCluster();
		UTIL.startMiniHBaseCluster(1, 1);
	}

	@AfterClass
	public static void stopHBase() throws Exception {
		UTIL.shutdownMiniCluster();
	}

	// The generic options that point a job at the mini cluster, as the README points it at this machine.
	private static String[] args(String... rest) {
		List<String> all = new ArrayList<String>(Arrays.asList("-D", "hbase.zookeeper.quorum=localhost",
				"-D", "hbase.zookeeper.property.clientPort=" + UTIL.getZkCluster().getClientPort()));
		all.addAll(Arrays.asList(rest));
		return all.toArray(new String[0]);
	}

	private static Table table(String name, Enum<?> family) throws Exception {
		return UTIL.createTable(TableName.valueOf(name), Bytes.toBytes(family.name()));
	}

	private static byte[] cell(Table table, String row, Enum<?> family, Enum<?> qualifier) throws Exception {
		Result r = table.get(new Get(Bytes.toBytes(row)));
		return r.getValue(Bytes.toBytes(family.name()), Bytes.toBytes(qualifier.name()));
	}

	// A RequestDomains row as BatchV2 writes it.
	private static void daily(Table table, String date, String user, String domain, int count) throws Exception {
		byte[] f = RequestDomains.domains.bytes;
		Put put = new Put(Bytes.toBytes(date + "_" + user + "_" + domain));
		put.add(f, RequestDomains.DumpDate.bytes, Bytes.toBytes(date));
		put.add(f, RequestDomains.UserID.bytes, Bytes.toBytes(user));
		put.add(f, RequestDomains.DomainName.bytes, Bytes.toBytes(domain));
		put.add(f, RequestDomains.ReqCount.bytes, Bytes.toBytes(count));
		table.put(put);
	}

	private static String line(String user, String domain, String time) {
		return "id\u0001" + user + "\u0001" + domain + "\u0001x\u0001y\u0001" + time + "\n";
	}

	@Test
	public void batchV2CountsRequestsPerDayUserAndDomain() throws Exception {
		Table out = table("BatchOut", RequestDomains.domains);
		File in = TMP.newFolder("in");
		Files.write(new File(in, "part-0").toPath(), (line("u1", "a.com", "2013-10-05 10:00:00")
				+ line("u1", "a.com", "2013-10-05 23:59:59") + line("u1", "a.com", "2013-10-06 00:00:01")
				+ "broken line\n").getBytes(StandardCharsets.UTF_8));
		File old = TMP.newFolder("old-output");

		int rc = ToolRunner.run(BatchV2.getHBaseConfiguration(false), new BatchV2(),
				args("-D", "redgate.table=BatchOut", in.getPath(), old.getPath()));

		assertEquals(0, rc);
		assertFalse(old.exists());
		String row = "2013-10-05_u1_a.com";
		assertArrayEquals(Bytes.toBytes(2), cell(out, row, RequestDomains.domains, RequestDomains.ReqCount));
		assertEquals("2013-10-05", Bytes.toString(cell(out, row, RequestDomains.domains, RequestDomains.DumpDate)));
		assertEquals("u1", Bytes.toString(cell(out, row, RequestDomains.domains, RequestDomains.UserID)));
		assertEquals("a.com", Bytes.toString(cell(out, row, RequestDomains.domains, RequestDomains.DomainName)));
		assertArrayEquals(Bytes.toBytes(1),
				cell(out, "2013-10-06_u1_a.com", RequestDomains.domains, RequestDomains.ReqCount));
	}

	@Test
	public void batchV2RejectsBadLinesAndTooFewArguments() throws Exception {
		BatchV2.XMapper mapper = new BatchV2.XMapper();
		assertEquals("2013-10-05_u1_a.com", mapper.genKeyStr("id\u0001 u1 \u0001a.com\u0001\u0001\u00012013-10-05"));
		assertNull(mapper.genKeyStr("id\u0001u1\u0001a.com\u0001x\u0001y"));
		assertNull(mapper.genKeyStr(line("", "a.com", "2013-10-05")));
		assertNull(mapper.genKeyStr(line("NULL", "a.com", "2013-10-05")));
		assertNull(mapper.genKeyStr(line("u1", "", "2013-10-05")));
		assertNull(mapper.genKeyStr(line("u1", "null", "2013-10-05")));
		assertNull(mapper.genKeyStr(line("u1", "a.com", "null")));
		assertNull(mapper.genKeyStr(line("u1", "a.com", "2013-10-5")));
		assertNull(mapper.genKeyStr(line("u1", "a.com", "05/10/2013 10:00")));

		assertEquals(-1, ToolRunner.run(BatchV2.getHBaseConfiguration(false), new BatchV2(), args("only-input")));
	}

	@Test
	public void genRequestDomainsSumV1SumsEachUserAndDomainOverDays() throws Exception {
		Table in = table("SumIn", RequestDomains.domains);
		Table out = table("SumOut", RequestDomainsSum.domains);
		daily(in, "2013-10-05", "u1", "a.com", 3);
		daily(in, "2013-10-06", "u1", "a.com", 4);
		daily(in, "2013-10-06", "u1", "b.com", 5);

		int rc = ToolRunner.run(GenRequestDomainsSumV1.getHBaseConfiguration(false), new GenRequestDomainsSumV1(),
				args("-D", "redgate.table.input=SumIn", "-D", "redgate.table.output=SumOut"));

		assertEquals(0, rc);
		assertArrayEquals(Bytes.toBytes(7), cell(out, "u1_a.com", RequestDomainsSum.domains, RequestDomainsSum.ReqCount));
		assertEquals("u1", Bytes.toString(cell(out, "u1_a.com", RequestDomainsSum.domains, RequestDomainsSum.UserID)));
		assertEquals("a.com", Bytes.toString(cell(out, "u1_a.com", RequestDomainsSum.domains, RequestDomainsSum.DomainName)));
		assertArrayEquals(Bytes.toBytes(5), cell(out, "u1_b.com", RequestDomainsSum.domains, RequestDomainsSum.ReqCount));
	}

	@Test
	public void dateRangeIncludesStartDateAndLeavesOutEndDate() throws Exception {
		Table in = table("RangeIn", RequestDomains.domains);
		Table ranged = table("RangeOut", RequestDomainsSum.domains);
		Table whole = table("WholeOut", RequestDomainsSum.domains);
		daily(in, "2013-10-04", "u1", "a.com", 1);
		daily(in, "2013-10-05", "u1", "a.com", 10);
		daily(in, "2013-10-07", "u1", "a.com", 100);
		daily(in, "2013-10-08", "u1", "a.com", 1000);

		ToolRunner.run(GenRequestDomainsSumV1.getHBaseConfiguration(false), new GenRequestDomainsSumV1(),
				args("-D", "redgate.table.input=RangeIn", "-D", "redgate.table.output=RangeOut",
						"-D", "start_date=2013-10-05", "-D", "end_date=2013-10-08"));
		ToolRunner.run(GenRequestDomainsSumV1.getHBaseConfiguration(false), new GenRequestDomainsSumV1(),
				args("-D", "redgate.table.input=RangeIn", "-D", "redgate.table.output=WholeOut",
						"-D", "start_date=2013-10-05", "-D", "end_date=tomorrow"));

		assertArrayEquals(Bytes.toBytes(110), cell(ranged, "u1_a.com", RequestDomainsSum.domains, RequestDomainsSum.ReqCount));
		assertArrayEquals(Bytes.toBytes(1111), cell(whole, "u1_a.com", RequestDomainsSum.domains, RequestDomainsSum.ReqCount));
	}

	private static int runComparison(String input, String comparison, String profile) throws Exception {
		return ToolRunner.run(GenRequestComparisonV1.getHBaseConfiguration(false), new GenRequestComparisonV1(),
				args("-D", "redgate.table.input=" + input, "-D", "redgate.table.output.RequestComparison=" + comparison,
						"-D", "redgate.table.output.UserProfile=" + profile));
	}

	@Test
	public void genRequestComparisonV1SumsComparisonRequestsPerUser() throws Exception {
		Table in = table("CmpIn", RequestDomains.domains);
		Table sums = table("CmpSums", RequestComparison.summary);
		Table profiles = table("CmpProfiles", UserProfile.intent);
		daily(in, "2013-10-05", "u1", "www.pingle.com.tw", 7);
		daily(in, "2013-10-06", "u1", "www.findprice.com.tw", 5);

		assertEquals(0, runComparison("CmpIn", "CmpSums", "CmpProfiles"));

		assertArrayEquals(Bytes.toBytes(12), cell(sums, "u1", RequestComparison.summary, RequestComparison.ReqSum));
		assertEquals("u1", Bytes.toString(cell(sums, "u1", RequestComparison.summary, RequestComparison.UserID)));
		assertArrayEquals(Bytes.toBytes(1), cell(profiles, "u1", UserProfile.intent, UserProfile.Intent_comparison));
		assertEquals("u1", Bytes.toString(cell(profiles, "u1", UserProfile.intent, UserProfile.UserID)));
		// The reducer closes the tables it opens, so none of their pool threads outlives the job.
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t.getName(), t.getName().startsWith("htable"));
	}

	@Test
	public void comparisonThresholdAndDomainList() throws Exception {
		Table in = table("RuleIn", RequestDomains.domains);
		Table sums = table("RuleSums", RequestComparison.summary);
		Table profiles = table("RuleProfiles", UserProfile.intent);
		daily(in, "2013-10-05", "atTen", "shop.ezprice.com.tw", 10);
		daily(in, "2013-10-05", "atNine", "ezprice.com.tw", 9);
		daily(in, "2013-10-05", "atNine", "other.com", 50);
		daily(in, "2013-10-05", "other", "pingle.com", 50);

		runComparison("RuleIn", "RuleSums", "RuleProfiles");

		assertArrayEquals(Bytes.toBytes(1), cell(profiles, "atTen", UserProfile.intent, UserProfile.Intent_comparison));
		assertArrayEquals(Bytes.toBytes(9), cell(sums, "atNine", RequestComparison.summary, RequestComparison.ReqSum));
		assertArrayEquals(Bytes.toBytes(0), cell(profiles, "atNine", UserProfile.intent, UserProfile.Intent_comparison));
		assertTrue(profiles.get(new Get(Bytes.toBytes("other"))).isEmpty());
		assertTrue(sums.get(new Get(Bytes.toBytes("other"))).isEmpty());
	}
}
