/*
 * Extends the plugin introspection with an output-only "expression" string parameter. It is
 * appended after the superclass constructor has filled the plugin categories, so it comes after
 * every argument field.
 */
package it.velrotix.integration.trainer.workflow.introspection;

import it.velrotix.frontier.plugins.DefaultPlugIn;
import it.velrotix.integration.utils.IntegrationUtils;

import org.w3c.dom.Element;

public class RSMPartialIntrospectionBuilder extends PluginsPartialIntrospectionBuilder {

    private static final String FUNCTION_CODE_LABEL =
        IntegrationUtils.getString("default.introspector.rsm.function.code.label");
    private static final String FUNCTION_CODE_ICON =
        IntegrationUtils.getString("default.introspector.rsm.function.code.icon");

    public RSMPartialIntrospectionBuilder(final DefaultPlugIn newDesignProjectPlugin, final String newIconKey) {
        super(newDesignProjectPlugin, newIconKey);

        this.addExpressionFieldToPluginIntro();
    }

    /**
     * The parameter's VALUE child is left without text, and the parameter is added only to the
     * output category, never to the input one.
     */
    private void addExpressionFieldToPluginIntro() {

        final Element arg = this.introspection.createElement("PARAMETER");
        arg.setAttribute("icon", FUNCTION_CODE_ICON);
        arg.setAttribute("name", "expression");
        arg.setAttribute("label", FUNCTION_CODE_LABEL);
        arg.setAttribute("datatype", "string");

        final Element valueElem = this.introspection.createElement("VALUE");
        valueElem.setAttribute("name", "value");

        this.appendElement(valueElem, arg);
        this.appendElement(arg, this.outputPluginCategory);
    }
}
