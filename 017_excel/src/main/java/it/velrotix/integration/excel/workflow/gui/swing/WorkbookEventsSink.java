/*
 * Receives Excel event callbacks as methods named after the events, each taking a Variant array.
 * Before a workbook closes it reads the result of the retXML macro and stores it for getResult. It
 * then counts down an optional latch that a waiting thread can use.
 */
package it.velrotix.integration.excel.workflow.gui.swing;

import it.velrotix.activex.Variant;
import it.velrotix.excel.ExcelApplication;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkbookEventsSink   {
	private CountDownLatch latch;
	private ExcelApplication excel;
	private String moduleName;
	public String getResult() {
		return result;
	}

	private String result = null ;
	public WorkbookEventsSink(CountDownLatch latch, ExcelApplication excel, String moduleName) {
		this.latch = latch;
		this.excel = excel;
		this.moduleName = moduleName;
	}
	
	/**
	 * Without a latch, the countDown steps below are skipped but the result is still recorded.
	 */
	public WorkbookEventsSink(ExcelApplication excel, String moduleName) {
		this.excel = excel;
		this.moduleName = moduleName;
	}
	
	/**
	 * The latch is counted down in the finally block even when running retXML fails, so a waiting
	 * thread is released; in that case result stays null.
	 */
	public void WorkbookBeforeClose(final Variant[] args) {
		Variant variant  = null;
		try {
			variant = excel.run(new Object[] {moduleName+".retXML"});
			result = variant.getString();
		} catch(Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if(variant!=null) {
				variant.safeRelease();
			}
			if(latch != null) {
				latch.countDown();
			}
		}
	}

	public void SheetSelectionChange(final Variant[] args) {
		Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO,
				"Method:  SheetSelectionChange " + Arrays.toString(args));
	}

	public void WindowDeactivate(final Variant[] args) {
			Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO,
					"Method:  WindowDeactivate " + Arrays.toString(args));
			// This also releases the latch, but only once a result has been read.
			if(latch != null && result != null) {
				latch.countDown();
			}
	}
}
