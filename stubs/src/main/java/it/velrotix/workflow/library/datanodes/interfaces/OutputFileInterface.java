package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: OutputFileInterface, a file node that takes a file out. */
public interface OutputFileInterface
{
	void setAttachmentFileName(String fileName);

	/** @return the name the file takes out of the job */
	String getAttachmentFileName();
}
