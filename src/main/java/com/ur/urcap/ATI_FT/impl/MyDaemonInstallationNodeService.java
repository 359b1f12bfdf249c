/*
 * Factory for the "FT Sensor" installation node: each createNode wraps the host's DataModel
 * together with the daemon service handed in at construction, and getHTML reads installation.html
 * from this class's package, giving null if it is absent.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class MyDaemonInstallationNodeService implements InstallationNodeService {
	private final MyDaemonDaemonService daemonService;

	public MyDaemonInstallationNodeService(MyDaemonDaemonService daemonService) {
		this.daemonService = daemonService;
	}

	@Override
	public InstallationNodeContribution createNode(URCapAPI api, DataModel model) {
		return new MyDaemonInstallationNodeContribution(daemonService, model);
	}

	@Override
	public String getTitle() {
		return "FT Sensor";
	}

	@Override
	public InputStream getHTML() {
		return getClass().getResourceAsStream("installation.html");
	}
}
