/*
 * Stand-in for the publisher's shell SDK, which can't be had here: it draws the shell's intro,
 * logo, key hint, exit confirmation and exit page, with only the members that GameCanvas calls.
 */
package sdk;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameShell {

    /** The screen the game is laid out for. */
    public static int screenWidth = 240;
    public static int screenHeight = 320;

    /** Intro and logo each stay for 20 paints, two seconds of 100 ms frames. */
    private static final int SHOW_FRAMES = 20;
    private static int introFrames;
    private static int logoFrames;

    private static final String[] INTRO = { "健康游戏忠告", "", "抵制不良游戏，", "拒绝盗版游戏。", "注意自我保护，",
            "谨防受骗上当。", "适度游戏益脑，", "沉迷游戏伤身。", "合理安排时间，", "享受健康生活。" };

    /** Draws the intro; true once it has been shown long enough. */
    public static boolean drawIntro(Graphics g) {
        g.setColor(0xFFFFFF);
        int lineHeight = g.getFont().getHeight() + 4;
        int y = (screenHeight - INTRO.length * lineHeight) / 2;
        for (int i = 0; i < INTRO.length; i++) {
            g.drawString(INTRO[i], screenWidth / 2, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        return ++introFrames >= SHOW_FRAMES;
    }

    /** Any key (0 is none) skips the intro. */
    public static boolean handleIntroKey(int key) {
        return key != 0;
    }

    /** Draws the publisher's logo; true once it has been shown long enough. */
    public static boolean drawLogo(Graphics g) {
        g.setColor(0x3366CC);
        g.fillRoundRect(screenWidth / 2 - 70, screenHeight / 2 - 30, 140, 60, 20, 20);
        g.setColor(0xFFFFFF);
        g.drawString("示例运营公司", screenWidth / 2, screenHeight / 2 - g.getFont().getHeight() / 2,
                Graphics.TOP | Graphics.HCENTER);
        return ++logoFrames >= SHOW_FRAMES;
    }

    /** Draws text centred near the bottom of a w × h screen. */
    public static void drawHint(Graphics g, String text, int w, int h) {
        g.setColor(0xFFFFFF);
        g.drawString(text, w / 2, h - 10, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** Asks whether to leave the game: left soft key yes, right soft key no. */
    public static void drawExitConfirm(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString("是否退出游戏？", screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
        drawSoftKeys(g, "是", "否");
    }

    /** 2 for the left soft key, 1 for any other. */
    public static int handleConfirmKey(int key) {
        return (key == -6 || key == 6) ? 2 : 1;
    }

    /** The last page before the game ends. */
    public static void drawExitPage(Graphics g) {
        g.setColor(0xFFFFFF);
        int y = screenHeight / 2 - g.getFont().getHeight();
        g.drawString("感谢您的支持！", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString("按左软键或右软键退出", screenWidth / 2, y + g.getFont().getHeight() + 4,
                Graphics.TOP | Graphics.HCENTER);
        drawSoftKeys(g, "退出", "退出");
    }

    /** Non-zero for either soft key, which ends the game. */
    public static int handleExitKey(MIDlet midlet, int key) {
        return (key == -6 || key == 6 || key == -7 || key == 7) ? 1 : 0;
    }

    private static void drawSoftKeys(Graphics g, String left, String right) {
        Font font = g.getFont();
        g.drawString(left, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, screenWidth - 2 - font.stringWidth(right), screenHeight - 2,
                Graphics.BOTTOM | Graphics.LEFT);
    }
}
