/*
 * Builds a machine identifier from Windows `wmic` queries and caches it, and wraps native calls
 * that report process memory, report the command line and start a process. generateMachineId asks
 * runWmic for the product UUID, then the CPU id, and joins them with "_". It asks for the disk
 * serial only when neither of those gave a usable value. runWmic launches `wmic`, reads one chunk
 * of its output and takes the token that follows the property-name header. Any failure or rejected
 * value makes it return null rather than throw.
 */
package com.evbetia.player.platform.util.win;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;

public class WinUtil
{
	private static native long nGetProcessMemory();

	private static native String nGetProcessCommandLine();

	private static native long nStartProcess(String cmd, boolean showWindow, long hStdInput, boolean closeHandles, long hStdOutput);


	/**
	 * Set only after a non-empty id is built, so while generation fails each call repeats every
	 * query.
	 */
	private static String machineId = null;

	public static final String generateMachineId() throws Exception
	{
		if (machineId != null)
			return machineId;

		StringBuilder sb = new StringBuilder();
		// Written before every part except the first, so UUID and CPU id give "uuid_cpuid" and
		// either one alone gives just that value.
		String prefix = "";

		final String SID_MISSING = "FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF";
		final String SID_ZERO = "00000000-0000-0000-0000-000000000000";
		// runWmic rejects values that start with either given prefix or are shorter than the given
		// minimum length.
		String sn = runWmic("csproduct", "UUID", SID_MISSING, SID_ZERO, 20);
		if (sn != null)
		{
			sb.append(prefix);
			sb.append(sn);
			prefix = "_";
		}

		final String CPUID_MISSING = "FFFFFFFFFFFFFFFF";
		final String CPUID_ZERO = "0000000000000000";
		String cpu = runWmic("cpu", "ProcessorId", CPUID_MISSING, CPUID_ZERO, 10);
		if (cpu != null)
		{
			sb.append(prefix);
			sb.append(cpu);
			prefix = "_";
		}

		// The disk serial is consulted only when both UUID and CPU id were rejected or
		// unavailable.
		if (sb.length() == 0)
		{
			final String DISKID_MISSING_PRE = "FFFFFFFFFFFFFFFFFFFFFFFFF";
			final String DISKID_ZERO_PRE = "00000000000000000000000";
			String disk = runWmic("diskdrive", "SerialNumber", DISKID_MISSING_PRE, DISKID_ZERO_PRE, 4);
			if (disk != null)
			{
				sb.append(disk);
				sb.append(prefix);
				prefix = "_";
			}
		}

		if (sb.length() == 0)
		{
			throw new RuntimeException("Cannot generate machine id");
		}

		machineId = sb.toString();
		return machineId;
	}

	/**
	 * Runs 'wmic' util to obtain machine properties. In case of error returns null.
	 *
	 * @param command
	 * 	command to execute
	 * @param propertyName
	 * 	name of property to receive
	 * @param badPrefix
	 * 	if result starts with this string consider it as bad result  and ignore
	 * @param minLen
	 * 	if result length less than specified consider it as bad and ignore
	 */
	public static String runWmic(String command, String propertyName, String badPrefix, String extraBadPrefix, int minLen)
	{
		long start = System.nanoTime();
		String result = null;
		try
		{
			// Runs `wmic <command> get <propertyName>`, whose output is the property-name header
			// followed by the value.
			Process p = Runtime.getRuntime().exec(new String[]{"wmic", command, "get", propertyName});
			try (OutputStream os = p.getOutputStream(); InputStream es = p.getErrorStream())
			{
				try (BufferedInputStream is = new BufferedInputStream(p.getInputStream()))
				{
					// Closes the child's standard input before reading, so the child sees end of
					// input.
					try
					{ os.close(); } catch (IOException ex) { throw new IOException("error closing os", ex); }
					byte buf[] = new byte[512];
					// Makes a single read of at most 512 bytes, and only what arrives in that read
					// is parsed.
					int len = is.read(buf, 0, buf.length);

					try (Scanner scanner = new Scanner(new ByteArrayInputStream(buf, 0, len)))
					{
						// Takes the token right after the header word; a value containing spaces
						// yields only its first word.
						while (scanner.hasNext())
						{
							String w = scanner.next();
							if (propertyName.equals(w))
							{
								if (scanner.hasNext())
								{
									result = scanner.next().trim();
									if (StringUtils.isEmpty(result))
										throw new IOException("no result returned");
								}
								else
									throw new IOException("no result returned");
								break;
							}
						}


						// Because && binds tighter than ||, a minLen of zero or less turns off
						// only the length check.
						if (result.startsWith(badPrefix) || result.startsWith(extraBadPrefix) || minLen > 0 && result.length() < minLen)
							throw new IOException("bad result '" + result + "'");
					}
				}
			}
			finally
			{
				// The child process is destroyed whether or not reading succeeded.
				p.destroy();
			}
		}
		catch (Exception ex)
		{
			result = null;
			ILogger log = AppContext.logger();
			if (log.isTrace(WinUtil.class))
				log.trace(WinUtil.class, "no result for 'wmic " + command + " get " + propertyName + "', " + ex);
		}

		long dt = System.nanoTime() - start;
		System.out.println("wmic took " + (dt / 1000000) + " - fix performance");
		return result;
	}

	public static long getProcessMemory()
	{
		return nGetProcessMemory();
	}
	public static String getProcessCommandLine()
	{
		return nGetProcessCommandLine();
	}
	/**
	 * Shows a window and passes -1 for both handle arguments with closeHandles false; returns
	 * whatever the native call returns.
	 */
	public static long exec(String cmd)
	{
		return nStartProcess(cmd, true, -1, false, -1);
	}
}
