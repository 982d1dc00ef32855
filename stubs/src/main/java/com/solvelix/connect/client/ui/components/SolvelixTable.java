/*
 * Stand-in for the engine host's administrator client table (the host is not available here).
 */
package com.solvelix.connect.client.ui.components;

import javax.swing.JTable;

public class SolvelixTable extends JTable {

    public SolvelixTable() {
        setRowHeight(22);
        getTableHeader().setReorderingAllowed(false);
    }
}
