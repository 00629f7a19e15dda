package com.fd.firmaDigital;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;

/**
 * Recuerda el PIN de la Firma Digital el tiempo escogido en el combo:
 * "No Recordar", "Por 5 minutos", "Por 10 minutos", "Por 15 minutos".
 */
public class Cache {
	/**
	 * Indexed by the combo option: index 2 gives 10 minutes.
	 */
	private static final int[] GvarMinutos = {0, 5, 10, 15};
	private static char[] GvarPIN = null;
	private static int GvarOpcion = 0;
	private static long GvarExpira = 0L;

	/** Olvida el PIN si ya expiró */
	public static synchronized void clearPIN() {
		// GvarExpira starts at 0, so the first call always clears.
		if (System.currentTimeMillis() >= GvarExpira) {
			GvarPIN = null;
			GvarOpcion = 0;
		}
	}

	/** Coloca el PIN recordado y su opción en la pantalla */
	public static synchronized void setPIN_and_Cache(JPasswordField pPIN, JComboBox<String> pCache) {
		pCache.setSelectedIndex(GvarOpcion);
		if (GvarPIN != null)
			pPIN.setText(new String(GvarPIN));
	}

	/** Guarda el PIN digitado por el tiempo escogido */
	public static synchronized void storePIN(JPasswordField pPIN, JComboBox<String> pCache) {
		// An index of -1 (no selection) is treated as "No Recordar".
		GvarOpcion = Math.max(pCache.getSelectedIndex(), 0);
		GvarPIN = GvarOpcion == 0 ? null : pPIN.getPassword();
		// Example: option 3 expires 15 × 60000 = 900000 ms from now; option 0 expires at once.
		GvarExpira = System.currentTimeMillis() + GvarMinutos[GvarOpcion] * 60000L;
	}
}
