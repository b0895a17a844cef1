/*
 * Holds one sample of log file sizes, disk and network transfer counters, restart counts, and CPU
 * load, temperature and frequency. It exports the sample as a JSONObject or as a Map, both with
 * the same keys and conditions. Fields are package-private, so only code in this package can fill
 * them. A derived cpuUsage value is added when the CPU inputs allow it.
 */
package com.pelnoro.media_unit.objects;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StatsInfo
{
	/**
	 * Zero means not set: both exporters omit any field equal to 0, so a real reading of 0 is left
	 * out as well.
	 */
	long sizeOfSystemErrorLogFile;
	long sizeOfSystemLogFile;
	long sizeOfErrorLogFile;
	long hddRx;
	long hddTx;
	long netRx;
	long netTx;
	long sysRestarts;
	long netRestarts;
	double cpuLoad;
	double cpuTemp;
	long cpuFrequency;
	
	public JSONObject toJSON()
	{
		JSONObject json = new JSONObject();
		// JSONObject.put throws JSONException for NaN or infinite doubles. The catch then stops
		// filling and returns only the keys added before that point.
		try
		{
			if (sizeOfSystemErrorLogFile != 0)
			{
				json.put("sizeOfSystemErrorLogFile", sizeOfSystemErrorLogFile);
			}
			if (sizeOfSystemLogFile != 0)
			{
				json.put("sizeOfSystemLogFile", sizeOfSystemLogFile);
			}
			if (sizeOfErrorLogFile != 0)
			{
				json.put("sizeOfErrorLogFile", sizeOfErrorLogFile);
			}
			if (hddRx != 0)
			{
				json.put("hddRx", hddRx);
			}
			if (hddTx != 0)
			{
				json.put("hddTx", hddTx);
			}
			if (netRx != 0)
			{
				json.put("netRx", netRx);
			}
			if (netTx != 0)
			{
				json.put("netTx", netTx);
			}
			if (sysRestarts != 0)
			{
				json.put("sysRestarts", sysRestarts);
			}
			if (netRestarts != 0)
			{
				json.put("netRestarts", netRestarts);
			}
			if (cpuLoad != 0.0d)
			{
				json.put("cpuLoad", cpuLoad);
			}
			if (cpuTemp != 0.0d)
			{
				json.put("cpuTemp", cpuTemp);
			}
			if (cpuFrequency != 0)
			{
				json.put("cpuFrequency", cpuFrequency);
			}
			// cpuUsage is computed by CpuListener.getUsage only when load, frequency and
			// CpuFreqListener.getMax() are all non-zero, so a missing input produces no cpuUsage
			// key.
			if (cpuLoad != 0 && cpuFrequency != 0 && CpuFreqListener.getMax() != 0)
			{
				json.put("cpuUsage", CpuListener.getUsage(cpuLoad, cpuFrequency, CpuFreqListener.getMax()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return json;
	}

	/**
	 * Same keys and conditions as toJSON; change both together when adding a field. Values are
	 * stored boxed as Long or Double.
	 */
	public Map<String,Object> toMap() {
		Map<String, Object> map = new HashMap<>();
		// HashMap.put does not throw, so only the CpuFreqListener and CpuListener calls can reach
		// this catch. If they do, the map is returned without cpuUsage.
		try
		{
			if (sizeOfSystemErrorLogFile != 0)
			{
				map.put("sizeOfSystemErrorLogFile", sizeOfSystemErrorLogFile);
			}
			if (sizeOfSystemLogFile != 0)
			{
				map.put("sizeOfSystemLogFile", sizeOfSystemLogFile);
			}
			if (sizeOfErrorLogFile != 0)
			{
				map.put("sizeOfErrorLogFile", sizeOfErrorLogFile);
			}
			if (hddRx != 0)
			{
				map.put("hddRx", hddRx);
			}
			if (hddTx != 0)
			{
				map.put("hddTx", hddTx);
			}
			if (netRx != 0)
			{
				map.put("netRx", netRx);
			}
			if (netTx != 0)
			{
				map.put("netTx", netTx);
			}
			if (sysRestarts != 0)
			{
				map.put("sysRestarts", sysRestarts);
			}
			if (netRestarts != 0)
			{
				map.put("netRestarts", netRestarts);
			}
			if (cpuLoad != 0.0d)
			{
				map.put("cpuLoad", cpuLoad);
			}
			if (cpuTemp != 0.0d)
			{
				map.put("cpuTemp", cpuTemp);
			}
			if (cpuFrequency != 0)
			{
				map.put("cpuFrequency", cpuFrequency);
			}
			if (cpuLoad != 0 && cpuFrequency != 0 && CpuFreqListener.getMax() != 0)
			{
				map.put("cpuUsage", CpuListener.getUsage(cpuLoad, cpuFrequency, CpuFreqListener.getMax()));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return map;
	}
}
