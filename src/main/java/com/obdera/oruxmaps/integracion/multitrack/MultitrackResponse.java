package com.obdera.oruxmaps.integracion.multitrack;

/**
 * A multitrack server's answer, as MultitrackMessageHandler reads it.
 */
public class MultitrackResponse {
	public enum TIPOS {
		OK,
		USERS,
		ERROR
	}

	public TIPOS tipo;
	/** For ERROR: the name of the string resource that tells the refusal. */
	public String msg;
	/** For USERS: a list of the two User lists, shared (0) and wanted (1). */
	public Object data;
}
