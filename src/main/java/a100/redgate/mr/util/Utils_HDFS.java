package a100.redgate.mr.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class Utils_HDFS {

	// Deletes the path, recursively, when it exists, through the path's own file system.
	public static void checkAndDelete(String path, Configuration conf) throws IOException {
		Path p = new Path(path);
		FileSystem fs = p.getFileSystem(conf);
		if (fs.exists(p)) {
			fs.delete(p, true);
		}
	}

}
