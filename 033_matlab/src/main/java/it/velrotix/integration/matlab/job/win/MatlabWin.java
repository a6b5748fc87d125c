/*
 * Implements the Matlab interface on Windows by driving one MatlabApplication COM instance.
 * Construction writes a helper script into a temp folder, initialises the ActiveX apartment,
 * starts Matlab and adds that folder to Matlab's path. It then looks up Matlab's process id by up
 * to three strategies. Commands go through execute, which clears lasterr first and raises any
 * error text afterwards. Variables are written with a zero imaginary part and read back after
 * getSize asks Matlab for their dimensions. dispose quits Matlab, releases COM and kills the
 * process by pid if it lingers.
 */
package it.velrotix.integration.matlab.job.win;

import it.velrotix.activex.ActiveXObjectBuilderFactory;
import it.velrotix.integration.matlab.job.Matlab;
import it.velrotix.integration.matlab.workflow.library.MatlabNodeManager;
import it.velrotix.util.IOUtils;
import it.velrotix.util.StringUtils;
import it.velrotix.util.system.windows.WindowsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Access Matlab on Windows through ActiveX.
 *
 */
public class MatlabWin implements Matlab {
   

    /**
     * Matlab's process id, found at construction and used by kill and dispose. It stays -1 when
     * the lookup finds none.
     */
    private int pid = -1;
    private MatlabApplication matlabApplication = null;
    private boolean isDebug = false;
    /**
     * Folder that receives the helper files and is added to Matlab's path.
     */
    private File tempDir;

    @Override
    public boolean isDebug() {
        return this.isDebug;
    }

