/*
 * Packages an EasyDriver workflow node into a zipped plugin file, and reads such a plugin back.
 * Saving builds an XML description from the node's scripts, support files, linked file nodes,
 * input and output files and rule ports. It writes that XML, the icon, the support files and the
 * user data into a folder beside the target, zips the folder onto the target and deletes the
 * folder. Reading parses plugin.xml with nanoxml into an EasyDriverBean, and extractFiles unpacks
 * an archive. Saving needs the three-argument constructor, and processXMLPlugin adds to this
 * instance's script, support and file-node maps, so repeated calls on one instance accumulate
 * entries.
 */
package it.velrotix.integration.easydriver.plugin;

import it.velrotix.integration.easydriver.workflow.EasyDriverMiningRulePort;
import it.velrotix.integration.easydriver.workflow.EasyDriverNode;
import it.velrotix.integration.easydriver.workflow.EasyDriverReplaceRuleListPort;
import it.velrotix.procint.workflow.FileNode;
import it.velrotix.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import nanoxml.XMLElement;

public class EasyDriverPlugin {
		/**
		 * Element and attribute names shared by createXml, which writes plugin.xml, and
		 * processXMLPlugin, which reads it; renaming one side stops previously saved plugins from
		 * being read back the same way.
		 */
		private static final String NODE_TAG = "easydrivernode";
		private static final String OUTPUTFILE_TAG = "outputfile";
		private static final String INPUTFILE_TAG = "inputfile";
		private static final String SCRIPT_TAG = "script";
		private static final String NAME_ATTR = "name";
		private static final String DESCRIPTION_NODE_ATTR = "descriptionNode";
		private static final String DESCRIPTION = "description";	
		private static final String CHARSET_ATTR = "charset";
		private static final String TAB_ATTR = "tab";
		private static final String TAIL_ATTR = "tail";
		private static final String PATH_ATTR = "path";
		private static final String OS_ATTR = "os";
		private static final String LASTMOD_ATTR = "lastmodified";
		private static final String TERMINATION_ATTR = "termination";
		private static final String FILE_ATTR = "file";
		private static final String PLUGIN_NAME_XML="plugin.xml";
		public static final String SUPPORT_FILE_TAG = "supportfile";
		public static final String INPUTFILE_NODES_LINKED_TAG = "linkedFileNodes";
		public static final String FILE_NAME_ATTR = "filename";
		public static final String FILENODE_NAME_ATTR = "filenodename";
		public static final String CLASSFILENODE_NAME_ATTR = "classfilenodename";
		public static final String ID_ATTR = "id";
		
		
		/**
		 * Per-script maps keyed by the script's path attribute, filled by processXMLPlugin and
		 * handed to the bean as these same map objects.
		 */
		private Map<String, String> scriptCharsetMap = new HashMap<String, String>();
        private Map<String, Integer> scriptTabMap = new HashMap<String, Integer>();
        private Map<String, String> scriptSeparatorMap = new HashMap<String, String>();
        /**
         * Support file name to path, as read from supportfile elements.
         */
        private HashMap<String, String> supportFiles = new HashMap<String, String>();   
        /**
         * Linked file node id to a two-item list: index 0 is the comma-joined design file names,
         * index 1 is the node's class simple name, matching what createXml writes.
         */
        private HashMap<String, ArrayList<String>> inputFilesNodes= new HashMap();
        private File ednFile = null;
        private EasyDriverNode node = null;			
		/**
		 * Set either by createXml during a save or by parsing in processXMLPlugin;
		 * saveEasyDriverPlugin writes whatever createXml left here, so createXml must run first.
		 */
		private XMLElement pluginXML;
		private String customIcon;
		  private EasyDriverBean easyDriverBean;

        /**
         * Leaves node and ednFile null, so saveEasyDriverPlugin would throw NullPointerException
         * on an instance built this way.
         */
        public EasyDriverPlugin() {
        }    
        /**
         * pluginName is the target archive file; customIcon is a path to an image, or null or
         * empty for none.
         */
        public  EasyDriverPlugin(EasyDriverNode node, File pluginName, String customIcon) {
        	this.node = node;
        	this.ednFile = pluginName;
        	this.customIcon = customIcon;
        }
        
