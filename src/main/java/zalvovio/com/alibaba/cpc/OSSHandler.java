/*
 * Uploads profiles to an object-storage bucket through the OSS client library. The base class
 * queues each profile, and upload runs on its uploader thread: it derives an object key from the
 * profile's start and end times and streams the profile's input straight into a put request.
 */
package zalvovio.com.alibaba.cpc;

import java.lang.invoke.MethodHandles;
import java.text.SimpleDateFormat;
import java.util.Date;

import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;

public class OSSHandler extends UploadBasedHandler {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final OSSClient client;
    private final String bucket;

    private final ObjectKeyGenerator objectKeyGenerator;

    public OSSHandler(String endpoint, String id, String secret, String bucket) {
        this(endpoint, id, secret, bucket, new ObjectKeyGenerator() {
        });
    }

    /**
     * The client is built once from the endpoint and the id and secret credential pair, then
     * reused for every upload.
     */
    public OSSHandler(String endpoint, String id, String secret, String bucket, ObjectKeyGenerator nameGenerator) {
        super("CPC OSS Handler");
        this.client = new OSSClient(endpoint, new DefaultCredentialProvider(id, secret), null);
        this.bucket = bucket;
        this.objectKeyGenerator = nameGenerator;
    }

    /**
     * Any failure, including in key generation, is logged and swallowed so the uploader thread
     * keeps running; the profile is released either way.
     */
    @Override
    protected void upload(Profile profile) {
        try {
            Date from = Date.from(profile.getStart());
            Date to = Date.from(profile.getEnd());
            String key = objectKeyGenerator.gen(from, to);
            PutObjectRequest putRequest = new PutObjectRequest(bucket, key, profile.getInputStream());
            PutObjectResult putResult = client.putObject(putRequest);
            LOGGER.info("Upload profile {} successfully, ETag: {}", key, putResult.getETag());
        } catch (Throwable t) {
            LOGGER.info("Failed to upload profile", t);
        } finally {
            profile.release();
        }
    }

    /**
     * The default key is profile_ followed by the start and end times, each as two-digit year,
     * month, day, hour, minute and second in the JVM default time zone; a fresh formatter is made
     * per call because SimpleDateFormat is not thread-safe.
     */
    public interface ObjectKeyGenerator {
        default String gen(Date from, Date to) {
            SimpleDateFormat yyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");
            return "profile_" + yyMMddHHmmss.format(from) + "_" + yyMMddHHmmss.format(to);
        }
    }
}
