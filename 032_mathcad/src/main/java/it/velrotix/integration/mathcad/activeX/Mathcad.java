/*
 * Drives one Mathcad process through ActiveX. The constructor sets up the single-threaded
 * apartment, starts the application, sets its visibility from the Mathcad preferences and keeps
 * its Worksheets collection. open then loads a file as the current worksheet. The setValue
 * overloads, recalculate, the typed getters and saveAs all forward to that worksheet, so open must
 * come before them. dispose tears everything down in order: worksheet, all worksheets,
 * application, then the apartment. Each step has its own catch, so one failure does not skip the
 * rest.
 */
package it.velrotix.integration.mathcad.activeX;

import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.integration.mathcad.workflow.library.MathcadNodeManager;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Mathcad {

    /**
     * Null until open is called; replaced by each later open without closing the earlier sheet.
     */
    private Worksheet worksheet;
    private MathcadApplication mathcadApplication;
    private Worksheets worksheets;
    
    public Mathcad() throws Exception {
        // Pairs with the release calls in the constructor's failure path and in dispose.
        ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
        try {
            mathcadApplication = new MathcadApplication();
        	mathcadApplication.setVisible(MathcadNodeManager.getMathcadPreferences().isVisible());
        	worksheets = mathcadApplication.getWorksheets();
        } catch (Exception e) {
            if (mathcadApplication != null) {
                try {
                    mathcadApplication.quit();
                } catch (Exception ex) {
                	Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO, "Error on Quit method!", ex);
                }
            }
            ActiveXObjectBuilderFactory.defaultBuilder().release();
            throw e;
        }
    }
   
    public boolean isVisible() throws Exception{
        return mathcadApplication.isVisible();
    }
    
    public boolean isCalculationAutomatic() throws Exception{
    	return worksheet.isCalculationAutomatic();
    }
    
    public void open(File file) throws Exception {
        worksheet = worksheets.open(file);
        // Turns automatic calculation off right after loading, so values set afterwards take
        // effect only when recalculate is called.
        worksheet.setCalculationAutomatic(false);
    }

    public void setValue(String varName, Double value) throws Exception {
        worksheet.setValue(varName, value);
    }

    public void setValue(String varName, String value) throws Exception {
        worksheet.setValue(varName, value);
    }
    public void setValue(String varName, double[] values) throws Exception {
        worksheet.setValue(varName, values);
    }
    public void setValue(String varName, double[][] values) throws Exception {
        worksheet.setValue(varName,values);
    }
    public void recalculate() throws Exception {
        worksheet.recalculate();
    }

    public void saveAs(File file) throws Exception {
        worksheet.saveAs(file);    
    }

    public Double getDoubleValue(String name) throws Exception {
        return worksheet.getDoubleValue(name);
    }

    public String getStringValue(String name) throws Exception {
        return worksheet.getStringValue(name);
    }

    public double[] getVectorValue(String name) throws Exception {
        return worksheet.getVectorValue(name);
    }

    public double[][] getMatrixValue(String name) throws Exception {
        return worksheet.getMatrixValue(name);
    }

    public Worksheet getWorksheet(){
    	return worksheet;
    }

    /**
     * Closes the worksheet, closes everything left, quits, then releases. A failure in any step is
     * logged at INFO and the next step still runs.
     */
    public void dispose() {
    	try {
            worksheet.close();
        } catch (Exception e) {
        	Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO, "Error on Close method!", e);
        }

        try {
            mathcadApplication.closeAll();
        } catch (Exception e) {
        	Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO, "Error on CloseAll method!", e);
        }

        try {
            mathcadApplication.quit();
        } catch (Exception e) {
        	Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO, "Error on Quit method!", e);
        }
        
        // Runs even when all three calls above failed, which balances the initSTA from the
        // constructor.
        ActiveXObjectBuilderFactory.defaultBuilder().release();
     }

    /**
     * Unlike dispose and kill, this lets an exception propagate.
     */
    public void closeAll() throws Exception {mathcadApplication.closeAll();}

    public String getVersion() throws Exception {return mathcadApplication.getVersion();}

    public String getFullName() throws Exception {return mathcadApplication.getFullName();}

    public String getName() throws Exception {return mathcadApplication.getName();}

    public String getPath() throws Exception {return mathcadApplication.getPath();}

    public Worksheet getActiveWorksheet() throws Exception {return mathcadApplication.getActiveWorksheet();}
    
    /**
     * Any exception while reading Version counts as a dead process and yields false rather than
     * being thrown.
     */
    public boolean isAlive() {
        try {
            return getVersion() != null;
        } catch (Exception e) {
        	Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO, "Error on Version property!", e);
        	return false;
        }
    }
    
    /**
     * Like dispose but leaves the current worksheet unclosed and does not release the apartment.
     * Failures are logged, not thrown.
     */
    public void kill() throws Exception {
        try {
            mathcadApplication.closeAll();
        }
        catch (Exception e) {
        	Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO, "Error on CloseAll method!", e);
        }
        try {
            mathcadApplication.quit();
        }
        catch (Exception e) { 
        	Logger.getLogger(getClass().getPackage().getName()).log(Level.INFO, "Error on Quit method!", e);
        } 
    }
}
