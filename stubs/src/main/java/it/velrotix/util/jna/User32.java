package it.velrotix.util.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary.StdCallCallback;

/** Host stand-in: User32 of the workflow platform, the JNA mapping of the Windows user32 library (hooks and messages). */
public interface User32 extends W32API
{
	/** The library: loaded on first use, only on Windows. */
	User32 INSTANCE = Native.load("user32", User32.class, DEFAULT_OPTIONS);

	/** A hook's handle. */
	class HHOOK extends HANDLE
	{
	}

	/** A hook procedure. */
	interface HOOKPROC extends StdCallCallback
	{
	}

	/** A point of the screen. */
	@Structure.FieldOrder({ "x", "y" })
	class POINT extends Structure
	{
		public int x;
		public int y;
	}

	/** A message of the thread's queue. */
	@Structure.FieldOrder({ "hWnd", "message", "wParam", "lParam", "time", "pt" })
	class MSG extends Structure
	{
		public HWND hWnd;
		public int message;
		public WPARAM wParam;
		public LPARAM lParam;
		public int time;
		public POINT pt;
	}

	HHOOK SetWindowsHookEx(int idHook, HOOKPROC lpfn, HMODULE hMod, int dwThreadId);

	boolean UnhookWindowsHookEx(HHOOK hhk);

	LRESULT CallNextHookEx(HHOOK hhk, int nCode, WPARAM wParam, Pointer lParam);

	int GetMessage(MSG lpMsg, HWND hWnd, int wMsgFilterMin, int wMsgFilterMax);

	boolean TranslateMessage(MSG lpMsg);

	LRESULT DispatchMessage(MSG lpMsg);
}
