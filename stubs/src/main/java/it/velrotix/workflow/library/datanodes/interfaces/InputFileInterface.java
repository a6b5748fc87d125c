package it.velrotix.workflow.library.datanodes.interfaces;

/** Host stand-in: InputFileInterface, a file node that brings a file in. */
public interface InputFileInterface
{
	void setAttachmentFileName(String fileName);
}
