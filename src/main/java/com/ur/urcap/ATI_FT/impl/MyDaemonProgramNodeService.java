/*
 * Factory for the "FT Sensor" program node: each createNode gives a new contribution the URCap API
 * and that node's own DataModel, and getHTML reads programnode.html from beside this class.
 */
package com.ur.urcap.ATI_FT.impl;

import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class MyDaemonProgramNodeService implements ProgramNodeService {
	@Override
	public ProgramNodeContribution createNode(URCapAPI api, DataModel model) {
		return new MyDaemonProgramNodeContribution(api, model);
	}

	@Override
	public String getTitle() {
		return "FT Sensor";
	}

	@Override
	public InputStream getHTML() {
		return getClass().getResourceAsStream("programnode.html");
	}
}
