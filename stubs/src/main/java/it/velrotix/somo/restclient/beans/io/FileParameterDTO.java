package it.velrotix.somo.restclient.beans.io;

/** Host stand-in: FileParameterDTO, a file parameter, named by its file's name. */
public class FileParameterDTO extends IOParameterDTO
{
	private String fileName;

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
}
