package it.velrotix.integration.trainer.remote;

import it.velrotix.frontier.design.FrontierDesign;
import it.velrotix.frontier.design.FrontierDesignDB;
import it.velrotix.frontier.plugins.PlugInLibrary;
import it.velrotix.frontier.rsm.RSMPlugIn;
import it.velrotix.procint.design.DesignOutputVariable;

/**
 * Runs classifier plug-ins through the RSM plug-in interface, feeding them a transient output
 * column.
 */
public class ClassifierIntegration extends PluginIntegration {

    private static final String TMP_OUTPUT_VAR_NAME = "_tmp_out";

    public ClassifierIntegration(PlugInLibrary<RSMPlugIn> rsmLibrary){
        super(rsmLibrary);
    }

    public ClassifierIntegration() {
    }

    @Override
    protected void setDatabaseInPlugin(FrontierDesignDB db) {
        // add the transient output used as the plug-in output variable
        db.addColumn(new DesignOutputVariable(
                TMP_OUTPUT_VAR_NAME , 1d, DesignOutputVariable.DEFAULT_FORMAT
        ));
        // The column is added before the DB reaches the plug-in, so the output name set next names
        // an existing column.
        defaultPlugIn.setDesignDB(db);
        ((RSMPlugIn)defaultPlugIn).setOutVarName(TMP_OUTPUT_VAR_NAME);
    }

    /**
     * Appends the designs of a source DB to the default DB, adding a transient
     * output whose value is NaN for the designs that were formerly errors.
     * @param sourceDB The DB holding the computed frontier designs.
     */
    @Override
    protected void appendDesignsToDB(FrontierDesignDB sourceDB) {
        // copy the designs before adding the new output, to restore their error flag afterwards
        FrontierDesignDB tmpDb = new FrontierDesignDB(sourceDB);
        // adds the transient output
        sourceDB.addColumn(new DesignOutputVariable(
                TMP_OUTPUT_VAR_NAME, 1d, DesignOutputVariable.DEFAULT_FORMAT
        ));
        // Designs are matched by id, so every design in sourceDB must also be present in the copy.
        for (FrontierDesign design : sourceDB.getFrontierDesigns()) {
            design.setFormerlyError(tmpDb.getFrontierDesign(design.getId()).isFormerlyError());
        }
        // Flags are restored before the append, since the fix below reads them from the default
        // DB.
        super.appendDesignsToDB(sourceDB);
        // set the transient output of the formerly error designs to NaN
        fixTemporaryOutputVarValue();
    }

    /**
     * Scans the whole default DB, so designs appended earlier are set to NaN again too.
     */
    private void fixTemporaryOutputVarValue() {
        for (FrontierDesign design : defaultDb.getFrontierDesigns()) {
            if (design.isFormerlyError()) {
                design.setOutputVarValue(TMP_OUTPUT_VAR_NAME, Double.NaN);
            }
        }
    }

}
