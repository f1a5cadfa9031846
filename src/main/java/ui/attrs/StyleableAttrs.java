/*
 * Holds only public static int constants and int arrays; nothing in it runs code. The arrays are
 * public and mutable, so writing into one changes it for every user.
 */
package ui.attrs;

public abstract class StyleableAttrs {


    /**
     * The POSITION, SIZE and MODE constants are consecutive ints starting at 0 within each group.
     */
    public static final int POSITION_0 = 0;
    public static final int POSITION_1 = 1;
    public static final int POSITION_2 = 2;
    public static final int POSITION_3 = 3;
    public static final int POSITION_4 = 4;
    public static final int POSITION_5 = 5;

    public static final int SIZE_0 = 0;
    public static final int SIZE_1 = 1;

    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;

    /**
     * The values in each array below are in ascending order.
     */
    public static final int[] COMPOUND_BUTTON_ATTRS = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * The single value of CHECK_ATTRS is also the second entry here and the first entry of
     * FRAME_ATTRS.
     */
    public static final int[] CHECKABLE_ATTRS = {
            16842960,
            16843161
    };

    public static final int[] FRAME_ATTRS = {
            16843161,
            16843849,
            16843850,
            16843851
    };

    /**
     * The first value here is the same as the first value of STATE_ATTRS.
     */
    public static final int[] TINT_ATTRS = {
            16843173,
            16843551,
            2130968629
    };

    public static final int[] SHAPE_ATTRS = {
            2130968942,
            2130968943,
            2130968944,
            2130968945,
            2130968946,
            2130968947,
            2130968948
    };

    /**
     * Ten values, of which the first five are in the lower range and the last five in the higher
     * one.
     */
    public static final int[] TEXT_ATTRS = {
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

    /**
     * Twelve values, all in the lower range.
     */
    public static final int[] LABEL_ATTRS = {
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

    public static final int[] STATE_ATTRS = {
            16843173,
            16844052
    };

    /**
     * Holds the same six values as COMPOUND_BUTTON_ATTRS in the same order, but as a separate
     * array object.
     */
    public static final int[] BUTTON_ATTRS_ALT = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    public static final int[] CHECK_ATTRS = {
            16843161
    };

}
