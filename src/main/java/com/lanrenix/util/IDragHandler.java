/*
 * Lets implementors decide whether a cell may be dragged between positions.
 */
package com.lanrenix.util;

public interface IDragHandler {

    public boolean canDrag(int srcPosition, int targetPosition, int cellCount);

}