        public void saveEasyDriverPlugin() throws Exception {
        	/* Temporary directory where to place all plugin files. */
        	String pluginPrefix = ednFile.getName().substring(0, ednFile.getName().indexOf("."));
        	File pluginDir = new File(ednFile.getParentFile(), pluginPrefix);
        	
        	pluginDir.mkdirs();
        	// createXml fills pluginXML; its two configuration exceptions are wrapped, while its
        	// IOException passes through unchanged.
        	try {
        		createXml(pluginDir);
        	} catch (TransformerConfigurationException ex) {
        		throw new Exception("Error configuring XML conversion", ex);
        	} catch (ParserConfigurationException ex) {
        		throw new Exception("Error reading document", ex);
        	}
        	if (customIcon != null && !customIcon.isEmpty()){
        		// The icon is always stored as edicon.gif, the exact name processXMLPlugin checks
        		// for.
        		IOUtils.copyFile(new File(customIcon), new File(pluginDir,"edicon.gif"));
        	}

        	File supportDir = new File(pluginDir + File.separator + "supportfiles");
            supportDir.mkdirs();
            // Each support file is copied under its map key, so two keys give two copies even if
            // they point at the same source.
            for (String filename : node.getSupportFiles().keySet()) {
                IOUtils.copyFile(new File(node.getSupportFiles().get(filename)), new File(supportDir, filename));
            }

            IOUtils.copyDirectory(node.getUsrDataDir(), pluginDir);
            
            // The finally block removes the temporary plugin folder whether zipping succeeds or
            // fails; the caught exception is rethrown as is.
            try {
            	File pluginFile = new File(pluginDir, PLUGIN_NAME_XML);
            	IOUtils.saveToFile(pluginXML, pluginFile, "UTF-8");
            	zipPluginFolder(pluginDir);	
            } catch (Exception e) {
            	throw e;
            } finally {
            	IOUtils.deleteAll(pluginDir);	
            }            
        }
        
        private void zipPluginFolder(File tempDir) throws Exception {
        	// The archive is built in a temp file named after ednFile with suffix "edn" (no dot),
        	// then copied onto ednFile and the temp file deleted; the plugin folder is the single
        	// item passed to addToZip.
        	File tempFile = File.createTempFile(ednFile.getName(), "edn");
        	ArrayList<File> filesToAdd = new ArrayList<File>();
        	filesToAdd.add(tempDir);
        	IOUtils.addToZip(tempFile, filesToAdd, 0);
        	
        	IOUtils.copyFile(tempFile, ednFile);
        	tempFile.delete();       	
        }         

