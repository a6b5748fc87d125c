/* The one function of kernel32 that the MATLAB session loads: the id of the calling process. */
unsigned long __stdcall GetCurrentProcessId(void);
