package com.peldadex.performv;

// Shared singleton holding the Primary or Secondary mode and its availability
public final class ModeState {
    private static ModeState instance = new ModeState();
    /**
     * Instance fields, not constants, so callers compare against modeState.MODE_PRIMARY on the
     * shared instance.
     */
    public int MODE_NONE = 0;
    public int MODE_PRIMARY = 1;
    public int MODE_SECONDARY = 2;
    boolean available = false;
    int mode = MODE_NONE;
    boolean active = false;

    // Singleton: no outside instances
    private ModeState() {

    };

    public static ModeState getInstance() {
        return instance;
    }
}
