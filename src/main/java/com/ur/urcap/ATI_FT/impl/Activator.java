/*
 * Registers the URCap's services with OSGi when the bundle starts: one daemon service, an
 * installation node service built around that same daemon service, and a program node service.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Called by PolyScope when it loads the bundle.
 */
public class Activator implements BundleActivator {
	@Override
	public void start(BundleContext context) throws Exception {
		MyDaemonDaemonService daemonService = new MyDaemonDaemonService();
		context.registerService(DaemonService.class, daemonService, null);
		// Because the installation node service gets this one instance, its nodes work with the
		// daemon service registered just above.
		context.registerService(InstallationNodeService.class, new MyDaemonInstallationNodeService(daemonService), null);
		context.registerService(ProgramNodeService.class, new MyDaemonProgramNodeService(), null);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
	}
}
