/*
 * Extends the single-part adapter to an NX simulation. The opened main part is treated as a sim
 * part, and from it the FEM part and its associated CAD part are opened. Copies of all session
 * parts are then saved into the job directory. Intro processing visits the sim, FEM and CAD parts
 * in turn, and each port's part type ("sim", "fem", anything else meaning CAD) picks the part its
 * values are read from or written to. Update runs the base interpart update, a FEM model update,
 * an optional solve and a refresh of the result measures, then saves all parts. Each part is made
 * the display part before it is worked on.
 */
package it.velrotix.integration.ugsnx.remote;

import it.velrotix.integration.ugsnx.props.UGSNXPort;
import it.velrotix.workflow.DataPort;

import java.io.File;
import java.rmi.RemoteException;
import java.util.HashMap;

import nxopen.BasePart;
import nxopen.Expression;
import nxopen.NXException;
import nxopen.Part;
import nxopen.PartCollection;
import nxopen.PartLoadStatus;
import nxopen.TaggedObjectCollection;
import nxopen.cae.FemPart;
import nxopen.cae.ResultMeasure;
import nxopen.cae.ResultMeasureCollection;
import nxopen.cae.SimPart;
import nxopen.cae.SimSimulation;
import nxopen.cae.SimSolution;

import org.w3c.dom.Element;

public class UGSNXSimulationAdapter extends UGSNXAdapter
{

    /**
     * These three fields are set in openSimulation and stay null until openPart has run.
     */
    private SimPart simPart;
    private FemPart femPart;
    private Part associatedCadPart;


    public UGSNXSimulationAdapter(UGSNXIntegration integration)
    {
        super(integration);
    }


    @Override
    public void openPart() throws Exception
    {
        // The base opens mainPart first; if it is not a SimPart, the cast in openSimulation fails
        // with ClassCastException, which this catch does not wrap.
        super.openPart();

        try
        {
            openSimulation();
        }
        catch (NXException ex)
        {
            throw integration.wrapNXException(ex);
        }

    }


    protected void openSimulation() throws NXException, RemoteException
    {
        simPart = (SimPart) mainPart;
        femPart = (FemPart) simPart.femPart();

        // The CAD part is opened from the path the FEM part records, and the FEM part is then
        // loaded fully before its CAD part is fetched.
        PartCollection.OpenData open = session.parts().open(femPart.fullPathForAssociatedCadPart());
        open.loadStatus.dispose();
        PartLoadStatus partLoadStatus = femPart.loadFully();
        partLoadStatus.dispose();
        associatedCadPart = femPart.associatedCadPart();

        // Walks every part open in the session, not only the three held here, and saves each under
        // its own file name in the job directory.
        for (TaggedObjectCollection.Iterator iterator = session.parts().iterator(); iterator.hasNext();)
        {
            BasePart part = (BasePart) iterator.next();
            File partFile = new File(part.fullPath());
            File newPartFile = new File(integration.getJobDir(), partFile.getName());

            // An existing file of that name is kept, so a second run in the same job directory
            // leaves earlier copies untouched.
            if (!newPartFile.exists())
            {
                part.saveAs(newPartFile.getAbsolutePath());
            }
        }
    }


    @Override
    protected void processOutpuIntro(Element ugsnxModelElement) throws Exception
    {
        // Each part is displayed before it is processed. The sim part is shown again at the end so
        // later steps start from it.
        session.parts().setDisplay(simPart, true, true);
        integration.processOutputIntro(simPart, ugsnxModelElement);

        session.parts().setDisplay(femPart, true, true);
        integration.processOutputIntro(femPart, ugsnxModelElement);

        session.parts().setDisplay(associatedCadPart, true, true);
        integration.processOutputIntro(associatedCadPart, ugsnxModelElement);

        session.parts().setDisplay(simPart, true, true);

    }


