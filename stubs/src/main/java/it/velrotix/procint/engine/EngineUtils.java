package it.velrotix.procint.engine;

import it.velrotix.workflow.library.NodeManager;
import it.velrotix.workflow.logic.engine.JobLog;

/** Host stand-in: EngineUtils, what the engine asks of a node before running it. */
public final class EngineUtils
{
	private EngineUtils()
	{
	}

	/** @return the licensed feature the manager's nodes need: its licence key (null when none) */
	public static String getFeature(NodeManager manager, JobLog log, boolean myNodeToolPresent)
	{
		return manager == null ? null : manager.getLicenseKey();
	}

	/** @return the part (0-100) of the designs a batch run (its BATCH_MODE element) evaluates with response surfaces: RSM/PROPERTIES RSM_PERCENTAGE, 0 without */
	public static int getRSMPercent(nanoxml.XMLElement batchXML)
	{
		nanoxml.XMLElement rsm = batchXML == null ? null : batchXML.getChildByTagName("RSM");
		return it.velrotix.util.XMLProperties.getIntValueFromElement(rsm == null ? null : rsm.getChildByTagName("PROPERTIES"), "RSM_PERCENTAGE", 0);
	}

	/** @return the concurrent designs (NPE) a batch run needs: RUN/PROPERTIES CONCURRENT_DESIGNS, 1 without */
	public static int getRequiredNPE(nanoxml.XMLElement batchXML)
	{
		nanoxml.XMLElement run = batchXML == null ? null : batchXML.getChildByTagName("RUN");
		return it.velrotix.util.XMLProperties.getIntValueFromElement(run == null ? null : run.getChildByTagName("PROPERTIES"), "CONCURRENT_DESIGNS", 1);
	}

	/** @return the licence feature of the batch run's scheduler (the "feature" of its default PLUG_IN), or null when it needs none */
	public static String getSchedulerLicenseFromXMLBatch(nanoxml.XMLElement batchXML)
	{
		java.util.List<nanoxml.XMLElement> schedulers = batchXML == null ? new java.util.ArrayList<nanoxml.XMLElement>() : batchXML.getAllChildrenByTagName("SCHEDULER");
		for (nanoxml.XMLElement scheduler : schedulers)
		{
			if (scheduler.getBooleanAttribute("default", false) || schedulers.size() == 1)
			{
				nanoxml.XMLElement plugIn = scheduler.getChildByTagName("PLUG_IN");
				return plugIn == null ? null : plugIn.getStringAttribute("feature");
			}
		}
		return null;
	}

	/** @return the licence features of the response surfaces the batch run uses (the "feature" of each RSM_FUNCTION), none when it uses none */
	public static java.util.List<String> getRSMFeatures(nanoxml.XMLElement batchXML)
	{
		java.util.List<String> features = new java.util.ArrayList<String>();
		nanoxml.XMLElement rsm = batchXML == null ? null : batchXML.getChildByTagName("RSM");
		if (getRSMPercent(batchXML) > 0 && rsm != null)
		{
			for (nanoxml.XMLElement function : rsm.getChildrenByTagName("RSM_FUNCTION"))
			{
				if (function.getStringAttribute("feature") != null)
				{
					features.add(function.getStringAttribute("feature"));
				}
			}
		}
		return features;
	}

	/** @return the licence feature of a robust design run (BATCH_MODE's "mordo_feature"), or null */
	public static String getMordoFeature(nanoxml.XMLElement batchXML)
	{
		return batchXML == null ? null : batchXML.getStringAttribute("mordo_feature");
	}
}
