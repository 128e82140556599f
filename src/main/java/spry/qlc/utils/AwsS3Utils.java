/*
 * Lists and opens STDF objects in S3 buckets, and maps each bucket and key to a pseudo path
 * /s3/<region>/<bucket>/<key>, so objects can be passed around as File values. connect builds a
 * client from profile credentials, optionally aimed at an s3Endpoint preference. getFilesInBucket
 * turns a bucket path into per-object paths, and makeStreamFromStoredName turns such a path back
 * into an open object stream. main reads the first listed object of a bucket with StdfReader.
 */
package spry.qlc.utils;

import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import spry.input.DataFile;
import spry.reader.stdf.StdfReader;
import spry.util.Pair;
import spry.util.StringUtils;

public class AwsS3Utils {
	
	static Logger logger = Logger.getLogger("spry.ui");

	/**
	 * 
	 * @param s3 connected client
	 * @param bucketName bucket to list
	 * @return a list of Pair Strings:
	 * 		first = bucket, second= filename
	 */
	public static List<Pair<String,String>> listFiles(AmazonS3 s3, String bucketName) {
		// Only the objects returned by this single listObjects call are examined.
		List<Pair<String,String>> files = Lists.newArrayList();

		try {
			ObjectListing objectListing = s3.listObjects(new ListObjectsRequest().withBucketName(bucketName));
			for (S3ObjectSummary obj : objectListing.getObjectSummaries()) {
				// The test is a case-insensitive substring match, so keys such as "lot7.STDF.gz"
				// and "run.stdgz" are both kept.
				if (obj.getKey().toLowerCase().contains(".std")) {
					files.add(new Pair<String,String>(bucketName,obj.getKey()));
				}
			}
		} catch (IllegalArgumentException iae) {
			// After an IllegalArgumentException, the method logs where the credentials file is
			// expected under the user's home, and notes a credentials.txt that may need renaming.
			// Any other exception is only logged, and in either case the pairs collected so far
			// are returned.
			logger.warning(StringUtils.getStackTraceString(iae));
			String userHome = System.getProperty("user.home");
			logger.info("user home is " + userHome);
			File awsDir = new File(userHome,".aws");
			if (awsDir.exists() == false) {
				logger.info("Expected .aws dir " + awsDir.getAbsolutePath() + " does not exist");
			} else {
				File credFile = new File(awsDir,"credentials");
				if (credFile.exists() == false) {
					logger.info("Expected credentials file " + credFile.getAbsolutePath() + " does not exist");
					File txtMistake = new File(awsDir,"credentials.txt");
					if (txtMistake.exists()) {
						logger.info("File " + txtMistake.getAbsolutePath() + " may need to be renamed to " + credFile.getAbsolutePath());
					}
				}
			}
		} catch (Exception s3e) {
			logger.warning(StringUtils.getStackTraceString(s3e));
		}

		return files;
	}
	
	public static InputStream getFile(AmazonS3 s3, Pair<String,String> objectKey) {
		return getFile(s3, objectKey.first, objectKey.second);
	}
	
	public static InputStream getFile(AmazonS3 s3, String bucket, String objectName) {
        // Get an object and return its content stream.
        S3Object fullObject = s3.getObject(new GetObjectRequest(bucket, objectName));

        // The returned stream is the object's content; the caller reads it and must close it.
        return fullObject.getObjectContent();
    }

	public static AmazonS3 connect(String region) {
	        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
	                .withCredentials(new ProfileCredentialsProvider());
	        // A set s3Endpoint (e.g. the local S3 stand-in) replaces the region's AWS endpoint.
	        String endpoint = Preferences.userNodeForPackage(AwsS3Utils.class).get("s3Endpoint", null);
	        if (endpoint != null && !endpoint.isEmpty()) {
	                // Path-style access puts the bucket in the URL path rather than the host name,
	                // and the region is still passed along with the endpoint.
	                return builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
	                        .withPathStyleAccessEnabled(true).build();
	        }
	        return builder.withRegion(region).build();
	}
	
	public static List<File> getFilesInBucket(File bucketFile) {
		// bucketFile must be a path like /s3/eu-west-2/sample-bucket, whose last two names give
		// region eu-west-2 and bucket sample-bucket. A key "a/b.stdf" then maps to
		// /s3/eu-west-2/sample-bucket/a/b.stdf.
		String bucket = bucketFile.getName();
		String region = bucketFile.getParentFile().getName();
		
		List<Pair<String,String>> bucketFiles = listFiles(connect(region),bucket);
		return bucketFiles.stream().map(bfp -> new File(bucketFile,bfp.second)).collect(Collectors.toList());
	}
	
	public static File makeFileFromBucketAndFileName(String bucketName, String region, String fileName) {
		File regionFile = new File("/s3",region);
		File bucketFile = new File(regionFile, bucketName);
		return new File(bucketFile, fileName);
	}
	
	public static File makeFileRepresentingBucket(String bucketName, String region) {
		File regionFile = new File("/s3",region);
		return new File(regionFile, bucketName);
	}
	
	public static InputStream makeStreamFromStoredName(File f) {
		List<String> names = Lists.newArrayList();
		// Path iteration skips the root, so /s3/eu-west-2/sample-bucket/a/b.stdf yields [s3,
		// eu-west-2, sample-bucket, a, b.stdf]. Index 1 is the region, 2 the bucket, and the names
		// from 3 on are rejoined with "/" into the key "a/b.stdf". The path therefore needs at
		// least four names.
		Iterator<Path> pathNames = f.toPath().iterator();
		while(pathNames.hasNext()) {
			names.add(pathNames.next().getFileName().toString());
		}
		
		// stored names have the form /s3/<region>/<bucket>/<key...>
		String bucket = names.get(2);
		String region = names.get(1);
		String filePath = String.join("/", names.subList(3,names.size()));
		return getFile(connect(region), bucket, filePath);
	}
	
	public static void main(String[] args) {
		String bucketName = "sample-bucket".toLowerCase();
		AmazonS3 s3 = connect("eu-west-2");
		List<Pair<String,String>> files = AwsS3Utils.listFiles(s3, bucketName);
		// The bucket must list at least one matching object, or get(0) throws.
		Pair<String,String> target = files.get(0);
		System.out.format("Target: %s %s\n", target.first, target.second);
		InputStream is = AwsS3Utils.getFile(s3, target);
		StdfReader.setApiKey(new BigInteger("0"));
		StdfReader reader = new StdfReader();
		try {
			InputStream is2 = null;
			// Keys ending in gz are read through a GZIPInputStream, and all others are read raw.
			if (target.second.toLowerCase().endsWith("gz")) {
				is2 = new GZIPInputStream(is);
			}
			reader.readFile(is2 == null? is : is2, new DataFile(new File(target.first,target.second)));
			if (is2 != null) is2.close();
			is.close();
			is = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException io2) {
					io2.printStackTrace();
				}
			}
		}

	}

}
