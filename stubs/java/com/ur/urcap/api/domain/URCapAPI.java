// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.domain;

import com.ur.urcap.api.contribution.InstallationNodeContribution;

public interface URCapAPI {
	<T extends InstallationNodeContribution> T getInstallationNode(Class<T> installationType);
}
