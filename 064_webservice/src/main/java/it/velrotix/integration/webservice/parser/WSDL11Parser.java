/*
 * Turns a WSDL 1.1 description into a DOM introspection tree. The tree has an INTROSPECTION root
 * with one SERVICE per service and one ENDPOINT per endpoint whose transport lies under the SOAP
 * schemas namespace. Each binding operation becomes an OPERATION holding optional HEADERS, then
 * INPUT, OUTPUT and any FAULT elements. The constructor fills the schemas list from the
 * description's types before getParsedXML is called. getParsedXML replaces the document field with
 * a new document, builds the tree, passes the root to processXMLIntrospection and returns the
 * document.
 */
package it.velrotix.integration.webservice.parser;

import java.net.URI;
import java.util.List;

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
import org.ow2.easywsdl.wsdl.api.Operation;
import org.ow2.easywsdl.wsdl.api.Output;
import org.ow2.easywsdl.wsdl.api.Part;
import org.ow2.easywsdl.wsdl.api.Service;
import org.ow2.easywsdl.wsdl.api.binding.wsdl11.soap.soap11.SOAP11Binding4Wsdl11;
import org.ow2.easywsdl.wsdl.api.binding.wsdl11.soap.soap11.SOAP11Header;
import org.ow2.easywsdl.wsdl.api.binding.wsdl11.soap.soap12.SOAP12Binding4Wsdl11;
import org.ow2.easywsdl.wsdl.api.binding.wsdl11.soap.soap12.SOAP12Header;
import org.ow2.easywsdl.wsdl.impl.wsdl11.DescriptionImpl;
import org.ow2.easywsdl.wsdl.impl.wsdl11.TypesImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSDL11Parser extends WSDLParser {

    /**
     * If creating the schema reader throws SchemaException, the exception is swallowed and
     * getAdditionalSchemas receives whatever reader currently holds.
     */
    public WSDL11Parser(DescriptionImpl descriptionImpl) {
        description = descriptionImpl;
        try {
            reader = SchemaFactory.newInstance().newSchemaReader();
        } catch (SchemaException e) {
            // ignored: no schema reader available
        }

        // Only Schema entries in the types' any-list are used; other objects are skipped. Each
        // schema is added first, followed by the schemas getAdditionalSchemas finds for it
        // relative to the document base URI, so the list runs schema, its extras, next schema, and
        // so on.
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
        // Each call starts from a new empty document, so an earlier result is not reused or
        // extended.
        document = builder.newDocument();

        Element mainElement = document.createElement("INTROSPECTION");
        // The root's name attribute is the description's target namespace.
        mainElement.setAttribute("name", description.getTargetNamespace());
        document.appendChild(mainElement);

        for (Service service : description.getServices()) {

            Element serviceElement = document.createElement("SERVICE");
            serviceElement.setAttribute("name", service.getQName().getLocalPart());
            // QName.toString gives the "{namespace}local" form, so a service {urn:a}Svc gets name
            // "Svc" and qname "{urn:a}Svc".
            serviceElement.setAttribute("qname", service.getQName().toString());

            for (Endpoint endPoint : service.getEndpoints()) {

                Binding binding = endPoint.getBinding();

                if (!binding.getTransportProtocol().startsWith("http://schemas.xmlsoap.org/")) {
                    continue;
                }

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

                    // The endpoint address is repeated on each operation so an OPERATION element
                    // carries its target without reference to its parent.
                    operationElement.setAttribute("address", endPoint.getAddress());
                    operationElement.setAttribute("name", bindingOperation.getQName().getLocalPart());
                    operationElement.setAttribute("bindingoperation", bindingOperation.getQName().toString());
                    operationElement.setAttribute("service", service.getQName().toString());
                    // Pairs the service's namespace with the endpoint name: service {urn:a}S and
                    // endpoint P give "{urn:a}P".
                    operationElement.setAttribute("endpoint", new QName(service.getQName().getNamespaceURI(), endPoint.getName()).toString());

                    // A malformed address makes new URI throw URISyntaxException, which leaves
                    // getParsedXML through its throws clause.
                    URI address = new URI(endPoint.getAddress());

                    String httpLocation = (bindingOperation.getHttpLocation() == null) ? "" : bindingOperation
                            .getHttpLocation();
                    operationElement.setAttribute("location", address.resolve(httpLocation).toString());
                    operationElement.setAttribute("method", bindingOperation.getHttpMethod());
                    operationElement.setAttribute("encoding", bindingOperation.getHttpContentEncodingDefault());

                    Operation operation = bindingOperation.getOperation();

                    BindingInput bindingInput = bindingOperation.getInput();

                    // SOAP 1.1 headers take precedence; the SOAP 1.2 binding is only consulted
                    // when there is no 1.1 binding, and with neither no HEADERS element is built.
                    SOAP11Binding4Wsdl11 soap11Binding = bindingInput.getSOAP11Binding4Wsdl11();
                    SOAP12Binding4Wsdl11 soap12Binding = bindingInput.getSOAP12Binding4Wsdl11();

                    Element headersElement = null;
                    // For headers, i advances once per header whether or not a part was rendered,
                    // so each header's index matches its position in the binding.
                    int i = 0;

                    if (soap11Binding != null) {

                        headersElement = document.createElement("HEADERS");
                        headersElement.setAttribute("name", operation.getQName().getLocalPart() + " " + HEADERS_LABEL);

                        for (SOAP11Header header : soap11Binding.getHeaders()) {

                            // Looks up the header's message in the description and takes the part
                            // whose local name equals the header's part name. The first part that
                            // renders to an element is tagged with the message QName, and the
                            // search for that header stops there.
                            for (Part part : ((DescriptionImpl) description).getMessage(header.getMessage()).getParts()) {
                                if (!part.getPartQName().getLocalPart().equals(header.getPart())) {
                                    continue;
                                }
                                Element partElement = getPartXML(part, i);
                                if (partElement != null) {
                                    partElement.setAttribute("message", header.getMessage().toString());
                                    headersElement.appendChild(partElement);
                                    break;
                                }
                            }
                            i++;
                        }

                        // HEADERS is attached only if at least one header part produced an
                        // element.
                        if (headersElement.hasChildNodes()) {
                            operationElement.appendChild(headersElement);
                        }

                    } else if (soap12Binding != null) {

                        // Same handling as the SOAP 1.1 branch, over the SOAP 1.2 headers.
                        headersElement = document.createElement("HEADERS");
                        headersElement.setAttribute("name", operation.getQName().getLocalPart() + " " + HEADERS_LABEL);

                        for (SOAP12Header header : soap12Binding.getHeaders()) {

                            for (Part part : ((DescriptionImpl) description).getMessage(header.getMessage()).getParts()) {
                                if (!part.getPartQName().getLocalPart().equals(header.getPart())) {
                                    continue;
                                }
                                Element partElement = getPartXML(part, i);
                                if (partElement != null) {
                                    partElement.setAttribute("message", header.getMessage().toString());
                                    headersElement.appendChild(partElement);
                                    break;
                                }
                            }
                            i++;
                        }

                        if (headersElement.hasChildNodes()) {
                            operationElement.appendChild(headersElement);
                        }
                    }

                    // INPUT is always created, even when it ends up with no parts.
                    Element inputElement = document.createElement("INPUT");
                    operationElement.appendChild(inputElement);

                    Input input = operation.getInput();

                    String inputName = input.getName();
                    QName inputMessage = input.getMessageName();

                    // A null or empty input name falls back to the message's local part, or to ""
                    // without a message. Name null and message {urn:a}GetReq give name "GetReq"
                    // and message "{urn:a}GetReq".
                    if ((inputName == null) || inputName.isEmpty())
                        inputName = (inputMessage == null) ? "" : inputMessage.getLocalPart();

                    inputElement.setAttribute("name", inputName);
                    inputElement.setAttribute("message", (inputMessage == null) ? "" : inputMessage.toString());

                    // Unlike headers, here i advances only when a part renders, so indices run
                    // consecutively over rendered parts. With parts A (no element), B and C, B
                    // gets 0 and C gets 1.
                    i = 0;
                    for (Part part : input.getParts()) {
                        Element partElement = getPartXML(part, i);
                        if (partElement != null) {
                            inputElement.appendChild(partElement);
                            i++;
                        }
                    }

                    // OUTPUT is always created; for an operation without output, its name and
                    // message are both empty strings and it has no children.
                    Element outputElement = document.createElement("OUTPUT");
                    operationElement.appendChild(outputElement);

                    Output output = operation.getOutput();

                    String outputName = (output == null) ? null : output.getName();
                    QName outputMessage = (output == null) ? null : output.getMessageName();

                    if ((outputName == null) || outputName.isEmpty())
                        outputName = (outputMessage == null) ? "" : outputMessage.getLocalPart();

                    outputElement.setAttribute("name", outputName);
                    outputElement.setAttribute("message", (outputMessage == null) ? "" : outputMessage.toString());

                    i = 0;
                    if (output != null) {
                        for (Part part : output.getParts()) {
                            Element partElement = getPartXML(part, i);
                            if (partElement != null) {
                                outputElement.appendChild(partElement);
                                i++;
                            }
                        }
                    }

                    // Each fault gets its own FAULT element, its part indices counted from 0 as for
                    // input and output. An operation with no faults gets no FAULT element.
                    for (Fault fault : operation.getFaults()) {

                        // i restarts at 0 for each fault.
                        Element faultElement = document.createElement("FAULT");
                        i = 0;
                        operationElement.appendChild(faultElement);

                        String faultName = fault.getName();
                        QName faultMessage = fault.getMessageName();

                        if ((faultName == null) || faultName.isEmpty())
                            faultName = (faultMessage == null) ? "" : faultMessage.getLocalPart();

                        faultElement.setAttribute("name", faultName);
                        faultElement.setAttribute("message", (faultMessage == null) ? "" : faultMessage.toString());

                        for (Part part : fault.getParts()) {
                            Element partElement = getPartXML(part, i);
                            if (partElement != null) {
                                faultElement.appendChild(partElement);
                                i++;
                            }
                        }
                    }
                }

            }

            // The SERVICE is appended after all its endpoints are processed, so a service whose
            // endpoints were all skipped still appears as an empty SERVICE element.
            mainElement.appendChild(serviceElement);

        }

        // Post-processing runs once over the finished tree, after every service has been appended.
        processXMLIntrospection(document.getDocumentElement());

        return document;

    }

}
