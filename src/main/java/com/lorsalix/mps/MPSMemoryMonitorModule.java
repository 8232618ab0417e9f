/*
 * Watches heap use at a fixed interval and dispatches a signal on each check where used memory
 * (total minus free) exceeds a percentage of the JVM maximum. read_input sleeps for whatever
 * sleep_next returns. sleep_next checks memory only while the module is running, keeps the
 * interval while it is suspended, and returns -1 in any other state, so no sleep happens.
 */
package com.lorsalix.mps;

import org.w3c.dom.Node;

public class MPSMemoryMonitorModule extends MPSSignalGenerator
{
	public static final String version_string =
			"$Id: MPSMemoryMonitorModule.java,v 1.4 2007/02/08 22:10:47 devuser Exp $";

	public static final String interval_XMLTag = "Interval";
	public static final long interval_min = 1;
	public static final long interval_default = 15000;
	public static final String interval_text =
			"Specifies the interval (period) between memory checks, " +
					" in milliseconds.  Optional.  Minimum value is " +
					interval_min + ".  Default is " + interval_default + ".";

	public static final String threshold_percent_XMLTag =
			"Threshold";
	public static final int threshold_percent_min = 0;
	public static final int threshold_percent_max = 100;
	public static final int threshold_percent_default = 90;
	public static final String threshold_percent_text =
			"Specifies the threshold, as a percentage of the maximum," +
					" at which a signal is generated.  Optional.";

	public long interval = interval_default;

	protected Runtime rt = Runtime.getRuntime();
	protected long threshold = 0;
	public int threshold_percent = threshold_percent_default;

	public MPSMemoryMonitorModule()
	{
	}

	public MPSMemoryMonitorModule( Node init_node )
			throws Exception
	{
		this();
		processInitNode( init_node );
		// Computed once, after configuration, with the multiplication first to keep precision: a
		// 536870912-byte maximum at 90 gives 483183820. The no-argument constructor leaves the
		// threshold at 0.
		threshold = ( rt.maxMemory() * threshold_percent ) / 100;
	}

	protected synchronized long sleep_next()
	{
		if ( current_state == IMS_Suspended )
		{
			return interval;
		}
		else if ( current_state != IMS_Running )
		{
			return -1;
		}
		// The signal repeats on every interval for as long as use stays above the threshold.
		if ( rt.totalMemory() - rt.freeMemory() > threshold )
		{
			dispatch_signal();
		}
		return interval;
	}

	protected void read_input()
			throws Exception
	{
		long how_long = sleep_next();
		if ( how_long > 0 )
		{
			try
			{
				Thread.sleep( how_long );
			}
			catch ( InterruptedException ie )
			{
			}
		}
	}
}
