/*
 * Declares a property whose value is an MPIInjectionPoint, with typed getter and setter.
 */
package it.velrotix.integration.mpi.props;

import it.velrotix.integration.mpi.workflow.gui.swing.injection.MPIInjectionPoint;
import it.velrotix.util.props.Property;

public interface MPIParameterProperty extends Property
{
  public MPIInjectionPoint getValue();

  public void setValue(MPIInjectionPoint parameter);
}
