/*
 * Modal, always-on-top viewer that wraps any component in a scroll pane of a given preferred size
 * above a Cerrar button. It shows itself from the constructor. The public constructor shows XML
 * text, while subclasses pass their own content and size through the protected one.
 */
package com.fd.firmaDigital;

import java.awt.Dimension;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Muestra el XML a firmar, de solo lectura y con barras de desplazamiento.
 * También es la base de las otras ventanas de consulta (Ver PDF, Licencias).
 */
public class FirmarMensaje_Ver_XML extends JDialog {

	public FirmarMensaje_Ver_XML(JFrame pOwner, String pXML) {
		this(pOwner, "Ver XML", new JTextArea(pXML), new Dimension(700, 500));
	}

	protected FirmarMensaje_Ver_XML(JFrame pOwner, String pTitulo, JComponent pContenido, Dimension pTamano) {
		super(pOwner, pTitulo, true);
		// Only a JTextArea is made read-only; other components are shown as passed in.
		if (pContenido instanceof JTextArea)
			((JTextArea) pContenido).setEditable(false);
		JScrollPane scrContenido = new JScrollPane(pContenido);
		scrContenido.setPreferredSize(pTamano);
		JButton btnCerrar = new JButton("Cerrar");
		btnCerrar.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dispose();
			}
		});

		setAlwaysOnTop(true);
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addComponent(scrContenido)
				.addComponent(btnCerrar));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(scrContenido)
				.addComponent(btnCerrar));
		getRootPane().setDefaultButton(btnCerrar);
		pack();
		setLocationRelativeTo(pOwner);
		// The dialog is modal, so setVisible blocks here until it is closed; subclass constructors
		// and their callers resume only afterwards.
		setVisible(true);
	}
}
