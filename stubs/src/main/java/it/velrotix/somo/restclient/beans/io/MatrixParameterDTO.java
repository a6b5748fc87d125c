package it.velrotix.somo.restclient.beans.io;

/** Host stand-in: MatrixParameterDTO, a matrix parameter. */
public class MatrixParameterDTO extends IOParameterDTO
{
}
