package com.jidesoft.grid;

/** Stand-in for JIDE Grids' commercial StyleModel: a table model that gives each cell its style. */
public interface StyleModel
{
	CellStyle getCellStyleAt(int rowIndex, int columnIndex);

	boolean isCellStyleOn();
}
