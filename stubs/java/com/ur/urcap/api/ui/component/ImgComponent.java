// Stand-in for PolyScope's URCap API.
package com.ur.urcap.api.ui.component;

import java.awt.image.BufferedImage;

public interface ImgComponent {
	void setImage(BufferedImage image);
}
