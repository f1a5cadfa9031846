/*
 * Holds seven named int arrays that are filled once in the static initializer, plus MODE and STATE
 * constants. Both constant groups use 0 for NONE and count up from 1. Several arrays repeat values
 * from other arrays, so a change to one value may be needed in more than one array.
 */
package app.resources;

public abstract class StyleableAttrs {

    public static final int[] baseAttrs;
    public static final int[] colorAttrs;
    public static final int[] flagAttrs;
    public static final int[] paddingAttrs;
    public static final int[] pairAttrs;
    public static final int[] sizeAttrs;
    public static final int[] textAttrs;
    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public static final int STATE_NONE = 0;
    public static final int STATE_FIRST = 1;

    static {
        baseAttrs = new int[]{
                16843173,
                16843551,
                2130968629
        };

        paddingAttrs = new int[]{
                2130968942,
                2130968943,
                2130968944,
                2130968945,
                2130968946,
                2130968947,
                2130968948
        };

        textAttrs = new int[]{
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                2130968940,
                2130968949,
                2130968950,
                2130968951,
                2130969364
        };

        sizeAttrs = new int[]{
                16842755,
                16842960,
                16842961
        };

        // pairAttrs repeats the first and third values of sizeAttrs in the same order.
        pairAttrs = new int[]{
                16842755,
                16842961
        };

        colorAttrs = new int[]{
                16843165,
                16843166,
                16843169,
                16843170,
                16843171,
                16843172,
                16843265,
                16843275,
                16844048,
                16844049,
                16844050,
                16844051
        };

        // flagAttrs begins with the same value as the first entry of baseAttrs.
        flagAttrs = new int[]{
                16843173,
                16844052
        };
    }
}
