/*
 * Small undecorated, always-on-top frame with a "Cargando..." label above an indeterminate 200 px
 * bar, in the same background colour as the signing form; the caller centers, shows and disposes
 * it.
 */
package com.fd.firmaDigital;

import javax.swing.GroupLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Ventana pequeña que se muestra mientras se carga la pantalla de firma.
 */
public class frmCargando extends JFrame {

	public frmCargando() {
		JLabel lblCargando = new JLabel("Cargando...");
		lblCargando.setFont(new java.awt.Font("Verdana", 1, 12));
		JProgressBar barCargando = new JProgressBar();
		barCargando.setIndeterminate(true);

		// setUndecorated must precede pack, because pack makes the frame displayable and Swing
		// then refuses the change.
		setUndecorated(true);
		setAlwaysOnTop(true);
		getContentPane().setBackground(new java.awt.Color(213, 229, 252));
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
				.addComponent(lblCargando)
				.addComponent(barCargando, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(lblCargando)
				.addComponent(barCargando));
		pack();
	}
}