        /**
         * Expects plugin.xml inside an unpacked plugin folder: its parent directory is used to
         * find edicon.gif and is stored as the bean's user data directory. The returned bean is
         * also kept in the easyDriverBean field.
         */
        public EasyDriverBean processXMLPlugin(File xmlPluginFile) throws Exception {
        	File pluginDir = xmlPluginFile.getParentFile();
        	easyDriverBean = new EasyDriverBean(); 
        	
		try {
			// Read as UTF-8, the same encoding saveEasyDriverPlugin uses when writing.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(xmlPluginFile), "UTF-8"));
			try {
				pluginXML = new XMLElement();
				pluginXML.parseFromReader(reader);
			} finally {
				reader.close();
			}
            
       
			String nameAttr = pluginXML.getStringAttribute(NAME_ATTR);
			easyDriverBean.setNodeName(nameAttr);
			String descrAttr = pluginXML.getStringAttribute(DESCRIPTION_NODE_ATTR);
			easyDriverBean.setNodeDescription(descrAttr);
			
			String description = pluginXML.getStringAttribute(DESCRIPTION);
			easyDriverBean.setDescription(description);
			// get node icon file
			File imageFile = new File(pluginDir, "edicon.gif");
			if (imageFile.exists()) { 
				easyDriverBean.setIconFile(imageFile);
				}	
			// record charset and line termination of each script file
			
			for (XMLElement scriptFile : pluginXML.getChildrenByTagName(SCRIPT_TAG)) {
		        String fileName = scriptFile.getStringAttribute(PATH_ATTR);
		        // A script without a charset attribute gets the platform default charset name; a
		        // missing termination attribute is stored as whatever getStringAttribute returns
		        // for an absent attribute.
		        String charsetName = scriptFile.getStringAttribute(CHARSET_ATTR,
		                    Charset.defaultCharset().name());
		        scriptCharsetMap.put(fileName, charsetName);
		        scriptSeparatorMap.put(fileName, scriptFile.getStringAttribute(TERMINATION_ATTR));					
			}
			
			ArrayList<XMLElement> supportFileList = pluginXML.getAllChildrenByTagName(SUPPORT_FILE_TAG);			
			for (XMLElement supportFileElement : supportFileList) {
				String supportName = supportFileElement.getStringAttribute(FILE_NAME_ATTR); 
				String supportPath = supportFileElement.getStringAttribute(PATH_ATTR);
				supportFiles.put(supportName, supportPath);				
			}
			
			ArrayList<XMLElement> inputFileNodeList= pluginXML.getAllChildrenByTagName(INPUTFILE_NODES_LINKED_TAG);
			for (XMLElement fileNodeElement : inputFileNodeList) {
				String supportName = fileNodeElement.getStringAttribute(ID_ATTR); 
				String nodeFileName=  fileNodeElement.getStringAttribute(FILENODE_NAME_ATTR);
				String classnodeFileName=  fileNodeElement.getStringAttribute(CLASSFILENODE_NAME_ATTR);
				// A later element with the same id replaces the earlier entry.
				ArrayList<String> entry = new ArrayList();
				entry.add(0,nodeFileName);
				entry.add(1,classnodeFileName);
				inputFilesNodes.put(supportName, entry);				
			}
			
			easyDriverBean.setSupportFiles(supportFiles);
			easyDriverBean.setInputFilesNodes(inputFilesNodes);
            easyDriverBean.setScriptCharsetMap(scriptCharsetMap);
            easyDriverBean.setScriptSeparatorMap(scriptSeparatorMap);
			
        	ArrayList<XMLElement> outputList = pluginXML.getAllChildrenByTagName(OUTPUTFILE_TAG);
			Map<String, String> outFileNameList = new HashMap<String, String>();
			Map<String, Integer> outputTabList = new HashMap<String, Integer>();
			Map<String, String> outputCharsetList = new HashMap<String, String>();			
			HashMap<String, Integer> outputTailMap = new HashMap<String, Integer>();
			for (XMLElement outputFile : outputList) {				
				String filePath = outputFile.getStringAttribute(PATH_ATTR);
				outFileNameList.put(filePath, outputFile.getStringAttribute(NAME_ATTR));
				// Tab is read without a default while tail defaults to 0; output and input
				// charsets fall back to the default charset's displayName, not name() as used for
				// scripts.
				outputTabList.put(filePath, outputFile.getIntAttribute(TAB_ATTR));
				outputCharsetList.put(filePath, outputFile.getStringAttribute(CHARSET_ATTR, Charset.defaultCharset()
								.displayName()));				
				outputTailMap.put(filePath, outputFile.getIntAttribute(TAIL_ATTR, 0));
			}        	        
			easyDriverBean.setOutFileNameList(outFileNameList);
			easyDriverBean.setOutputCharsetList(outputCharsetList);
			easyDriverBean.setOutputTabList(outputTabList);
			easyDriverBean.setOutputTailMap(outputTailMap);
        	
        	ArrayList<XMLElement> inputList = pluginXML.getAllChildrenByTagName(INPUTFILE_TAG);
			Map<String, String> inFileNameList = new HashMap<String, String>();
			Map<String, Integer> inputTabList = new HashMap<String, Integer>();
			Map<String, String> inputCharsetList = new HashMap<String, String>();
			for (XMLElement inputfile : inputList) {				
				String filePath = inputfile.getStringAttribute(PATH_ATTR);
				inFileNameList.put(filePath, inputfile.getStringAttribute(NAME_ATTR));
				inputTabList.put(filePath, inputfile.getIntAttribute(TAB_ATTR));
				inputCharsetList.put(filePath, inputfile.getStringAttribute(CHARSET_ATTR, Charset.defaultCharset()
						.displayName()));				
			}
			easyDriverBean.setInFileNameList(inFileNameList);
			easyDriverBean.setInputCharsetList(inputCharsetList);
			easyDriverBean.setInputTabList(inputTabList);
			easyDriverBean.setUsrDataDir(xmlPluginFile.getParentFile());
			
			ArrayList<EasyDriverReplaceRuleListPort> inputReplaceRules = 
			new ArrayList<EasyDriverReplaceRuleListPort>();
			
			HashMap<String, ArrayList<EasyDriverMiningRulePort>> outputMiningRulesMap = 
			new HashMap<String, ArrayList<EasyDriverMiningRulePort>>();
			
			// Replace-rule ports all go into one list; mining-rule ports are grouped by their
			// filename attribute, e.g. two ports with filename "out.txt" end up in one list under
			// that key. Ports of any other classname are ignored.
			for (XMLElement port : pluginXML.getAllChildrenByTagName("PORT")) {
				String className = port.getStringAttribute("classname");
				if (className.equals(EasyDriverReplaceRuleListPort.class.getName())){
					inputReplaceRules.add(new EasyDriverReplaceRuleListPort(port));
				} else if (className.equals(EasyDriverMiningRulePort.class.getName())){
					String filename = port.getStringAttribute("filename");
					// Get-or-create: a new list is made only for the first port of a file, and
					// putting it again is harmless because it is the same list object.
					ArrayList<EasyDriverMiningRulePort> portList = outputMiningRulesMap.get(filename);
					if (portList == null){
						portList = new  ArrayList<EasyDriverMiningRulePort>();
					}
					portList.add(new EasyDriverMiningRulePort(port));
					outputMiningRulesMap.put(filename, portList);
				}
			}
			easyDriverBean.setInputReplaceRules(inputReplaceRules);
			easyDriverBean.setOutputMiningRulesMap(outputMiningRulesMap);
            

		} catch (IOException e) {
			throw new Exception("I/O error",e);
		}
		return easyDriverBean;	
        }
        