    @Override
    protected void processInputIntro(Element ugsnxModelElement) throws Exception
    {
        session.parts().setDisplay(simPart, true, true);
        integration.processInputIntro(simPart, ugsnxModelElement);

        session.parts().setDisplay(femPart, true, true);
        integration.processInputIntro(femPart, ugsnxModelElement);

        session.parts().setDisplay(associatedCadPart, true, true);
        integration.processInputIntro(associatedCadPart, ugsnxModelElement);

        session.parts().setDisplay(simPart, true, true);

    }


    /**
     * This is necessary because old versions (nx 8.0 and 8.5) and newer (9.0 and recent ones)
     * methods for finding measures have been changed.
     * 
     * @throws RemoteException
     * @throws NXException
     */
    @Override
    protected boolean isMeasure(Expression expression, BasePart part) throws NXException, RemoteException
    {
        // For a sim part, the expression counts as a measure if any of the three lookups finds it
        // in the result measures; other parts use the base check on the owning feature.
        if (part instanceof SimPart)
        {
            ResultMeasureCollection resultMeasureCollection = ((SimPart) part).simulation().resultMeasures();

            // it is a measure if any of the version-specific lookups finds it
            return isMeasureNX80(expression, resultMeasureCollection) || isMeasureNX85(expression, resultMeasureCollection)
                    || isMeasureNX90(expression, resultMeasureCollection);
        }
        else
        {
            return super.isMeasure(expression, part);
        }
    }


    /**
     * Uses find with the "CAE.ResultMeasure[...]" name. IncompatibleClassChangeError, which covers
     * NoSuchMethodError, makes this return false when the running NX API lacks the method, as do
     * lookup failures.
     */
    private boolean isMeasureNX90(Expression expression, ResultMeasureCollection resultMeasureCollection)
    {
        try
        {
            resultMeasureCollection.find("CAE.ResultMeasure[" + expression.journalIdentifier() + "]");
            return true;
        }
        catch (IncompatibleClassChangeError er)
        {
            return false;
        }
        catch (RemoteException e)
        {
            return false;
        }
        catch (NXException e)
        {
            return false;
        }
    }


    /**
     * Same name form as isMeasureNX90, but looked up with findObject; any of the caught errors
     * gives false.
     */
    private boolean isMeasureNX85(Expression expression, ResultMeasureCollection resultMeasureCollection)
    {
        try
        {
            resultMeasureCollection.findObject("CAE.ResultMeasure[" + expression.journalIdentifier() + "]");
            return true;
        }
        catch (IncompatibleClassChangeError er)
        {
            return false;
        }
        catch (RemoteException e)
        {
            return false;
        }
        catch (NXException e)
        {
            return false;
        }
    }


    /**
     * Uses findObject with the plain "ResultMeasure[...]" name, without the "CAE." prefix.
     */
    private boolean isMeasureNX80(Expression expression, ResultMeasureCollection resultMeasureCollection)
    {
        try
        {
            resultMeasureCollection.findObject("ResultMeasure[" + expression.journalIdentifier() + "]");
            return true;
        }
        catch (IncompatibleClassChangeError er)
        {
            return false;
        }
        catch (RemoteException e)
        {
            return false;
        }
        catch (NXException e)
        {
            return false;
        }
    }


    /**
     * Every result measure is updated by itself, each passed in a one-element array.
     */
    private void updateResults() throws NXException, RemoteException
    {
        ResultMeasureCollection resultMeasureCollection = simPart.simulation().resultMeasures();

        for (TaggedObjectCollection.Iterator iterator = resultMeasureCollection.iterator(); iterator.hasNext();)
        {
            ResultMeasure resultMeasure = (ResultMeasure) iterator.next();
            resultMeasureCollection.updateMeasures(new ResultMeasure[] { resultMeasure });
        }
    }


