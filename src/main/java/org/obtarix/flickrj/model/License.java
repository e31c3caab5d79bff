/*
 * Lists the photo licences a caller can choose. The facade's upload passes the chosen constant's
 * id to the library's setLicense call.
 */
package org.obtarix.flickrj.model;

public enum License {
	All_Rights_Reserved(0), Attribution_License(4), Attribution_NoDerivs_License(6), Attribution_NonCommercial_NoDerivs_License(
																																3), Attribution_NonCommercial_License(
																																										2), Attribution_NonCommercial_ShareAlike_License(
																																																							1), Attribution_ShareAlike_License(
																																																																5), No_known_copyright_restrictions(
																																																																										7), United_States_Government_Work(
																																																																																			8);
	/**
	 * The ids are not in declaration order, so code must use getId rather than ordinal().
	 */
	private int	id;

	public int getId() {
		return id;
	}

	License(int id) {
		this.id = id;
	}

}
