package com.fd.firmaDigital;

import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * Acerca de: versión y derechos del Servicio Local de FirmaDigital (la etiqueta " ? ").
 */
public class Ver_Licencias extends FirmarMensaje_Ver_XML {

	public Ver_Licencias(JFrame pOwner) {
		// The size is smaller than the XML dialog because the text is only a few lines.
		super(pOwner, "Acerca de", new JTextArea(AAA_Version.getCopyright(true)), new Dimension(660, 100));
	}
}
