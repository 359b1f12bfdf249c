// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.contribution;

import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public interface InstallationNodeService {
	InstallationNodeContribution createNode(URCapAPI api, DataModel model);

	String getTitle();

	InputStream getHTML();
}
