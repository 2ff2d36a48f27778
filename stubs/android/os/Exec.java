/*
 * Device stand-in: android.os.Exec, the phone's hidden process API that tetherWifi.exec looks up
 * by reflection. It runs the command for real on this machine. A device path under /system/ is
 * looked up under the folder that the system property tether.device names (the build points it
 * at stubs/), whose system/bin comes first on the command's PATH; the folder that the property
 * tether.state names is handed on as TETHER_STATE, where the device's commands keep its state.
 * On the test class path only.
 */
package android.os;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Exec {
	private static final Map<Integer, Integer> exitCodes = new ConcurrentHashMap<>();

	/**
	 * Runs cmd with arg0 and arg1 (each left out when null), stores its pid in processId[0] and
	 * returns a descriptor to read what it wrote, standard output and error together. The command
	 * has ended when this returns.
	 */
	public static FileDescriptor createSubprocess(String cmd, String arg0, String arg1, int[] processId)
			throws IOException, InterruptedException {
		String device = System.getProperty("tether.device");
		File state = new File(System.getProperty("tether.state"));
		state.mkdirs();
		List<String> command = new ArrayList<>();
		command.add(cmd.startsWith("/system/") ? device + cmd : cmd);
		if (arg0 != null) command.add(arg0);
		if (arg1 != null) command.add(arg1);
		File output = File.createTempFile("exec", ".out", state);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output);
		builder.environment().put("PATH", device + "/system/bin:" + System.getenv("PATH"));
		builder.environment().put("TETHER_STATE", state.getAbsolutePath());
		java.lang.Process process = builder.start();
		processId[0] = (int) process.pid();
		exitCodes.put(processId[0], process.waitFor());
		FileInputStream in = new FileInputStream(output);
		output.delete();
		return in.getFD();
	}

	/** Returns the exit code of the process that createSubprocess started. */
	public static int waitFor(int processId) {
		// This stub only looks up a code stored when createSubprocess already waited; Android's
		// Exec.waitFor blocks until the process ends.
		return exitCodes.remove(processId);
	}
}
