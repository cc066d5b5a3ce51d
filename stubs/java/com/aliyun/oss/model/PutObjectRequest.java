/*
 * Stand-in for PutObjectRequest of the OSS SDK (com.aliyun.oss), which is the maker's and can't be
 * had: the bucket, key and content of one object to put.
 */
package com.aliyun.oss.model;

import java.io.InputStream;

public class PutObjectRequest {
    private final String bucketName;
    private final String key;
    private final InputStream inputStream;

    public PutObjectRequest(String bucketName, String key, InputStream inputStream) {
        this.bucketName = bucketName;
        this.key = key;
        this.inputStream = inputStream;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
