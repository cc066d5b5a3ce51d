import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the CPU and the allocator busy for the seconds given (default 60), so that the agent has
 * something to profile: java -javaagent:target/cpc-agent.jar=configuration_path=my.toml examples/Busy.java
 */
public class Busy {
    public static void main(String[] args) {
        long end = System.currentTimeMillis() + 1000L * (args.length > 0 ? Integer.parseInt(args[0]) : 60);
        List<byte[]> kept = new ArrayList<>();
        long sum = 0;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < 100_000; i++) {
                sum += Long.toString(i * 31L + sum).hashCode();
            }
            kept.add(new byte[64 * 1024]);
            if (kept.size() > 100) {
                kept.clear();
            }
        }
        System.out.println("done " + sum);
    }
}
