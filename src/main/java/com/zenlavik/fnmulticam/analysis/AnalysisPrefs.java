/*
 * Wraps one private SharedPreferences file as static string helpers, with a stored version marker
 * that is checked on start-up. init must run before any other method, because every helper uses
 * the static prefs field that only init sets. When the stored marker differs from the current rule
 * version, init wipes every entry and then writes the new marker. Writes use commit, so they block
 * until stored and return whether the write succeeded.
 */
package com.zenlavik.fnmulticam.analysis;

import android.content.Context;
import android.content.SharedPreferences;

public class AnalysisPrefs
{
	private static SharedPreferences prefs;
	public static String getString(String key, String value)
	{
		return prefs.getString(key, value);
	}	
	
	public static void init(Context context) 
	{
		// MODE_PRIVATE keeps the file readable only by this app.
		prefs = context.getSharedPreferences("ANALYSIS_DATABASE", Context.MODE_PRIVATE);
		String typeVer = getString("analysis_version", "");
		// Stored data from another rule version is discarded
		if(!typeVer.equals("analysis_rule_1.1"))
		{
			clearAll();
			writeString("analysis_version", "analysis_rule_1.1");
		}
	}

	public static boolean clearAll()
	{
		// Removes every key, including the version marker, so init always rewrites the marker
		// right after calling this.
		return prefs.edit().clear().commit();
	}
	
	public static String readString(String key, String defValue)
	{
		return prefs.getString(key, defValue);
	}

	public static boolean putString(String k, String s)
	{
		return prefs.edit().putString(k, s).commit();
	}

	public static boolean writeString(String k, String s)
	{
		return prefs.edit().putString(k, s).commit();
	}
}