    /**
     * When all solutions are solved, each one becomes active in turn, so the last solution in the
     * iterator stays active afterwards.
     */
    private void solve(boolean solveOnlyActiveSolution) throws RemoteException, NXException
    {
        session.parts().setDisplay(simPart, true, true);
        SimSimulation simulation = simPart.simulation();

        if (solveOnlyActiveSolution)
        {
            solveActiveSolution(simulation);
        }
        else
        {
            for (TaggedObjectCollection.Iterator iterator = simulation.solutions().iterator(); iterator.hasNext();)
            {
                SimSolution solution = (SimSolution) iterator.next();
                simulation.setActiveSolution(solution);
                solveActiveSolution(simulation);
            }
        }
    }


    /**
     * The FEM part is displayed before its FE model is updated; in update this follows the
     * interpart update.
     */
    private void updateFem() throws RemoteException, NXException
    {
        session.parts().setDisplay(femPart, true, true);
        femPart.baseFEModel().updateFemodel();
    }


    private void solveActiveSolution(SimSimulation simulation) throws NXException, RemoteException
    {
        SimSolution solution = simulation.activeSolution();
        // The solution is run in the foreground, and an update is done both before and after the
        // solve.
        solution.propertyTable().setBooleanPropertyValue("Foreground", true);
        session.updateManager().doUpdate(0);

        solution.solve(SimSolution.SolveOption.SOLVE, SimSolution.SetupCheckOption.COMPLETE_CHECK_AND_OUTPUT_ERRORS);

        session.updateManager().doUpdate(0);
    }


    @Override
    protected void fillOutputPort(HashMap<DataPort, Object> outputPorts, UGSNXPort ugsnxPort, String variableName, String path) throws Exception
    {
        // Because getPartType defaults to "cad", a missing or unknown part type falls through to
        // the CAD part. The chosen part is left as the display part.
        if (ugsnxPort.getPartType().equals("sim"))
        {
            session.parts().setDisplay(simPart, true, true);
            outputPorts.put(ugsnxPort, integration.extractOutputParameter(variableName, path, simPart));
        }
        else if (ugsnxPort.getPartType().equals("fem"))
        {
            session.parts().setDisplay(femPart, true, true);
            outputPorts.put(ugsnxPort, integration.extractOutputParameter(variableName, path, femPart));
        }
        else
        // we consider default found in the CAD
        {
            session.parts().setDisplay(associatedCadPart, true, true);
            outputPorts.put(ugsnxPort, integration.extractOutputParameter(variableName, path, associatedCadPart));
        }
    }


    @Override
    protected void setInputPort(UGSNXPort ugsnxPort, String variableName, String path, Double value) throws Exception
    {
        // Routing is the same as in fillOutputPort, so a port is written to and read from the same
        // part.
        if (ugsnxPort.getPartType().equals("sim"))
        {
            session.parts().setDisplay(simPart, true, true);
            integration.setInputParameter(variableName, path, value, simPart);
        }
        else if (ugsnxPort.getPartType().equals("fem"))
        {
            session.parts().setDisplay(femPart, true, true);
            integration.setInputParameter(variableName, path, value, femPart);
        }
        else
        // we consider default found in the CAD
        {
            session.parts().setDisplay(associatedCadPart, true, true);
            integration.setInputParameter(variableName, path, value, associatedCadPart);
        }
    }


    @Override
    public void update() throws Exception
    {
        // The base interpart update runs first, then the FEM update, then the solve or the skip.
        super.update();
        integration.getIntegrationLogger().info(UGSNXIntegration.UPDATE_MESH_LABEL);
        updateFem();

        if (integration.getJobBean().isSkipSolver())
        {
            integration.getIntegrationLogger().info(UGSNXIntegration.SKIP_SOLVER_EXECUTION_LABEL);
        }
        else
        {
            integration.getIntegrationLogger().info(UGSNXIntegration.RUN_SOLVER_LABEL);
            solve(integration.getJobBean().isSolveOnlyActiveSolution());
        }

        // Result measures are refreshed even when the solver was skipped, and only then are all
        // parts saved.
        updateResults();
        session.parts().saveAll();
    }


    @Override
    protected void export() throws Exception
    {
        // Only the associated CAD part is exported, and unlike the base no storePart call comes
        // first.
        integration.export(associatedCadPart);
    }
}
