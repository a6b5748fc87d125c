package it.velrotix.util.jna;

/** Host stand-in: Kernel32 of the workflow platform, the JNA mapping of the Windows kernel32 library (module handles). */
public interface Kernel32 extends W32API
{
	HMODULE GetModuleHandle(String lpModuleName);
}
