/*
 * Registers the daemon files with the robot's daemon framework and names the Python script it
 * runs; other classes reach the daemon through getDaemon.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;

import java.net.MalformedURLException;
import java.net.URL;

public class MyDaemonDaemonService implements DaemonService {
	private DaemonContribution daemonContribution;

	@Override
	public void init(DaemonContribution daemonContribution) {
		this.daemonContribution = daemonContribution;
		try {
			// Installs the whole daemon directory, and the executable returned below lies inside
			// it.
			daemonContribution.installResource(new URL("file:com/ur/urcap/ATI_FT/impl/daemon/"));
		} catch (MalformedURLException e1) {
			System.out.println(e1.toString());
		}

	}

	@Override
	public URL getExecutable() {
		try {
			return new URL("file:com/ur/urcap/ATI_FT/impl/daemon/example_control_loop2.py");
		} catch (MalformedURLException e) {
			System.out.println(e.toString());
			return null;
		}
	}
	/**
	 * Null until init has run.
	 */
	public DaemonContribution getDaemon(){
		return daemonContribution;
	}

}
