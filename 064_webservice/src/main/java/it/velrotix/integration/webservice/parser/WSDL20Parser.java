/*
 * Turns a WSDL 2.0 description into the same INTROSPECTION, SERVICE, ENDPOINT and OPERATION tree
 * that WSDL11Parser builds. Here message content comes from schema element declarations rather
 * than from message parts. The constructor fills the schemas list from the description's types.
 * getParsedXML first collects every interface's fault declarations into interfaceFaults, which
 * getFaultXML searches, so getFaultXML only sees faults from the current getParsedXML call. Unlike
 * the 1.1 parser, endpoints are not filtered by transport.
 */
package it.velrotix.integration.webservice.parser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ow2.easywsdl.schema.SchemaFactory;
import org.ow2.easywsdl.schema.api.SchemaException;
import org.ow2.easywsdl.schema.org.w3._2001.xmlschema.Schema;
import org.ow2.easywsdl.wsdl.api.Binding;
import org.ow2.easywsdl.wsdl.api.BindingInput;
import org.ow2.easywsdl.wsdl.api.BindingOperation;
import org.ow2.easywsdl.wsdl.api.Endpoint;
import org.ow2.easywsdl.wsdl.api.Fault;
import org.ow2.easywsdl.wsdl.api.Input;
import org.ow2.easywsdl.wsdl.api.InterfaceType;
import org.ow2.easywsdl.wsdl.api.Operation;
import org.ow2.easywsdl.wsdl.api.Output;
import org.ow2.easywsdl.wsdl.api.Service;
import org.ow2.easywsdl.wsdl.api.binding.wsdl20.soap.SOAPBinding4Wsdl20;
import org.ow2.easywsdl.wsdl.api.binding.wsdl20.soap.SOAPHeader;
import org.ow2.easywsdl.wsdl.impl.wsdl20.DescriptionImpl;
import org.ow2.easywsdl.wsdl.impl.wsdl20.FaultImpl;
import org.ow2.easywsdl.wsdl.impl.wsdl20.InterfaceTypeImpl;
import org.ow2.easywsdl.wsdl.impl.wsdl20.TypesImpl;
import org.ow2.easywsdl.wsdl.org.w3.ns.wsdl.InterfaceFaultType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSDL20Parser extends WSDLParser {

    public WSDL20Parser(DescriptionImpl descriptionImpl) {
        description = descriptionImpl;
        reader = null;
        try {
            reader = SchemaFactory.newInstance().newSchemaReader();
        } catch (SchemaException e) {
            // ignored: reader stays null
        }

        // Only Schema entries in the types' any-list are used. Each is added before the schemas
        // getAdditionalSchemas returns for it relative to the document base URI.
        for (Object o : ((TypesImpl) descriptionImpl.getTypes()).getModel().getAny()) {
            if (o instanceof Schema) {
                Schema schema = (Schema) o;
                schemas.add(schema);
                schemas.addAll(getAdditionalSchemas(schema, descriptionImpl.getDocumentBaseURI(), reader));
            }
        }

    }

    @Override
    public Document getParsedXML() throws Exception {

        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        document = builder.newDocument();

        Element mainElement = document.createElement("INTROSPECTION");
        mainElement.setAttribute("name", description.getTargetNamespace());
        document.appendChild(mainElement);

        // collect the fault declarations of all interfaces, used by getFaultXML
        interfaceFaults = new ArrayList<InterfaceFaultType>();
        // The fault list is replaced with a new list on each call, so repeated calls do not pile
        // up faults. The double cast lets the interfaces be iterated as InterfaceType.
        for (InterfaceType interfaceType : (List<InterfaceType>) (List) description.getInterfaces()) {

            InterfaceTypeImpl interfaceTypeImpl = (InterfaceTypeImpl) interfaceType;

            for (Object o : interfaceTypeImpl.getModel()
                    .getOperationOrFaultOrAny()) {
                // Of an interface's content, only JAXB elements whose declared type is
                // InterfaceFaultType are kept; operations and other content are skipped.
                if (o instanceof JAXBElement && ((JAXBElement<?>) o).getDeclaredType().equals(InterfaceFaultType.class)) {
                    interfaceFaults.add((InterfaceFaultType) ((JAXBElement<?>) o).getValue());
                }
            }

        }

        for (Service service : description.getServices()) {

            Element serviceElement = document.createElement("SERVICE");
            serviceElement.setAttribute("name", service.getQName().getLocalPart());
            serviceElement.setAttribute("qname", service.getQName().toString());

            for (Endpoint endPoint : service.getEndpoints()) {

                Binding binding = endPoint.getBinding();

                // Every endpoint is listed here, whatever its transport protocol.
                Element endpointElement = document.createElement("ENDPOINT");
                endpointElement.setAttribute("name", endPoint.getName());
                endpointElement.setAttribute("binding", binding.getQName().toString());
                endpointElement.setAttribute("transport", binding.getTransportProtocol());
                endpointElement.setAttribute("type", binding.getTypeOfBinding().toString());
                endpointElement.setAttribute("address", endPoint.getAddress());

                serviceElement.appendChild(endpointElement);

                for (BindingOperation bindingOperation : binding.getBindingOperations()) {

                    Element operationElement = document.createElement("OPERATION");
                    endpointElement.appendChild(operationElement);

                    operationElement.setAttribute("address", endPoint.getAddress());
                    operationElement.setAttribute("name", bindingOperation.getQName().getLocalPart());
                    operationElement.setAttribute("bindingoperation", bindingOperation.getQName().toString());
                    operationElement.setAttribute("service", service.getQName().toString());
                    // Pairs the service's namespace with the endpoint name: service {urn:a}S and
                    // endpoint P give "{urn:a}P".
                    operationElement.setAttribute("endpoint", new QName(service.getQName().getNamespaceURI(), endPoint.getName()).toString());

                    URI address = new URI(endPoint.getAddress());

                    String httpLocation = (bindingOperation.getHttpLocation() == null) ? "" : bindingOperation
                            .getHttpLocation();
                    operationElement.setAttribute("location", address.resolve(httpLocation).toString());
                    operationElement.setAttribute("method", bindingOperation.getHttpMethod());
                    operationElement.setAttribute("encoding", bindingOperation.getHttpContentEncodingDefault());

                    Operation operation = bindingOperation.getOperation();

                    BindingInput bindingInput = bindingOperation.getInput();

                    // Only the SOAP binding of the input is consulted for headers; without one, no
                    // HEADERS element is built.
                    SOAPBinding4Wsdl20 soap20Binding = bindingInput.getSOAP12Binding4Wsdl20();

                    Element headersElement = null;
                    int i = 0;

                    if (soap20Binding != null) {

                        headersElement = document.createElement("HEADERS");
                        headersElement.setAttribute("name", operation.getQName().getLocalPart() + " " + HEADERS_LABEL);

                        for (SOAPHeader header : soap20Binding.getHeaders()) {
                            // Each header is rendered from its schema element declaration. i is
                            // not advanced in this loop, so every header element is rendered with
                            // index 0.
                            Element headerElement = (getElementXML(getElement(header.getElement()), i));
                            headersElement.appendChild(headerElement);
                        }

                        // HEADERS is attached only when at least one header was appended.
                        if (headersElement.hasChildNodes()) {
                            operationElement.appendChild(headersElement);
                        }

                    }

                    Element inputElement = document.createElement("INPUT");
                    operationElement.appendChild(inputElement);

                    Input input = operation.getInput();

                    String inputName = input.getName();
                    QName inputMessage = input.getMessageName();

                    // A null or empty input name falls back to the message's local part, or to ""
                    // when there is no message.
                    if ((inputName == null) || inputName.isEmpty())
                        inputName = (inputMessage == null) ? "" : inputMessage.getLocalPart();

                    inputElement.setAttribute("name", inputName);
                    inputElement.setAttribute("message", (inputMessage == null) ? "" : inputMessage.toString());
                    // Input content is the single schema element named by the input, rendered with
                    // index 0.
                    inputElement.appendChild(getElementXML(getElement(input.getElement().getQName()), 0));

                    Element outputElement = document.createElement("OUTPUT");
                    operationElement.appendChild(outputElement);

                    Output output = operation.getOutput();

                    String outputName = (output == null) ? null : output.getName();
                    QName outputMessage = (output == null) ? null : output.getMessageName();

                    // With no output, name and message are empty strings and OUTPUT stays
                    // childless.
                    if ((outputName == null) || outputName.isEmpty())
                        outputName = (outputMessage == null) ? "" : outputMessage.getLocalPart();

                    outputElement.setAttribute("name", outputName);
                    outputElement.setAttribute("message", (outputMessage == null) ? "" : outputMessage.toString());
                    if (output != null)
                        outputElement.appendChild(getElementXML(getElement(output.getElement().getQName()), 0));

                    i = 0;
                    // One FAULT element is appended per operation fault, in the order the
                    // operation lists them.
                    for (Fault fault : operation.getFaults()) {
                        operationElement.appendChild(getFaultXML(fault, i));
                        i++;
                    }

                }

            }

            mainElement.appendChild(serviceElement);

        }

        processXMLIntrospection(document.getDocumentElement());

        return document;

    }

    /**
     * Builds a FAULT element with the same name and message fallback as input and output. It then
     * finds the interface fault whose name equals the local part of this fault's ref. For the
     * first match it records the full ref and appends that interface fault's element, resolved
     * with resolveQName and rendered at index 0. A ref of {urn:a}InvalidInput matches an interface
     * fault named InvalidInput. With no match, FAULT carries only name and message.
     */
    private Element getFaultXML(Fault fault, int i) {

        Element faultElement = document.createElement("FAULT");

        FaultImpl faultImpl = ((FaultImpl) fault);

        String faultName = fault.getName();
        QName faultMessage = fault.getMessageName();

        if ((faultName == null) || faultName.isEmpty())
            faultName = (faultMessage == null) ? "" : faultMessage.getLocalPart();

        faultElement.setAttribute("name", faultName);
        faultElement.setAttribute("message", (faultMessage == null) ? "" : faultMessage.toString());

        for (InterfaceFaultType interfaceFaultType : interfaceFaults) {
            if (interfaceFaultType.getName().equals(faultImpl.getModel().getRef().getLocalPart())) {
                faultElement.setAttribute("ref", faultImpl.getModel().getRef().toString());
                faultElement.appendChild(getElementXML(getElement(resolveQName(interfaceFaultType.getElement())), 0));
                break;
            }
        }

        return faultElement;
    }

}