        /**
         * Joins elements with their toString values, e.g. [a, b, c] with "," gives "a,b,c"; an
         * empty list gives "" and a single element gives no separator.
         */
        public String arrayToString(ArrayList list, String separator){
        	StringBuffer result = new StringBuffer();
        	if (list.size() > 0) {
        		result.append(list.get(0));
        		for (int i = 1; i < list.size(); i++) {
        			result.append(separator);
        			result.append(list.get(i));
        		}
        	}
        	return result.toString();
        }
        
        private void createXml(File pluginDir)
            throws ParserConfigurationException, TransformerConfigurationException, IOException {
            
            // Rebuilds pluginXML from scratch; name and descriptionNode both get the file-name
            // prefix computed the same way as in saveEasyDriverPlugin.
            pluginXML = new XMLElement(NODE_TAG);
            
            pluginXML.setStringAttribute(NAME_ATTR, ednFile.getName().substring(0, ednFile.getName().indexOf(".")));
            pluginXML.setStringAttribute(DESCRIPTION_NODE_ATTR, ednFile.getName().substring(0, ednFile.getName().indexOf(".")));
            
            
            if (node.getDescription() != null) {
            	pluginXML.setStringAttribute(DESCRIPTION, node.getDescription());
                }
     

            Map<String, File> drivers = node.getDriverFiles();            
            for (String os : drivers.keySet()) {
            	XMLElement scriptFile = new XMLElement(SCRIPT_TAG);
                File file = drivers.get(os);
                // Only executable driver files are written; the map key is saved as the os
                // attribute, and charset and termination are looked up by the file's name, not its
                // full path.
                if (file.canExecute()) {
                    String fileName = file.getName();
                    scriptFile.setStringAttribute(PATH_ATTR, fileName); 
                    scriptFile.setStringAttribute(CHARSET_ATTR, node.getScriptCharsetMap().get(fileName)); 
                    scriptFile.setStringAttribute(TERMINATION_ATTR, node.getScriptSeparatorMap().get(fileName)); 
                    scriptFile.setStringAttribute(OS_ATTR, os);                     
                    pluginXML.addChild(scriptFile);
                }
                
            }

            for (String fileName : node.getSupportFiles().keySet()) {
            	if (fileName != null) {
        		XMLElement supportFiles = new XMLElement(SUPPORT_FILE_TAG);
        		supportFiles.setStringAttribute(PATH_ATTR, node.getSupportFiles().get(fileName));
        		supportFiles.setStringAttribute(FILE_NAME_ATTR, fileName);
        		pluginXML.addChild(supportFiles);
        		}
        }
            
            for (String nodeName : node.getFileNodeList().keySet()) {
            	if (nodeName != null) {
        		XMLElement nodesFiles = new XMLElement(INPUTFILE_NODES_LINKED_TAG);
        		nodesFiles.setStringAttribute(ID_ATTR, nodeName);
        		// Every value in the file node list must be a FileNode, or the cast throws
        		// ClassCastException; its design files are joined with commas, for example
        		// "a.csv,b.csv".
        		String filesValue = arrayToString(((FileNode) node.getFileNodeList().get(nodeName)).getDesignFiles(), ",");
        		nodesFiles.setStringAttribute(FILENODE_NAME_ATTR, filesValue);
        		nodesFiles.setStringAttribute(CLASSFILENODE_NAME_ATTR, node.getFileNodeList().get(nodeName).getClass().getSimpleName());
        		pluginXML.addChild(nodesFiles);
        		}
            }		
             
            for (String fileName : node.getOutFileNameMap().keySet()) {
            	if (fileName != null) {
	                XMLElement fileOutput = new XMLElement(OUTPUTFILE_TAG);
	                fileOutput.setStringAttribute(NAME_ATTR, node.getOutFileNameMap().get(fileName));
	                fileOutput.setStringAttribute(PATH_ATTR, fileName);
	                fileOutput.setStringAttribute(CHARSET_ATTR, node.getOutputCharsetMap().get(fileName));
	                // The tab and tail Integers are unboxed, so every output path needs entries in
	                // both maps or this throws NullPointerException.
	                fileOutput.setIntAttribute(TAB_ATTR, node.getOutputTabMap().get(fileName));
	                fileOutput.setIntAttribute(TAIL_ATTR, node.getTailMap().get(fileName));
	                // Mining-rule ports are nested as children of their outputfile element, while
	                // replace-rule ports below are added at the top level.
	                for (EasyDriverMiningRulePort port : node.getMiningRulesByFileName(fileName)) {
	                	fileOutput.addChild(port.toXMLElement());
	                }
	                pluginXML.addChild(fileOutput);
            		}
            }
            for (EasyDriverReplaceRuleListPort port : node.getReplaceRules()) {
            	pluginXML.addChild(port.toXMLElement());
            }
            
            for (String fileName : node.getInFileNameMap().keySet()) {
                // Unlike the loops above, there is no null-key check here, so a null key in the
                // input file map would be written as a path.
                XMLElement fileInput = new XMLElement(INPUTFILE_TAG);
                fileInput.setStringAttribute(NAME_ATTR, node.getInFileNameMap().get(fileName));
                fileInput.setStringAttribute(PATH_ATTR, fileName);
                fileInput.setStringAttribute(CHARSET_ATTR, node.getInputCharsetMap().get(fileName));
                fileInput.setIntAttribute(TAB_ATTR, node.getInputTabMap().get(fileName));

                pluginXML.addChild(fileInput);
            }
        }
        
