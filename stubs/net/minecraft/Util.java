// Stand-in for Minecraft 1.20.1's Util (the game can't be had here): opening prints what would be opened.
package net.minecraft;

import java.io.File;

public class Util {
    /** getPlatform */
    public static OS m_137581_() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        /** openUri */
        public void m_137646_(String uri) {
            System.out.println("[opened] " + uri);
        }

        /** openFile */
        public void m_137644_(File file) {
            System.out.println("[opened] " + file.getPath());
        }
    }
}
