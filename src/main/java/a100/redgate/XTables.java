/*
 * Names the column families and qualifiers of the HBase tables the jobs read and write, one enum
 * per table, with each constant caching its name as bytes.
 */
package a100.redgate;

public class XTables {
	
	/*
	 * The tables used in Mapper/Reducer jobs
	 */
	
	// Key(DumpDate + "_" + UniqueId + "_" + DomainName) =>domains(DumpDate, UserID, DomainName, ReqCount)
	
	public static enum RequestDomains {
		
		/**
		 * The first constant is the column family; the rest are qualifiers within it.
		 */
		domains,
		
		DumpDate,
		UserID,
		DomainName,
		ReqCount
		;
		
		public final byte[] bytes;
		
		RequestDomains() {
	        // Computed once per constant with the platform default charset, so every job uses the
	        // same bytes for a given name.
	        bytes = this.name().getBytes();
	    }
		
	}
	
	public static enum RequestDomainsSum {
		
		domains,
		
		UserID,
		DomainName,
		ReqCount
		;
		
		public final byte[] bytes;
		
		RequestDomainsSum() {
	        bytes = this.name().getBytes();
	    }
		
	}
	
	public static enum RequestComparison {
		
		summary,
		
		UserID,
		ReqSum
		;
		
		public final byte[] bytes;
		
		RequestComparison() {
	        bytes = this.name().getBytes();
	    }
		
	}
	
	public static enum UserProfile {
		
		intent,
	
		UserID,
		Intent_comparison,
		Intent_reputation,
		Intent_cosmetics,
		Intent_children,
		
		;
			
		public final byte[] bytes;
		
		UserProfile() {
	        bytes = this.name().getBytes();
	    }
		
	}

}