    @Override
    public void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }
    
	public MatlabWin(File tempDir) throws Exception {
		this(MatlabApplication.MATLAB_VERSION_DEFAULT, tempDir);
	}

    public MatlabWin(int version, File tempDir) throws Exception {
    	this.tempDir = tempDir;
    	
    	createSupportFiles();
    	
    	// The apartment is initialised on this thread before the COM object is created. The pid is
    	// looked up only after Matlab runs with tempDir on its path.
    	ActiveXObjectBuilderFactory.defaultBuilder().initSTA();
    	this.matlabApplication = new MatlabApplication(version);
        this.matlabApplication.execute("addpath('" + StringUtils.escapeString(tempDir.getCanonicalPath()) + "')"); // ask to Matlab to add tmp dir to its path
        
        this.pid = this.getPidFromMatlab();
    }

    public int getPid() {
        return pid;
    }
    
    
    /**
     * Copies the print-last-error resource into tempDir. Only the last component of the resource
     * path is kept as the file name.
     */
    private void createSupportFiles() throws Exception {
    	// Add the print-last-error function script
        String printLastErrorName = new File(PRINT_LASTERROR_FUNCTION).getName();
        File printLastErrorFile = new File(tempDir, printLastErrorName);
        IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(PRINT_LASTERROR_FUNCTION), printLastErrorFile);
    }
    
    
    /**
     * Strategies are tried in order: feature, then the cscript helper, then kernel32. Only an
     * exception moves on to the next one, so a returned value is used as is. -1 comes back only
     * when all three throw.
     */
    protected int getPidFromMatlab() {
        try {
            int pid = this.getPidFromFeature();
            if (pid != -1 && this.isDebug())
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "pid from feature('getpid'): " + pid);
            return pid;
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
        }
        try {
            int pid = this.getPidFromScript();
            if (pid != -1 && this.isDebug())
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "pid from parent: " + pid);                
            return pid;
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
        }
        try {
            int pid = this.getPidFromLibrary();
            if (pid != -1 && this.isDebug())
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "pid from library: " + pid);
            return pid;
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
        }
        if (this.isDebug())
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "cannot find pid: " + this.pid);                
        return -1;
    }

    /**
     * With no target variable the result lands in ans, which getScalar reads from the base
     * workspace.
     */
    public int getPidFromFeature() throws Exception {
        this.execute("feature('getpid');"); // ask Matlab for its own process pid
        return (int) this.getScalar("ans");
    }

	public int getPidFromLibrary() throws Exception {
		String kernel32Name = new File(KERNEL32_HEADER).getName();
		File kernel32 = new File(tempDir,kernel32Name);
		IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(KERNEL32_HEADER), kernel32);
		
		// A failed loadlibrary is only logged. The calllib below still runs, and any error it
		// raises is what propagates.
		try {
			String loadLibKernel32 = "loadlibrary('kernel32' ,['" + kernel32.getCanonicalPath() + "'])";
			this.execute(loadLibKernel32);
		}
		catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
		}
		String callLibKernel32 = "pid=calllib('kernel32','GetCurrentProcessId')";
		this.execute(callLibKernel32);
		int pid = (int) this.getScalar("pid");
		// Unloading and clearing pid leave no temporary variable in the base workspace.
		String unloadLibKernel32 = "unloadlibrary('kernel32')";
		this.execute(unloadLibKernel32);
		this.execute("clear('pid');");
		return pid;
	}

    public int getPidFromScript() throws Exception {
        String pidScriptName = new File(PID_SCRIPT).getName();
        File pidScriptFile = new File(tempDir, pidScriptName);
        IOUtils.asciiFileFromInputStream(getClass().getClassLoader().getResourceAsStream(PID_SCRIPT), pidScriptFile);

        File pidFile = new File(tempDir, PID_FILENAME);
        // dos leaves the exit status of cscript in ans, and msg holds the printed text. A non-zero
        // status raises that text as the exception message.
        String msg = this.execute("dos('cscript \"" + pidScriptFile.getCanonicalPath() + "\"" + " " + "\"" + pidFile.getCanonicalPath() + "\"" + "')");
        int status = (int) this.getScalar("ans");
        if (status != 0)
            throw new Exception(msg);

        BufferedReader pidFileStream = new BufferedReader(new FileReader(pidFile));
        try {
            // Only the first line of the pid file is used, trimmed and parsed as a decimal
            // integer. A missing line or non-numeric text throws, and getPidFromMatlab catches it.
            String pidString = pidFileStream.readLine().trim();
            return Integer.parseInt(pidString);
        } finally {
            IOUtils.safeClose(pidFileStream);
        }
    }

    /**
     * Leaves the number of dimensions in ans, then the size vector, and reads ans as one row of
     * that length. For a 3×4 matrix the length is 2 and the result is {3, 4}. It calls
     * matlabApplication.execute directly, so these commands skip the lasterr check.
     */
    private int[] getSize(String name) throws Exception {
        String commandString = "length(size(" + name + "));";
        matlabApplication.execute(commandString);
        int length = (int) this.getScalar("ans");
        commandString = "size(" + name + ");";
        matlabApplication.execute(commandString);

        int[] size = new int[length];
        double[] real = new double[length];
        double[] imag = new double[length];
        matlabApplication.getFullMatrix("ans", BASE_WORKSPACE, new double[][]{real}, new double[][]{imag});
        for (int i = 0; i < size.length; i++)
            size[i] = (int) real[i];
        return size;
    }

	@Override
	public String execute(String commandString, PrintStream stream) throws Exception {
		if (this.isDebug())
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, commandString);
		// Clearing lasterr first keeps an error left by an earlier command from being reported for
		// this one.
		matlabApplication.execute("lasterr('');");
		String value = this.matlabApplication.execute(commandString);
		if (this.isDebug() && !value.isEmpty())
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, value);
		if (stream != null && !value.isEmpty())
			stream.println(value);
		// Non-empty text printed by velrotix_printlasterror is raised as an exception. By then the
		// command's output has already been logged and printed.
		String message = this.matlabApplication.execute("fprintf('%s',velrotix_printlasterror);");
        if (!message.isEmpty()) 
        	throw new Exception(message);
		return value;
	}

    @Override
    public String execute(String commandString) throws Exception {
    	return execute(commandString,null);
    }


	/**
	 * These names are read from MatlabNodeManager when the class is initialised.
	 */
	private static final String KERNEL32_HEADER = MatlabNodeManager.getString("matlab.kernel32.header");
	private static final String PRINT_LASTERROR_FUNCTION = MatlabNodeManager.getString("matlab.printlasterror.function");
	private static final String PID_SCRIPT = MatlabNodeManager.getString("matlab.pid.script");
	private static final String BASE_WORKSPACE = "base";
	private static final String PID_FILENAME = MatlabNodeManager.getString("matlab.pid.file.name");


	@Override
	public void kill() {
		try {
			// Kills only when a process with that pid is alive. Any failure is logged, not thrown.
			if (WindowsUtils.isAliveByPid(this.pid)) {
				Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Kill Matlab " + this.pid);
				WindowsUtils.killPid(this.pid);
			}
		} catch (Exception e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Cannot kill matlab", e);
		}
	}

	/**
	 * Quits through the COM method and falls back to the quit command if that throws. The finally
	 * block always releases the COM object and the builder. It then polls up to 5 times at 50 ms,
	 * about 250 ms in all, before kill ends a process still alive under pid.
	 */
	@Override
	public void dispose() {
		try {
		try{
			matlabApplication.quit();
		} catch (Exception e) { 
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
			try{
				matlabApplication.execute("quit;");
			} catch (Exception e2) {
	            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e2.getMessage(), e2);
			}
		}
		} finally {
			matlabApplication.safeRelease();
			ActiveXObjectBuilderFactory.defaultBuilder().release();
			for (int i = 0; i < 5 && WindowsUtils.safeIsAliveByPid(pid); i++) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getMessage(), e);
				}
			}
	        this.kill();
	    }
	}

	@Override
	public void setString(String varName, String value) throws Exception {
		// The value is escaped and wrapped in single quotes so Matlab receives a char literal.
		this.execute(varName + "='" + StringUtils.escapeString(value) + "'");
	}

	@Override
	public void setScalar(String varName, double value) throws Exception {
		// Sent as a 1×1 matrix with a zero imaginary part, which the real() call below strips.
		putRealMatrix(varName, new double[][] { { value } });
		// assure real variable
		this.execute(varName + "=real(" + varName + ");");

	}

	@Override
	public void setVector(String varName, double[] values) throws Exception {
		putRealMatrix(varName, new double[][] { values });
		// assure real variable
			this.execute(varName + "=real(" + varName + ");");

	}

	@Override
	public void setArray(String varName, double[][] values) throws Exception {
		putRealMatrix(varName, values);
		// assure real variable
			this.execute(varName + "=real(" + varName + ");");

	}

	/**
	 * Reads the variable as a vector and unpacks characters from the raw bits of its doubles.
	 * Character i comes from value[i / 4], starting at bit 16·(i % 4), so i = 5 takes bits 16 to
	 * 31 of value[1]. The loop yields one character per element of the vector.
	 */
	@Override
	public String getString(String name) throws Exception {
        // each double is read as 4 chars of 16 bits each

        double[] value = getVector(name);

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            int column = i / 4;
            long rawBits = Double.doubleToRawLongBits(value[column]);
            int shiftcount = 16 * (i % 4);
            long mask = 0x0000FFFFL << shiftcount;
            long bits = rawBits & mask;
            char c = (char) (bits >> shiftcount);
            buffer.append(c);
        }
        return buffer.toString();
	}

	@Override
	public double getScalar(String name) throws Exception {
		// getFullMatrix gets 1×1 buffers, and the real value at [0][0] is returned. The imaginary
		// part is discarded.
		double[][] real = new double[1][1];
        double[][] imag = new double[1][1];
        matlabApplication.getFullMatrix(name, BASE_WORKSPACE, real, imag);
        return real[0][0];
	}

	@Override
	public double[] getVector(String varName) throws Exception {
		int[] size = getSize(varName);
        
        // Only the first two dimensions count. An empty variable returns an empty array without a
        // COM call, and a 3×2 matrix is read as one row of 6 values.
        if (size[0]*size[1] == 0)
            return new double[0];

        double[] real = new double[size[0]*size[1]];
        double[] imag = new double[size[0]*size[1]];
        matlabApplication.getFullMatrix(varName, BASE_WORKSPACE, new double[][]{real}, new double[][]{imag});
        return real;
	}

	@Override
	public double[][] getArray(String varName) throws Exception {
		int[] size = getSize(varName);
		
        double[][] real = new double[size[0]][size[1]];
        double[][] imag = new double[size[0]][size[1]];
        matlabApplication.getFullMatrix(varName, BASE_WORKSPACE, real, imag);
        return real;
	}

	@Override
	public void maximizeCommandWindow() throws Exception {
		this.matlabApplication.maximizeCommandWindow();
	}

	@Override
	public void minimizeCommandWindow() throws Exception {
		this.matlabApplication.minimizeCommandWindow();
	}

	@Override
	public void setVisible(boolean visible) throws Exception {
		this.matlabApplication.setVisible(visible);
	}
	
	/**
	 * Builds an all-zero imaginary part with the same, possibly ragged, row lengths as real, since
	 * putFullMatrix takes both.
	 */
	private void putRealMatrix(String name, double[][] real) throws Exception {
        double[][] imag = new double[real.length][];
        for (int i = 0; i < imag.length; i++) {
            imag[i] = new double[real[i].length];
            for (int j = 0; j < imag[i].length; j++)
                imag[i][j] = 0;
        }

        matlabApplication.putFullMatrix(name, BASE_WORKSPACE, real, imag);
    }
}
