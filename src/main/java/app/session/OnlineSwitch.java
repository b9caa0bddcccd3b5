/*
 * Maps a code to the public online flag: applyOnlineCode finds the code in SessionCodes.codes, and
 * startSession passes a code to a SessionTask on its own thread.
 */
package app.session;

public final class OnlineSwitch {
    private static boolean enabled = true;
    public static boolean online = false;
    public static boolean ready = true;
    private static boolean offlineFlag = false;

    static {
        String[] prompts = {"\u9700\u8981\u8054\u7f51\u624d\u80fd\u4f7f\u7528\u4e92\u52a8\u529f\u80fd,", "\u662f\u5426\u8054\u7f51?", "\u662f", "\u5426"};
    }

    public static final boolean applyOnlineCode(int code) {
        boolean matched = false;
        if (!enabled) {
            return false;
        }
        int index = -1;
        // search from the last code backwards
        for (int j = SessionCodes.codes.length - 1; j >= 0; j--) {
            if (SessionCodes.codes[j] == code) {
                index = j;
                break;
            }
        }
        if (index < 0) {
            return false;
        }
        // Index 0 sets online true and 1 sets it false. A later index, an absent code or a
        // disabled switch returns false. Because the search runs backwards, a duplicated value
        // resolves to its last position.
        switch (index) {
            case 0:
                online = true;
                matched = true;
                break;
            case 1:
                online = false;
                matched = true;
                break;
            default:
                break;
        }
        return matched;
    }

    public static final void startSession(int code) {
        new Thread(new SessionTask(code)).start();
    }
}
