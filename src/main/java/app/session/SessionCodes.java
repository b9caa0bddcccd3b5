package app.session;

/**
 * Key codes the online prompt answers with: position 0 (left soft key) says yes, position 1
 * (right soft key) says no.
 */
final class SessionCodes {
    static final int[] codes = {-6, -7};
}
