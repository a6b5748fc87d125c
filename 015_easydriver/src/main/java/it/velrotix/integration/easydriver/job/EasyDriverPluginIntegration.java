/*
 * Runs an EasyDriver job with rule-to-port mappings around the superclass run, and writes an
 * introspection XML that describes the node's parameters. start first pairs each input port with
 * the replace rule of the same name and each output port with matching mining rules. It then runs
 * super.start and copies mining-rule values back into the job bean's output ports by name.
 * introspect works only from the job bean's replace rules, output file names and mining rules.
 */
package it.velrotix.integration.easydriver.job;

import it.velrotix.integration.easydriver.prop.EasyDriverPluginPort;
import it.velrotix.integration.easydriver.workflow.EasyDriverMiningRulePort;
import it.velrotix.integration.easydriver.workflow.EasyDriverReplaceRuleListPort;
import it.velrotix.integration.utils.props.IntegrationPort;
import it.velrotix.util.XMLUtils;
import it.velrotix.workflow.DataPort;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EasyDriverPluginIntegration extends EasyDriverIntegration {
	
	/**
	 * Maps each replace-rule port to the value of the input port with the same name; rebuilt by
	 * each start call.
	 */
	HashMap<DataPort, Object> easyDriverReplaceRuleListPortMap;
	/**
	 * Maps each mining-rule port to its value; initMiningRules seeds every entry with null and
	 * fillOutput reads the entries back.
	 */
	HashMap<DataPort, Object> easyDriverMiningRulePortMap;
	
	/**
	 * Order matters: both maps must exist before super.start, and fillOutput relies on
	 * initMiningRules having run. The superclass exit value is returned unchanged.
	 */
	public int start() throws Exception {
		initReplaceRules();
		initMiningRules();
		int exitValue = super.start();
		fillOutput();

		return exitValue;

	} // start()
	
	/**
	 * For each mining-rule port, every output port with the same name receives the value held for
	 * that rule in the map. Output ports with no matching rule keep their previous value.
	 */
	private void fillOutput() {
		for(DataPort edPort: easyDriverMiningRulePortMap.keySet()) {
			EasyDriverMiningRulePort edMiningRulePort = (EasyDriverMiningRulePort)edPort;
			String edPortName = edMiningRulePort.getName();
			for(DataPort port : getJobBean().getOutputPorts().keySet()) {
				EasyDriverPluginPort edpPort = (EasyDriverPluginPort)port;
				if(edpPort.getName().equals(edPortName)) {
					getJobBean().getOutputPorts().put(port, easyDriverMiningRulePortMap.get(edPort));
				}
			}	
		}
		
	}

	/**
	 * For each input port, only the first replace rule with the same name is mapped, and input
	 * ports without a matching rule are left out. Every input port key must be an
	 * EasyDriverPluginPort, or the cast throws.
	 */
	private void initReplaceRules() {
		easyDriverReplaceRuleListPortMap = new HashMap<DataPort, Object>();
		for(DataPort port : getJobBean().getInputPorts().keySet()) {
			EasyDriverPluginPort edpPort = (EasyDriverPluginPort)port;
			String portName = edpPort.getName();
    		for(EasyDriverReplaceRuleListPort edReplaceRulePort : getJobBean().getInputReplaceRules()) { 
    			if(edReplaceRulePort.getName().equals(portName)) {
    				easyDriverReplaceRuleListPortMap.put(edReplaceRulePort, getJobBean().getInputPorts().get(port));
    				break;
    			}
    		}
		}
			
	}
	
	/**
	 * The break leaves only the inner loop, so one output port can pick up one rule per output
	 * file; port "p" matched by rules in files a.out and b.out yields two keys.
	 */
	private void initMiningRules() {
		easyDriverMiningRulePortMap = new HashMap<DataPort, Object>();
		for(DataPort port : getJobBean().getOutputPorts().keySet()) {
			EasyDriverPluginPort edpPort = (EasyDriverPluginPort)port;
			String portName = edpPort.getName();
    		for(String outFile : getJobBean().getOutputMiningRulesRulesMap().keySet()) {
    			ArrayList<EasyDriverMiningRulePort> portList = getJobBean().getOutputMiningRulesRulesMap().get(outFile);
    			for(EasyDriverMiningRulePort edMiningRule : portList) {
	    			if(edMiningRule.getTemplateFilename().equals(outFile) && edMiningRule.getName().equals( portName)) {
	    				easyDriverMiningRulePortMap.put(edMiningRule, null);
	    				break;
	    			}
    			}
    		}
		}
	}

	
	protected HashMap<DataPort, Object> getEasyDriverMiningRulePortMap() {
		return easyDriverMiningRulePortMap;
	}
	
	protected HashMap<DataPort, Object> getEasyDriverReplaceRuleListPortMap() {
		return easyDriverReplaceRuleListPortMap;
	}
	
    public int introspect() throws Exception {
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = documentBuilder.newDocument();
      
        Element introElement = document.createElement("INTROSPECTION");
        introElement.setAttribute("name", getJobBean().getNodeName());
        introElement.setAttribute("signature", getJobBean().getIntrospectionSignature());

        Element inputIntro = document.createElement("INPUT_INTRO");
        inputIntro.setAttribute("name", getJobBean().getNodeName());
        
        Element outputIntro = document.createElement("OUTPUT_INTRO");
        outputIntro.setAttribute("name", getJobBean().getNodeName());

        
        // input parameters
        for(EasyDriverReplaceRuleListPort rule: getJobBean().getInputReplaceRules()) {
        	Element ruleElement = document.createElement("PARAMETER");
        	ruleElement.setAttribute("name", rule.getName());
        	ruleElement.setAttribute("datatype", IntegrationPort.dataClassString(rule.getDataClass()));
        	inputIntro.appendChild(ruleElement);
        }
     
        // output files
        for(String filename: getJobBean().getOutFileNameMap().keySet()) {
        	Element outputFile = document.createElement("ELEMENT");
        	outputFile.setAttribute("name", filename);
        	ArrayList<EasyDriverMiningRulePort> miningRules = getJobBean().getOutputMiningRulesRulesMap().get(filename);
        	// An output file without mining rules still gets an empty ELEMENT.
        	if ( miningRules != null ) {
	        	for(int i = 0; i<miningRules.size(); i++ ) {
	        		EasyDriverMiningRulePort rule = miningRules.get(i);
	        		Element ruleElement = document.createElement("PARAMETER");
	        		ruleElement.setAttribute("name", rule.getName());
	        		ruleElement.setAttribute("datatype", IntegrationPort.dataClassString(rule.getDataClass()));
		            outputFile.appendChild(ruleElement);
		        }
        	}
            outputIntro.appendChild(outputFile);
        }

        introElement.appendChild(inputIntro);
        introElement.appendChild(outputIntro);
        // The introspection file path is resolved through the URI handler. The method returns 0
        // whenever writing succeeds, and exceptions propagate to the caller.
        XMLUtils.write(introElement, getUriHandler().resolve(getJobBean().getIntrospectionFile()));

        return 0;
    }
	
} // EasyDriverPluginIntegration
