/*
 * Installs a global Windows low-level mouse hook through JNA and sets a Swing frame to half
 * opacity whenever the pointer is outside its bounds and to full opacity inside. setMouseHook
 * starts a thread that installs the hook and pumps messages, because Windows delivers low-level
 * hook callbacks through the installing thread's message loop; unsetMouseHook removes the hook.
 * The volatile isHooked flag, changed only under the instance lock, keeps at most one hook
 * installed and stops the loop.
 */
package it.velrotix.integration.mpi.workflow.gui.swing.injection;

import com.sun.awt.AWTUtilities;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Platform;
import com.sun.jna.Structure;

import it.velrotix.util.jna.Kernel32;
import it.velrotix.util.jna.User32;
import it.velrotix.util.jna.W32API;

import java.awt.Point;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class MPIMouseHook {

	final User32 USER32INST;
	final Kernel32 KERNEL32INST;

	private JFrame frame = null;
	/**
	 * JNA callbacks must stay strongly referenced while installed, so each instance keeps its own.
	 */
	private LowLevelMouseProc mouseHook = null;
	/**
	 * Handle returned by SetWindowsHookEx; unsetMouseHook uses it to unhook, and the callback
	 * passes it to CallNextHookEx.
	 */
	private User32.HHOOK hhk = null;

	private interface LowLevelMouseProc extends User32.HOOKPROC {
		W32API.LRESULT callback(int nCode, W32API.WPARAM wParam, MOUSEHOOKSTRUCT info);
	}

	/**
	 * Field order mirrors the native structure layout, since JNA maps fields by declaration order.
	 */
	public static class MOUSEHOOKSTRUCT extends Structure {
		public User32.POINT pt;
		public W32API.HWND hwnd;
		public int wHitTestCode;
		public W32API.ULONG_PTR dwExtraInfo;

		public static class ByReference extends MOUSEHOOKSTRUCT implements Structure.ByReference {
		}
	}

	public class MousePoint extends Structure {
		public NativeLong x;
		public NativeLong y;

		public class ByReference extends MousePoint implements Structure.ByReference {
		}
	}

	public MPIMouseHook(JFrame frame) {
		this.frame = frame;
		if (!Platform.isWindows()) {
			throw new UnsupportedOperationException("Not supported on this platform.");
		}
		USER32INST = User32.INSTANCE;
		KERNEL32INST = Native.loadLibrary("kernel32",
				Kernel32.class, W32API.DEFAULT_OPTIONS);
		mouseHook = hookTheMouse();
	}
	private volatile boolean isHooked = false;

	public synchronized void unsetMouseHook() {
		if (isHooked) {
			USER32INST.UnhookWindowsHookEx(hhk);
		}
		isHooked = false;
	}

    public boolean isHooked()
    {
        return isHooked;
    }

	public void setMouseHook() {
		try {
			// Each call starts a thread, but only the one that finds isHooked false installs the
			// hook and stays in the loop; any other ends at once.
			Thread mouseHookThread = new Thread(new Runnable() {

				public void run() {
					boolean installed = false;
					synchronized (MPIMouseHook.this) {
						if (!isHooked) {
							// 14 = low-level mouse hook
							hhk = USER32INST.SetWindowsHookEx(14,
									mouseHook, KERNEL32INST.GetModuleHandle(null), 0);
							isHooked = true;
							installed = true;
						}
					}
					if (installed) {
						User32.MSG msg = new User32.MSG();
						// GetMessage returns 0 on WM_QUIT; isHooked is checked only after a
						// message is dispatched, so unhooking ends the loop at the next message.
						while ((USER32INST.GetMessage(msg, null, 0, 0)) != 0) {
							USER32INST.TranslateMessage(msg);
							USER32INST.DispatchMessage(msg);
							if (!isHooked) {
								break;
							}
						}
					}
				}
			});
			mouseHookThread.start();
		} catch (Exception e) {
			System.err.println("Caught exception in MouseHook!");
		}
	}

	private LowLevelMouseProc hookTheMouse() {
		return new LowLevelMouseProc() {

                public W32API.LRESULT callback(int nCode,
                        W32API.WPARAM wParam, MOUSEHOOKSTRUCT info) {
                    // Negative codes must be passed on without processing.
                    if (nCode >= 0) {
                        final Point p = new Point(info.pt.x, info.pt.y);
                        // The point is copied into a final for the EDT task; frame bounds and the
                        // hook point are both in screen coordinates, so a frame at (690, 380)
                        // sized 540x320 turns opaque for (700, 400) and half transparent for (100,
                        // 100).
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                //reset transparency of frame if mouse is over it
                                if (frame.getBounds().contains(p)) {
                                    AWTUtilities.setWindowOpacity(frame, 1f);
                                } else //set transparency of frame if mouse is not over it
                                {
                                    AWTUtilities.setWindowOpacity(frame, 0.5f);
                                }
                            }
                        });
                    }

                    // Always forwards the event so other hooks and windows still receive it.
                    return USER32INST.CallNextHookEx(hhk,
                            nCode, wParam, info.getPointer());
                }

            };
    }

}
