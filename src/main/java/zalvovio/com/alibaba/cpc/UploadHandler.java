/*
 * Sends a finished profile to a remote server. The profile's stream is read fully into memory,
 * named from its end time, and posted as a multipart form with the application name and the file.
 * Results are logged rather than thrown, and the profile is released after every attempt.
 */
package zalvovio.com.alibaba.cpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.Date;

import zalvovio.com.alibaba.cpc.util.Logger;
import zalvovio.com.alibaba.cpc.util.LoggerFactory;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadHandler extends UploadBasedHandler {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Created once per handler and reused for each upload.
   */
  private final OkHttpClient client;
  private final Arguments arguments;

  UploadHandler(Arguments arguments) {
    super("CPC Upload Handler");
    client = new OkHttpClient();
    this.arguments = arguments;
  }

  @Override
  protected void upload(Profile profile) {
    ByteArrayOutputStream bos = null;
    try {
      bos = new ByteArrayOutputStream();
      // Copies in 4096-byte chunks, writing only the count each read returns. A 10000-byte profile
      // arrives as 4096, 4096 and 1808 bytes, and -1 ends the loop.
      byte[] buffer = new byte[4096];
      try (InputStream in = profile.getInputStream()) {
        int count;
        while ((count = in.read(buffer)) != -1) {
          bos.write(buffer, 0, count);
        }
      }
      AgentConfiguration configuration = arguments.configuration;
      // The profile's end instant becomes a Date so buildProfileName can format it.
      String filename = Utils.buildProfileName(arguments, Date.from(profile.getEnd()));
      RequestBody requestBody =
          new MultipartBody.Builder()
              .setType(MultipartBody.FORM)
              .addFormDataPart("appName", configuration.getAgent().getAppName())
              .addFormDataPart("file", filename, RequestBody.create(bos.toByteArray()))
              .build();
      Request request =
          new Request.Builder()
              .url(configuration.getAgent().getUploadServer())
              .post(requestBody)
              .build();
      Response response = client.newCall(request).execute();
      // A non-2xx status is only logged. It does not throw, so it never reaches the catch below.
      if (!response.isSuccessful()) {
        LOGGER.error("Failed to upload {}, message: {}", filename, response.message());

      } else {
        LOGGER.info("Profile is uploaded successfully: {}", filename);
      }
      response.close();

    } catch (IOException | RuntimeException e) {
      // Read, network and runtime failures are logged with their stack trace and swallowed, so
      // callers never see an upload error.
      LOGGER.error("Failed to upload profile", e);
    } finally {
      // Runs after success, HTTP failure and any exception alike, so the profile is released
      // exactly once per call.
      if (profile != null) {
        profile.release();
      }
    }
  }
}
