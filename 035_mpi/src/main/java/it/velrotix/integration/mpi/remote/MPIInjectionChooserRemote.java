/*
 * Gathers the pieces of an injection-point chooser: a model, a control and a view that is built
 * over that same model and control. init hands the control the shared model together with the
 * project, study and server. startWizard loads the injection points, the node-to-point connections
 * and the input nodes into the control. It then sets the view's skip info from the optional
 * object, advances the view and makes it visible.
 */
package it.velrotix.integration.mpi.remote;

import it.velrotix.integration.mpi.props.MPIPort;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionControl;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionModel;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionPoint;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionView;
import it.velrotix.integration.mpi.workflow.gui.swing.injection.panel.MPIInjectionNode;

import java.io.Serializable;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

public class MPIInjectionChooserRemote implements Serializable {

  MPIInjectionModel model = new MPIInjectionModel();

  MPIInjectionControl control = new MPIInjectionControl();

  MPIInjectionView view = new MPIInjectionView(model, control);

  public void init(URI project, String study, MPIIntegration server) {
    control.init(model, project, study, server);
  }

  public void startWizard(HashMap<String, MPIInjectionPoint> injectionPoints, HashMap<MPIInjectionNode, MPIInjectionPoint> connectionsMap, ArrayList<MPIInjectionNode> inputNodes, Object skipInfo)
      throws RemoteException {

    control.startMPI(injectionPoints, connectionsMap, inputNodes);

    // Only an MPIInjectionNode or an MPIPort selects a typed overload; null and every other type
    // fall through to the no-argument setSkipInfo.
    if (skipInfo == null) {
      view.setSkipInfo();
    } else if (skipInfo instanceof MPIInjectionNode) {
      view.setSkipInfo((MPIInjectionNode) skipInfo);
    } else if (skipInfo instanceof MPIPort) {
      view.setSkipInfo((MPIPort) skipInfo);
    } else {
      view.setSkipInfo();
    }

    // The view is advanced with showNext before setVisible, so its first visible state is the
    // advanced one.
    view.showNext();

    view.setVisible(true);
  }

}
