package it.velrotix.workflow;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nanoxml.XMLElement;

/** Host stand-in: WorkflowProjectManager, what reads a workflow project (.prj): the signature of its workflow and its stored form. */
public final class WorkflowProjectManager
{
	private boolean batch;
	private XMLElement workflowXML;

	public WorkflowProjectManager()
	{
	}

	/** Notes whether the project is read by a batch run. */
	public void setBatch(boolean batch)
	{
		this.batch = batch;
	}

	public boolean isBatch()
	{
		return batch;
	}

	/** Takes the stored form of the project's workflow (stored plain here: kept as it is). */
	public void unmarshal(XMLElement workflowXML)
	{
		this.workflowXML = workflowXML;
	}

	/** @return the workflow element last taken */
	public XMLElement getWorkflowXML()
	{
		return workflowXML;
	}

	/** @return the MD5 digest of the text (UTF-8), as lower-case hex */
	public static String MD5(String text) throws NoSuchAlgorithmException
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
		{
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * The stored form of a project's workflow. The host can store nodes ciphered; this stand-in
	 * writes and reads them plain, so there is nothing to decipher and the XML is used as read.
	 */
	public static class WorkflowXMLCrypto
	{
		private final XMLElement projectXML;

		public WorkflowXMLCrypto(XMLElement projectXML)
		{
			this.projectXML = projectXML;
		}

		/** Leaves the plain workflow as it is. */
		public void decryptGeometry()
		{
		}

		public XMLElement getProjectXML()
		{
			return projectXML;
		}
	}
}
