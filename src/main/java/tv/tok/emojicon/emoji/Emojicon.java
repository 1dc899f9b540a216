/*
 * Turns a fixed list of Unicode code points into Emojicon values once, when the class loads, and
 * exposes each one as a String.
 */
package tv.tok.emojicon.emoji;

/**
 * One emoji of the picker.
 */
public class Emojicon {

    /** The picker's emoji: faces, hands, and the match day's. */
    public static final Emojicon[] ALL = of(0x1F600, 0x1F602, 0x1F60D, 0x1F60E, 0x1F622, 0x1F621, 0x1F631, 0x1F914,
            0x1F44D, 0x1F44E, 0x1F44F, 0x1F64C, 0x1F4AA, 0x270C, 0x2764, 0x1F494,
            0x26BD, 0x1F3C6, 0x1F945, 0x1F525, 0x2B50, 0x1F389, 0x1F4E3, 0x1F3DF);

    private final String emoji;

    private Emojicon(int codePoint) {
        // Character.toChars gives two chars for code points above 0xFFFF, such as 0x1F600, and one
        // char for 0x270C, so the String has length 2 or 1.
        this.emoji = new String(Character.toChars(codePoint));
    }

    private static Emojicon[] of(int... codePoints) {
        Emojicon[] emojicons = new Emojicon[codePoints.length];
        for (int i = 0; i < codePoints.length; i++) {
            emojicons[i] = new Emojicon(codePoints[i]);
        }
        return emojicons;
    }

    public String getEmoji() {
        return emoji;
    }
}
