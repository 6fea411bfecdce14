/*
 * Tracks which grid positions of a table are occupied while rows and cells are read in order, so
 * that row-spanning cells push later cells to the right. Each Row holds a boolean per column, true
 * where a cell already covers it. The caller calls addRow at the start of each row and addCell for
 * each cell in it. getNextColumn reports the first free column. reset empties the grid but keeps
 * the arrays for reuse.
 */
package com.obdelio.w2x.docx.toxhtml;

// A helper class for tracking row and column spans when parsing tables.

final class SpanHelper
{
    private static final class Row
    {
        /**
         * cells[c] is true when column c is covered, either by a cell starting in this row or by a
         * row span from above. Entries at or beyond cellCount are always false.
         */
        public boolean[] cells;
        public int cellCount;
        /**
         * The column just past the last cell added in this row; the search for a free column
         * starts here.
         */
        public int nextColumn;

        public Row()
        {
            cells = new boolean[0]; // lazy allocation
            cellCount = 0;
            nextColumn = 0;
        }

        public void reset()
        {
            // Clearing the first cellCount entries is enough, since no entry beyond cellCount is
            // ever set.
            for (int i = 0; i < cellCount; ++i)
                cells[i] = false;
            nextColumn = 0;
            cellCount = 0;
        }

        public int getNextColumn()
        {
            // Example: with cells T,F,T and nextColumn 0, the result is 1. When every column is
            // occupied, the result is cellCount.
            int c = nextColumn;
            while (c < cellCount && cells[c])
                ++c;
            return c;
        }

        //--

        public void checkCellCapacity(int capacity)
        {
            if (capacity <= cells.length)
                return;

            // Capacity at least doubles each time it grows; the new entries start false.
            boolean[] newCells =
                new boolean[Math.max(capacity, 2*cells.length)];
            System.arraycopy(cells, 0, newCells, 0, cells.length);
            cells = newCells;
        }
    }

    //--

    private Row[] rows;
    /**
     * The number of rows in use. It can exceed nextRow when a row span reaches ahead.
     */
    private int rowCount;

    /**
     * The number of rows started so far; the current row is nextRow - 1.
     */
    private int nextRow;

    public SpanHelper()
    {
        rows = new Row[0]; // lazy allocation
        rowCount = 0;

        nextRow = 0;
    }

    public void reset()
    {
        for (int i = 0; i < rowCount; ++i)
            rows[i].reset();
        nextRow = 0;
        rowCount = 0;
    }

    public void addRow()
    {
        // A row that a row span has already created is reused rather than added again.
        if (nextRow == rowCount)
            // Add a new row.
            checkRowCapacity(++rowCount); // may add a new row
        ++nextRow;
    }

    public void addCell(int rowSpan, int colSpan)
    {
        addCell(rowSpan, colSpan, -1);
    }

    public void addCell(int rowSpan, int colSpan, int afterColumn)
    {
        // addRow must have been called first, so that r is a valid row.
        int r = nextRow - 1;
        final int end = r + rowSpan;
        if (end > rowCount) {
            checkRowCapacity(end); // may add rows
            rowCount = end;
        }

        Row row = rows[r];
        int firstC = row.getNextColumn();
        // An afterColumn of -1 leaves the computed start column as it is. A larger value forces
        // the cell to start further right.
        if (afterColumn > firstC)
            firstC = afterColumn;
        
        int lastC = firstC + colSpan; // past last

        for (; r < end; ++r) {
            row = rows[r];

            if (lastC > row.cellCount) {
                row.checkCellCapacity(lastC);
                row.cellCount = lastC;
            }

            for (int c = firstC; c < lastC; ++c)
                row.cells[c] = true;
        }

        // Trace: addRow, then addCell(2,1) marks column 0 in rows 0 and 1. After the next addRow,
        // getNextColumn returns 1.
        rows[nextRow - 1].nextColumn = lastC;
    }

    private void checkRowCapacity(int capacity)
    {
        if (capacity <= rows.length)
            return;

        // Every new slot gets a fresh Row, so rows below rows.length are never null.
        int newCapacity = Math.max(capacity, 2*rows.length);
        Row[] newRows = new Row[newCapacity];
        System.arraycopy(rows, 0, newRows, 0, rows.length);
        for (int i = rows.length; i < newCapacity; ++i)
            newRows[i] = new Row();
        rows = newRows;
    }

    public int getNextRow()
    {
        return nextRow;
    }

    public int getNextColumn()
    {
        // Before the first addRow call, the answer is 0.
        return
            (nextRow == 0) ? 0 : rows[nextRow - 1].getNextColumn();
    }
}
