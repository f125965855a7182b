package com.velnevia;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.IDesignEngine;
import org.eclipse.birt.report.model.api.IDesignEngineFactory;

/**
 * Holds one BIRT report engine for each vdc and one design engine for the whole process, each
 * created on first use.
 */
public class BirtEngineManager
{
	// each vdc's engine keeps that vdc's resource path
	private final Map<String, IReportEngine> reportEngines = new HashMap<String, IReportEngine>();
	private IDesignEngine designEngine;

	private File workDir;
	private Level logLevel;
	private static BirtEngineManager instance;

	public boolean isAvailable() {
		return true;
	}

	private BirtEngineManager() {
	}

	/**
	 * @return the singleton instance for <code>BirtEngineManager</code>
	 */
	public static synchronized BirtEngineManager getInstance() {
		if (instance == null) {
			instance = new BirtEngineManager();
		}
		return instance;
	}

	/**
	 * Checks for an active instance of the BirtEngineManager and returns it; otherwise null
	 */
	public static BirtEngineManager peekInstance() {
		// Unlike getInstance, this never creates the instance.
		return instance;
	}

	/**
	 * Shuts down the BIRT engine if it is running
	 */
	public synchronized void shutdownEngine() {
		try {
			if (!reportEngines.isEmpty()) {
				for (IReportEngine reportEngine : reportEngines.values())
					reportEngine.destroy();
				// The platform goes down with the engines, the design engine's too. Dropping them
				// makes the next getReportEngine or getDesignEngine start the platform again.
				Platform.shutdown();
				reportEngines.clear();
				designEngine = null;
			}
		} catch (Exception e) {
			AuditLogger.log(1,2, BirtEngineManager.class, e.getMessage(), e);
		}
	}

	/**
	 * Sets the BIRT report engine's log level.
	 * @param level is any logging Level from {@link Level}, e.g.,
	 * {@link Level#SEVERE SEVERE}, {@link Level#ALL ALL}, etc.
	 */
	public void setLogLevel(Level level) {
		this.logLevel = level;
	}

	/**
	 * Set the birt working directory
	 * @param workDir pointing to the birt working (scratch) directory
	 */
	public void setWorkDir(File workDir) {
		// Missing parent directories are created as well.
		if (!workDir.exists())
			workDir.mkdirs();
		this.workDir = workDir;
	}

	/**
	 * Return the singleton instance of the BIRT report engine
	 */
	public synchronized IReportEngine getReportEngine(String dc,String vdc) {
		IReportEngine reportEngine = reportEngines.get(vdc);
		if (reportEngine != null) {
			// The vdc's own engine, its resource path pointing at that vdc.
			reportEngine.getConfig().setResourcePath(AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+AppConfig.getCategory("RESOURCES"));
			return reportEngine;
		}
		EngineConfig config =createEngineConfig(dc,vdc);
		try {
			Platform.startup(config);
			
		} catch (BirtException e) {
			throw new IllegalStateException(e);
		}
		IReportEngineFactory factory = (IReportEngineFactory) Platform
				.createFactoryObject("org.eclipse.birt.report.engine.ReportEngineFactory");
		reportEngine = factory.createReportEngine(config);
		reportEngines.put(vdc, reportEngine);
		return reportEngine;
	}

	public EngineConfig createEngineConfig(String dc,String vdc) {
		EngineConfig config = new EngineConfig();
		config.setResourcePath(AppConfig.REPOSITORYLOCATION_PATH+"/"+vdc+AppConfig.getCategory("RESOURCES"));
		// birt_config-log_level must parse as a Level, such as "SEVERE" or a number. Otherwise
		// Level.parse throws IllegalArgumentException.
		config.setLogConfig(AppConfig.LOGS_PATH, Level.parse(AppConfig.allConfiguration.get("birt_config-log_level").toString()));
		config.setLogFile("birt");
		return config;
	}

	/**
	 * Return the Class used to invoke the BIRT report engine
	 */
	public Class<?> getReportEngineClass() {
		return IReportEngine.class;
	}

	/**
	 * Return the singleton instance of the BIRT design engine
	 */
	public synchronized IDesignEngine getDesignEngine() {
		// The design engine does not depend on dc or vdc, so one instance serves every caller.
		if (designEngine != null)
			return designEngine;
		DesignConfig dconfig = createDesignConfig();
		try {
			Platform.startup(dconfig);
		
		} catch (BirtException e) {
			throw new IllegalStateException(e);
		}
		IDesignEngineFactory dfactory = (IDesignEngineFactory) Platform
				.createFactoryObject("org.eclipse.birt.report.model.DesignEngineFactory");
		designEngine = dfactory.createDesignEngine(dconfig);
		return designEngine;
	}

	public DesignConfig createDesignConfig() {
		DesignConfig config = new DesignConfig();
		return config;
	}

}
