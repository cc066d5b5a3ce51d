/*
 * Converts a command string to START or STOP by name, ignoring case; anything else, including
 * null, gives NONE.
 */
package zalvovio.com.alibaba.cpc;

public enum Action {
    START, STOP, NONE;

    static Action convert(String act) {
        for (Action action : Action.values()) {
            if (action.name().equalsIgnoreCase(act)) {
                return action;
            }
        }
        return NONE;
    }
}
