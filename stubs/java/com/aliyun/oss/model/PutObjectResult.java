/*
 * Stand-in for PutObjectResult of the OSS SDK (com.aliyun.oss), which is the maker's and can't be
 * had: the ETag the server answered for a put object.
 */
package com.aliyun.oss.model;

public class PutObjectResult {
    private final String eTag;

    public PutObjectResult(String eTag) {
        this.eTag = eTag;
    }

    public String getETag() {
        return eTag;
    }
}
