// Stand-in for the platform: base of grids (entry grids, card entries); its state gives the focused row.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {

    public AbstractGrid.GridState getEntryState() {
        return new GridState(view.getModel().getEntryCurrentRowIndex(key));
    }

    /** The state of a grid: the focused row. */
    public static class GridState {
        private final int focusRow;

        public GridState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
