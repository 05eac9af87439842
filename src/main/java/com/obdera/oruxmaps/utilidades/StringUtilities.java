/*
 * Shared number formats: up to one or two decimals, and whole numbers padded to two digits.
 */
package com.obdera.oruxmaps.utilidades;

import java.text.DecimalFormat;

public class StringUtilities {
	public static final DecimalFormat df1 = new DecimalFormat("#.#");
	public static final DecimalFormat df2 = new DecimalFormat("#.##");
	public static final DecimalFormat formatter00 = new DecimalFormat("00");
}
