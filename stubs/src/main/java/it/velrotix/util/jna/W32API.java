package it.velrotix.util.jna;

import java.util.Collections;
import java.util.Map;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.win32.StdCallLibrary;

/**
 * Host stand-in: W32API of the workflow platform, the Win32 types shared by its JNA mappings of the Windows
 * libraries (JNA's own library loading; only Windows has these libraries).
 */
public interface W32API extends StdCallLibrary
{
	/** The options its libraries are loaded with: JNA's defaults. */
	Map<String, Object> DEFAULT_OPTIONS = Collections.emptyMap();

	/** A Win32 handle. */
	class HANDLE extends PointerType
	{
		public HANDLE()
		{
		}

		public HANDLE(Pointer pointer)
		{
			super(pointer);
		}
	}

	/** A window handle. */
	class HWND extends HANDLE
	{
	}

	/** A module handle. */
	class HMODULE extends HANDLE
	{
	}

	/** An unsigned integer of the size of a pointer. */
	class ULONG_PTR extends IntegerType
	{
		private static final long serialVersionUID = 1L;

		public ULONG_PTR()
		{
			this(0);
		}

		public ULONG_PTR(long value)
		{
			super(Native.POINTER_SIZE, value, true);
		}
	}

	/** The word parameter of a message. */
	class WPARAM extends ULONG_PTR
	{
		private static final long serialVersionUID = 1L;
	}

	/** The long parameter of a message. */
	class LPARAM extends IntegerType
	{
		private static final long serialVersionUID = 1L;

		public LPARAM()
		{
			super(Native.POINTER_SIZE, 0);
		}
	}

	/** The result of a window or hook procedure. */
	class LRESULT extends IntegerType
	{
		private static final long serialVersionUID = 1L;

		public LRESULT()
		{
			super(Native.POINTER_SIZE, 0);
		}
	}
}
