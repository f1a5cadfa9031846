/*
 * Identifies one highlighted chart point by x index and data set index. It also has a stack index
 * that stays -1, because no constructor or setter changes it.
 */
package chart.highlight;

public class Highlight {

    private int dataSetIndex;
    private int xIndex;

    /**
     * The value -1 means no stack entry. It still takes part in isSameAs and toString.
     */
    private int stackIndex = -1;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex= xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    /**
     * Compares field values rather than identity, so two separate objects for the same x index,
     * data set and stack index count as the same. A null argument gives false.
     */
    public boolean isSameAs(Highlight other)
    {
        if(other == null)
            return false;
        else
            return (this.dataSetIndex == other.dataSetIndex && this.xIndex == other.xIndex && this.stackIndex == other.stackIndex);
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    @Override
    public java.lang.String toString() {

        return "Highlight, xIndex: " + this.xIndex + ", dataSetIndex: " + this.dataSetIndex +
                ", stackIndex (only stacked barentry): " + this.stackIndex;
    }
}
