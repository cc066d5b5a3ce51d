/*
 * Single-method callback interface that receives a StartResult through fire.
 */
package zalvovio.com.alibaba.cpc;

public interface CollectorStartCallback {
    void fire(StartResult result);
}
