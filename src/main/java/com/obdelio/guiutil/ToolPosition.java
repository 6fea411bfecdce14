package com.obdelio.guiutil;

/**
 * The constants are bit flags that may be combined; Tool.setRelativeLocation tests only the EAST
 * and NORTH bits and checks CENTER by equality.
 */
public interface ToolPosition 
{
    /**
     * Flag that aligns the top edge of a window with the top edge of
     * a component.
     *
     * @see Tool#setRelativeLocation
     */
    public static final int NORTH = 1;
    
    /**
     * Flag that indicates the bottom edge of a component.
     *
     * @see Tool#setRelativeLocation
     */
    public static final int SOUTH = 2;
    
    /**
     * Flag that indicates the left edge of a component.
     *
     * @see Tool#setRelativeLocation
     */
    public static final int WEST = 4;
    
    /**
     * Flag that places a window on the right of a component.
     *
     * @see Tool#setRelativeLocation
     */
    public static final int EAST = 8;
    
    /**
     * Flag that centers a window on a component.
     *
     * @see Tool#setRelativeLocation
     */
    public static final int CENTER = 16;
    
    /**
     * Places a window on the left of a component, their top edges
     * being aligned.
     *
     * @see Tool#setRelativeLocation
     */
    public static final int NORTH_WEST = WEST | NORTH;
    
    /**
     * Places a window on the right of a component, their top edges
     * being aligned.
     *
     * @see Tool#setRelativeLocation
     */
    public static final int NORTH_EAST = EAST | NORTH;
    
    /**
     * Places a window on the left of a component, their bottom edges
     * being aligned.
     *
     * @see Tool#setRelativeLocation
     */
    public static final int SOUTH_WEST = WEST | SOUTH;
    
    /**
     * Places a window on the right of a component, their bottom edges
     * being aligned.
     *
     * @see Tool#setRelativeLocation
     */
    public static final int SOUTH_EAST = EAST | SOUTH;
}