        /**
         * Unpacks every entry of the archive under pluginsDir, creating directories for directory
         * entries and copying file entries in 2048-byte chunks. A file entry's parent directory
         * must already exist, for instance from an earlier directory entry, or FileOutputStream
         * throws.
         */
        public void extractFiles(File easyDriverFile, File pluginsDir) throws Exception { 

    	    ZipFile zipFile = new ZipFile(easyDriverFile);
    	    try {
    	    BufferedInputStream inStream = null;
    	    FileOutputStream outObject = null;
    	    byte[] buf = new byte[2048];
    	    int len;
    	    // The trailing separator keeps a sibling such as "plugins2" from passing a prefix test
    	    // against "plugins".
    	    String baseDir = pluginsDir.getCanonicalPath() + File.separator;
    	    Enumeration entries = zipFile.entries();
    	    while (entries.hasMoreElements()) {
    	        try {
    	            ZipEntry zipEntry = (ZipEntry)entries.nextElement();
    	            
    	            // skip entries that would land outside the target directory
    	            if (!new File(pluginsDir, zipEntry.getName()).getCanonicalPath().startsWith(baseDir)) {
    	                continue;
    	            }
    	            if (zipEntry.isDirectory()) {
    	            	new File(pluginsDir, zipEntry.getName()).mkdirs();
    	                continue;
    	            }
    	            inStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
    	            File file = new File(pluginsDir, zipEntry.getName());
    	            
    	            outObject = new FileOutputStream(file);
    	            while((len = inStream.read(buf)) > 0) {
    	                outObject.write(buf, 0, len);
    	            }
    	            // Keeps the entry's stored modification time on the extracted file.
    	            file.setLastModified(zipEntry.getTime());
    	        } finally {
    	            if(outObject != null) {
    	                outObject.close();
    	            }
    	            if(inStream != null) {
    	                inStream.close();
    	            }
    	        }
    	    }
    	    } finally {
    	        // The archive is closed even if an entry fails to copy.
    	        zipFile.close();
    	    }
    	}
        /**
         * Returns the live map, so callers' changes affect this instance and any bean that
         * received it.
         */
        public Map<String, String> getScriptCharsetMap() {
            return scriptCharsetMap;
        }

        public void setScriptCharsetMap(Map<String, String> scriptCharsetMap) {
            this.scriptCharsetMap = scriptCharsetMap;
        }

        public Map<String, Integer> getScriptTabMap() {
            return scriptTabMap;
        }

        public void setScriptTabMap(Map<String, Integer> scriptTabMap) {
            this.scriptTabMap = scriptTabMap;
        }
        public Map<String, String> getScriptSeparatorMap() {
            return scriptSeparatorMap;
        }

        public void setScriptSeparatorMap(Map<String, String> scriptSeparatorMap) {
            this.scriptSeparatorMap = scriptSeparatorMap;
        }
}
