/*
 * Renders every page of the PDF bytes to an 80 DPI image, stacks the pages in a vertical panel,
 * and hands that panel to the scrolling modal viewer of FirmarMensaje_Ver_XML at 700×700.
 */
package com.fd.firmaDigital;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Muestra las páginas del PDF a firmar (dibujadas con PDFBox), con barras de desplazamiento.
 */
public class FirmarMensaje_Ver_PDF extends FirmarMensaje_Ver_XML {

	public FirmarMensaje_Ver_PDF(JFrame pOwner, byte[] pPDF) throws Exception {
		// fnPaginas is static because it must run before the superclass constructor; a load or
		// render error propagates, and then no dialog is shown.
		super(pOwner, "Ver PDF", fnPaginas(pPDF), new Dimension(700, 700));
	}

	private static JPanel fnPaginas(byte[] pPDF) throws Exception {
		JPanel LvarPaginas = new JPanel();
		LvarPaginas.setLayout(new BoxLayout(LvarPaginas, BoxLayout.Y_AXIS));
		try (PDDocument LvarPDF = PDDocument.load(pPDF)) {
			PDFRenderer LvarRenderer = new PDFRenderer(LvarPDF);
			for (int i = 0; i < LvarPDF.getNumberOfPages(); i++)
				LvarPaginas.add(new JLabel(new ImageIcon(LvarRenderer.renderImageWithDPI(i, 80))));
		}
		return LvarPaginas;
	}
}
