package com.meldaria.util;

/**
 * An MGE access type: the bits of a user's access type, or of a group's.
 */
public class MGEAcesso {
	
	private int tipoAcessoUsuario;
	
	private int tipoAcessoGrupo;
	
	public MGEAcesso(int tipoAcessoUsuario, int tipoAcessoGrupo) {
		this.tipoAcessoUsuario = tipoAcessoUsuario;
		this.tipoAcessoGrupo = tipoAcessoGrupo;
	}
	
	/**
	 * True when the bit is set in the access type given.
	 */
	public boolean getPermissao(int bit) {
		return ((tipoAcessoUsuario | tipoAcessoGrupo) & bit) != 0;
	}
	
}
