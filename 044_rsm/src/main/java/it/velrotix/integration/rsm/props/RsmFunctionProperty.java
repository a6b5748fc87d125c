/*
 * Declares a property whose value is an RsmFunction, with a typed getter and setter.
 */
package it.velrotix.integration.rsm.props;

import it.velrotix.frontier.rsm.RsmFunction;
import it.velrotix.util.props.Property;

public interface RsmFunctionProperty extends Property {

    public RsmFunction getValue();
    public void setValue(RsmFunction parameter);
}
