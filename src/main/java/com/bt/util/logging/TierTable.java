package com.bt.util.logging;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class represents a table of tiers.
 * Entries are in the form of a projectID-tier pair, with an optional default tier.
 */
public class TierTable {
	private static Hashtable table = new Hashtable();
	private static String defaultTier = null;
	private static boolean loaded = false;
	private static boolean oracleListener = false;

	protected static final String TIER = "tier";

	/**
	 * Init-time entry point. A missing configuration is only reported, with no implicit
	 * initialisation attempted.
	 */
	protected static void load() {
		load(true);
	}

	/**
	 * Load the tier table from the logging framework properties.
	 */
	protected static void load(boolean calledFromInitMethod) {
		// Loads are serialised on InitLock. The monitor is reentrant, so a nested load on the same
		// thread does not block.
		synchronized (InitLock.class) {
			Iterator i = LoggingFrameworkProperties.getPropertyNamesIterator();
			if (i != null) {
				while (i.hasNext()) {
					String key = (String)i.next();
					// A key "tier" in any case sets the default. If several match, the last one
					// read wins.
					if (key.equalsIgnoreCase(TierTable.TIER)) {
						String tier = LoggingFrameworkProperties.get(key);
						defaultTier = tier;
					} else if (key.toUpperCase().startsWith(TIER.toUpperCase() + ".")) {
						String tier = LoggingFrameworkProperties.get(key);
						// start with string after TIER
						int pos = TIER.length(); // i.e. length of string read as properties key
						String projectID = key.substring(pos + 1); // step over the extra "." - may be zero length
						if (projectID.length() == 0) {
							ApplicationServer.getInstance().log("Tier mapping for tier \"" + tier + "\" has no projectID following \"" + TIER + ".\", record will not be used."
							);
						} else if (tier.length() == 0) {
							ApplicationServer.getInstance().log("Tier mapping for projectID \"" + projectID + "\" has no tier value, record will not be used."
							);
						} else {
							// A repeated projectID overwrites the earlier mapping. Entries are
							// never removed by reloading.
							table.put(projectID, tier);
						}
					}
				}
			}
			// Reached only when neither a default nor any mapping was found.
			if (defaultTier == null && table.isEmpty()) {
				// See if we are asked to get them from the database
				boolean oracle = LoggingFrameworkProperties.get("oracle", "false").equals("true");
				if (oracle) {
					ApplicationServer.getInstance().log("No default tier setting or tier mappings found. " +
							"Add entries to resource bundle com/bt/util/logging/Logging.properties and " +
							"load into the Oracle database as described in the README file and developers' guide.");
				} else {
					// At init time only a warning is given. From getTier an implicit
					// initialisation is tried instead.
					if (calledFromInitMethod) {
						if (!oracleListener) {
							// Advise that there is no tier to use.
							// Driven at logging init time.
							ApplicationServer.getInstance().log("No default tier setting or tier mappings found. " +
									"Add entries to log handling properties file, resource bundle com/bt/util/logging/Logging.properties " +
									"or set system properties " +
									"E2E_TIER and/or E2E_TIER.*.");
						}
					} else {
						// See if we can do an implicit initialisation
						try {
							IImplicitInitManager iim = (IImplicitInitManager)Class.forName("com.bt.util.logging.ImplicitInitManager").newInstance();
							iim.implicitInit("No default tier setting or tier mappings found");
							// loaded is set only at the end of a completed load. So it is true
							// here only if a load already finished, for instance one run by
							// implicitInit on this thread.
							if (!loaded) {
								// Advise that there is no tier to use.
								// Driven at logging implicit init time.
								ApplicationServer.getInstance().log("No default tier setting or tier mappings found after failed attempt to implicitly initialise. " +
										"Add entries to log handling properties file, resource bundle com/bt/util/logging/Logging.properties " +
										"or set system properties " +
										"E2E_TIER and/or E2E_TIER.*. " +
										"If using log handling properties file, ensure logging framework is successfully initialised.");
							}
						} catch (ClassNotFoundException ex) {
							ApplicationServer.getInstance().log("Instantiating class \"com.bt.util.logging.ImplicitInitManager\".", ex);
						} catch (InstantiationException ex) {
							ApplicationServer.getInstance().log("Instantiating class \"com.bt.util.logging.ImplicitInitManager\".", ex);
						} catch (IllegalAccessException ex) {
							ApplicationServer.getInstance().log("Instantiating class \"com.bt.util.logging.ImplicitInitManager\".", ex);
						}
					}
				}
			} else if (oracleListener) {
				// Advise that tiers are not used by the Oracle listener so if any are found they will be ignored.
				ApplicationServer.getInstance().log("Default tier setting and/or tier mappings found in configuration for standalone Oracle listener." +
						" These entries will be IGNORED." +
						" Configure tier values into the client package by updating resource bundle com/bt/util/logging/Logging.properties " +
						"and loading into the Oracle database as described in the README file and developers' guide.");				
			}
			// Set even when nothing was found, so getTier does not try to load again.
			loaded = true;
		}
	}

	/**
	 * Return the tier for the given projectID, or the default tier if there is no mapping.
	 */
	protected static String getTier(String projectID) {
		// The check is outside the lock, so two threads may both call load. Each load runs under
		// InitLock.
		if (!loaded) { // if not loaded yet, load here allowing implicit initialisation
			load(false);
		}
		// Hashtable.get throws NullPointerException for a null projectID.
		String tier = (String)table.get(projectID);
		if (tier == null) {
			// May be null when no default tier is configured.
			return defaultTier;
		} else {
			return tier;
		}
	}
	
	/**
	 * Marks this as a standalone Oracle listener; tier entries found in the
	 * configuration are then reported as ignored.
	 */
	public static void setOracleListener() {
		// One-way flag. It affects only loads that run after it is set.
		oracleListener = true;
	}
}
