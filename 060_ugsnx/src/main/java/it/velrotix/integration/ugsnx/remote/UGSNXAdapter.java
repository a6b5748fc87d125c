/*
 * Runs an integration against one NX part. openPart loads the integration's part file into the
 * session and makes it the displayed part. The intro hooks, parameter reads and writes, update and
 * export then all act on that mainPart, so openPart must come first. UGSNXIntegration supplies the
 * session, the part file, the logger, NXException wrapping and the actual parameter handling.
 * Subclasses override the protected hooks to direct work to other parts.
 */
package it.velrotix.integration.ugsnx.remote;

import it.velrotix.integration.ugsnx.props.UGSNXPort;
import it.velrotix.workflow.DataPort;

import java.rmi.RemoteException;
import java.util.HashMap;

import nxopen.BasePart;
import nxopen.Expression;
import nxopen.Measure;
import nxopen.NXException;
import nxopen.Part;
import nxopen.PartCollection;
import nxopen.Session;

import org.w3c.dom.Element;

public class UGSNXAdapter
{

    protected Session session;
    protected BasePart mainPart;
    protected UGSNXIntegration integration;


    public UGSNXAdapter(UGSNXIntegration integration)
    {
        this.integration = integration;
        // The session is taken once here and reused for every later call.
        session = integration.getSession();
    }

    public void openPart() throws Exception
    {

        try
        {
            PartCollection partCollection = session.parts();
            PartCollection.OpenBaseData openBaseData = partCollection.openBaseDisplay(integration.getPartFile().getAbsolutePath());
            mainPart = openBaseData.part;
            // The load status returned with the part is an NX object and is disposed at once,
            // since only the part is kept.
            openBaseData.loadStatus.dispose();
            session.parts().setDisplay(mainPart, true, true);
        }
        catch (NXException ex)
        {
            throw integration.wrapNXException(ex);
        }

    }


    protected void processOutpuIntro(Element ugsnxModelElement) throws Exception
    {
        integration.processOutputIntro(mainPart, ugsnxModelElement);
    }


    protected void processInputIntro(Element ugsnxModelElement) throws Exception
    {
        integration.processInputIntro(mainPart, ugsnxModelElement);
    }


    /**
     * The part argument is unused here; the simulation override uses it to pick a lookup strategy.
     */
    protected boolean isMeasure(Expression expression, BasePart part) throws NXException, RemoteException
    {
        return expression.getOwningFeature() instanceof Measure;
    }


    protected void fillOutputPort(HashMap<DataPort, Object> outputPorts, UGSNXPort ugsnxPort, String variableName, String path) throws Exception
    {
        // The port object itself is the map key, so UGSNXPort.equals and hashCode decide whether
        // an earlier entry is replaced.
        outputPorts.put(ugsnxPort, integration.extractOutputParameter(variableName, path, mainPart));
    }


    /**
     * The port is unused here; the simulation override uses its part type to choose the target
     * part.
     */
    protected void setInputPort(UGSNXPort ugsnxPort, String variableName, String path, Double value) throws Exception
    {
        integration.setInputParameter(variableName, path, value, mainPart);
    }

    public void update() throws Exception
    {

        try
        {
            integration.getIntegrationLogger().info(UGSNXIntegration.UPDATE_PART_LABEL);
            // Interpart delay is switched off before the interpart update runs.
            session.updateManager().setInterpartDelay(false);
            session.updateManager().doInterpartUpdate(0);
        }
        catch (NXException ex)
        {
            integration.getIntegrationLogger().severe(UGSNXIntegration.UPDATE_ERROR_LABEL);
            throw integration.wrapNXException(ex);
        }

    }


    protected void export() throws Exception
    {
        // mainPart must be a Part for these casts. It is stored before it is exported.
        integration.storePart((Part) mainPart);
        integration.export((Part) mainPart);
    }
}
