package com.fd.firmaDigital;

import javax.swing.JFrame;

/**
 * Respuesta del Servidor Local de FirmaDigital
 * 
 * Inicialmente el ServerLocal trabajaba solamente con clientes Web.
 * Para que el ServerLocal pueda trabajar con clientes NO Web, a las rutinas internas del ServerLocal
 * (Autenticacion, FirmarMensaje) se les envia un objeto de tipo ServerLocalResp en el que dejan su respuesta.
 * getRespuesta espera hasta que la rutina interna haya dejado su estado y respuesta.
 * */
public class ServerLocalResp 
{
	public JFrame PvarPantalla;
	public volatile String PvarSts       = "";	// OK | otro valor = error; vacío = en espera
	public volatile String PvarRespuesta;

	/**
	 * Polls every 250 ms. "OK" returns PvarRespuesta, and any other non-empty status throws with
	 * PvarRespuesta as its message. There is no time limit while PvarSts stays empty.
	 */
	public String getRespuesta() throws Exception
	{
		do
		{ 
			Thread.sleep(250);
			if (PvarSts.equals("OK")) return(PvarRespuesta); 
		}while(PvarSts.equals(""));
		throw new Exception(PvarRespuesta);
	}
}
