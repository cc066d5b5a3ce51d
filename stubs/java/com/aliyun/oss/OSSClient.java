/*
 * Stand-in for OSSClient of the OSS SDK (com.aliyun.oss), which is the maker's and can't be had.
 * Only the members OSSHandler calls. putObject sends the object unsigned over plain HTTP as
 * PUT <endpoint>/<bucket>/<key> and returns the ETag the server answers.
 */
package com.aliyun.oss;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;

public class OSSClient {
    private final String endpoint;

    /**
     * An endpoint without a scheme, such as "localhost:9000", is taken as http. Requests are not
     * signed, so the credentials are not used; the configuration argument is always null.
     */
    public OSSClient(String endpoint, DefaultCredentialProvider credentialProvider, Object configuration) {
        this.endpoint = endpoint.contains("://") ? endpoint : "http://" + endpoint;
    }

    /**
     * The request's stream is read to its end and closed. A non-2xx answer is thrown as an
     * IOException carrying the status.
     */
    public PutObjectResult putObject(PutObjectRequest request) throws IOException {
        URL url = new URL(endpoint + "/" + request.getBucketName() + "/" + request.getKey());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = request.getInputStream()) {
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("PUT " + url + " failed: " + code + " " + connection.getResponseMessage());
            }
            return new PutObjectResult(connection.getHeaderField("ETag"));
        } finally {
            connection.disconnect();
        }
    }
}
