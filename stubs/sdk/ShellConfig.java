/*
 * Stand-in for the publisher's shell SDK settings, which can't be had here: it keeps the screen
 * size and flags that GameCanvas hands it.
 */
package sdk;

public final class ShellConfig {

    public static int width;
    public static int height;
    public static boolean[] flags;

    public static void init(int w, int h, boolean[] f) {
        width = w;
        height = h;
        flags = f;
    }
}
