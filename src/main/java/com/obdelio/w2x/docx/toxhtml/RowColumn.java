/*
 * Records a table cell's row and column together with its row and column spans; a new record
 * starts at 0,0 with both spans at 1.
 */
package com.obdelio.w2x.docx.toxhtml;

/**
 * Used to record a vMerge/hMerge.
 */
final class RowColumn
{
    public int row;
    public int column;
    public int rowSpan;
    public int columnSpan;

    public RowColumn()
    {
        this.row = 0;
        this.column = 0;
        this.rowSpan = 1;
        this.columnSpan = 1;
    }

    public RowColumn(int row, int column, int rowSpan, int columnSpan)
    {
        this.row = row;
        this.column = column;
        this.rowSpan = rowSpan;
        this.columnSpan = columnSpan;
    }

    /**
     * XOR of row and column, so (1,2) and (2,1) both hash to 3 yet are unequal.
     */
    @Override public int hashCode()
    {
        return this.row ^ this.column;
    }

    /**
     * Only row and column are compared, so two records for the same cell with different spans are
     * equal, and a hash set keeps one per position.
     */
    @Override public boolean equals(Object other)
    {
        if (other == null || !(other instanceof RowColumn))
            return false;
        else
        {
            RowColumn rowColumn = (RowColumn) other;

            return this.row == rowColumn.row &&
                   this.column == rowColumn.column;
        }
    }

    @Override public String toString()
    {
        StringBuilder buf = new StringBuilder("RowColumn[row=");
        buf.append(Integer.toString(this.row));
        buf.append(",column=");
        buf.append(Integer.toString(this.column));
        buf.append(",rowSpan=");
        buf.append(Integer.toString(this.rowSpan));
        buf.append(",columnSpan=");
        buf.append(Integer.toString(this.columnSpan));
        buf.append(']');

        return buf.toString();
    }
}
