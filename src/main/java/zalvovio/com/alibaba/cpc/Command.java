/*
 * Single-method interface whose no-argument, no-result run can be a lambda target.
 */
package zalvovio.com.alibaba.cpc;

public interface Command {
    void run();
}
