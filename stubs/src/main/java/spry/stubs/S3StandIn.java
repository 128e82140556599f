// Stand-in for Amazon S3 for local runs and tests: serves a local folder (one sub-folder a
// bucket) as S3 on 127.0.0.1 through S3Proxy, with the filesystem store and no authentication.
package spry.stubs;

import java.io.File;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import spry.qlc.utils.AwsS3Utils;

/** Starts S3Proxy over a local folder and points AwsS3Utils at it through the s3Endpoint preference. */
public class S3StandIn {

    private static final Logger logger = Logger.getLogger("spry.stubs");

    /** Serves folder as S3 on a free local port and returns the running proxy. */
    public static S3Proxy start(File folder) throws Exception {
        folder.mkdirs();
        Properties properties = new Properties();
        properties.setProperty("jclouds.filesystem.basedir", folder.getAbsolutePath());
        BlobStore blobStore = ContextBuilder.newBuilder("filesystem")
                .overrides(properties)
                .build(BlobStoreContext.class)
                .getBlobStore();
        // S3Proxy here accepts requests without checking any signature, unlike Amazon S3, which
        // refuses unsigned requests to private buckets.
        S3Proxy proxy = S3Proxy.builder()
                .blobStore(blobStore)
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.NONE, null, null)
                .build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
        String endpoint = "http://127.0.0.1:" + proxy.getPort();
        Preferences prefs = Preferences.userNodeForPackage(AwsS3Utils.class);
        prefs.put("s3Endpoint", endpoint);
        prefs.flush();
        logger.info("S3 stand-in serving " + folder.getAbsolutePath() + " at " + endpoint);
        return proxy;
    }

    /** args[0] is the folder to serve, default ./s3data. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "./s3data");
        S3Proxy proxy = start(folder);
        System.out.println("S3 endpoint: http://127.0.0.1:" + proxy.getPort());
        Thread.currentThread().join();
    }
}
