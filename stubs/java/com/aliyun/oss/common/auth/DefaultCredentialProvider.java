/*
 * Stand-in for DefaultCredentialProvider of the OSS SDK (com.aliyun.oss), which is the maker's and
 * can't be had. It holds the access key and secret; the stand-in OSSClient sends no signature.
 */
package com.aliyun.oss.common.auth;

public class DefaultCredentialProvider {
    private final String accessKeyId;
    private final String secretAccessKey;

    public DefaultCredentialProvider(String accessKeyId, String secretAccessKey) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }
}
