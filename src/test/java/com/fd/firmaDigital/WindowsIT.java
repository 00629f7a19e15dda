/*
 * Drives the local service's Swing windows through their components, with Server.main running in
 * this JVM so its windows show up in Window.getWindows. Each test sends a NOWEB request on another
 * thread through request, because the answer only comes after the window is handled. find then
 * polls for the expected component, click, sign and close act on the event thread, and the
 * future's answer is checked, with verifyTriple for OK answers. The tests are ordered because the
 * second one relies on the PIN and cache choice left by the first, and WebIT reuses startServer
 * and these helpers.
 */
package com.fd.firmaDigital;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.MimeType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J6, J7, J10, J12: las ventanas de firma y autenticación manejadas por sus componentes, con el servicio local en este JVM */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowsIT {
	static final String US = "\u001F";
	/**
	 * PIN the test card accepts; "0000" is answered with "PIN incorrecto".
	 */
	static final String PIN = "PIN_SMARTCARD";

	@BeforeAll
	static void startServer() throws Exception {
		PrintStream LvarOut = System.out;
		// Restoring the saved stream afterwards keeps the test's own output working.
		System.setOut(new PrintStream(new ByteArrayOutputStream())); // Server.main cierra System.out
		// main returns while the service keeps listening on its own threads, so the port can be
		// awaited here.
		Server.main(new String[0]);
		System.setOut(LvarOut);
		Jobs.waitPort(50007);
	}

	@Test
	@Order(1)
	void signsXmlAndPdfMessagesWithTheCardAndShowsThem() throws Exception {
		// Data fields are token 555, type, zipped document, "1" and the title that the window
		// shows as a label.
		CompletableFuture<String> LvarResp = request("NOWEB/FIRMAR", "555" + US + "XML" + US + Criptografia.zipCompress(Jobs.XML) + US + "1" + US + "Factura 1");
		find(JLabel.class, l -> "Factura 1".equals(l.getText()));
		click(find(AbstractButton.class, b -> "Ver XML".equals(b.getText())));
		// The XML viewer's text holds the document; closing it disposes its whole window.
		close(find(JTextArea.class, t -> String.valueOf(t.getText()).contains("<linea>1</linea>")));
		JLabel LvarAbout = find(JLabel.class, l -> " ? ".equals(l.getText()));
		// The about label is not a button, so a click is delivered as a MOUSE_CLICKED event on the
		// event thread.
		SwingUtilities.invokeLater(() -> LvarAbout.dispatchEvent(new MouseEvent(LvarAbout, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
		close(find(JTextArea.class, t -> String.valueOf(t.getText()).startsWith("Servicio Local de FirmaDigital v14.54")));
		sign(PIN, "Firmar");
		// Waits up to 300 s; for signing, index 3 holds the type and index 4 the zipped signed
		// document.
		String[] LvarPartes = verifyTriple("555", LvarResp.get(300, TimeUnit.SECONDS));
		assertEquals("XML", LvarPartes[3]);
		String LvarXML = Sign_verify.fnResultadoEnJSON(Sign_verify.verify_bytes(Criptografia.zipDecompressToByteArray(LvarPartes[4]), MimeType.XML));
		assertTrue(LvarXML.contains("\"Resultado\": \"FIRMA LEGAL EN CR\"") && LvarXML.contains("\"FechaTSA_CN\": \"TSA PRUEBAS\""), LvarXML);

		LvarResp = request("NOWEB/FIRMAR", "556" + US + "PDF" + US + Criptografia.zipCompress(Jobs.pdf()));
		click(find(AbstractButton.class, b -> "Ver PDF".equals(b.getText())));
		// A label whose icon is taller than 500 px is the rendered PDF page.
		close(find(JLabel.class, l -> l.getIcon() != null && l.getIcon().getIconHeight() > 500));
		JComboBox<?> LvarCache = find(JComboBox.class, c -> c.isShowing());
		// Picks the second cache option; the next test expects "Por 5 minutos" to stay selected
		// with the PIN remembered.
		SwingUtilities.invokeAndWait(() -> LvarCache.setSelectedIndex(1));
		sign(PIN, "Firmar");
		LvarPartes = verifyTriple("556", LvarResp.get(300, TimeUnit.SECONDS));
		String LvarPDF = Sign_verify.fnResultadoEnJSON(Sign_verify.verify_bytes(Criptografia.zipDecompressToByteArray(LvarPartes[4]), MimeType.PDF));
		assertTrue(LvarPDF.contains("\"Formato\": \"PAdES-BASELINE-LT\"") && LvarPDF.contains("\"FechaTSA_CN\": \"TSA PRUEBAS\""), LvarPDF);
	}

	@Test
	@Order(2)
	void authenticatesWithTheRememberedPin() throws Exception {
		CompletableFuture<String> LvarResp = request("NOWEB/AUTENTICAR", "777");
		JPasswordField LvarPIN = find(JPasswordField.class, p -> p.isShowing());
		// The PIN field is already filled from the previous signing, without typing.
		assertEquals(PIN, new String(LvarPIN.getPassword()));
		assertEquals("Por 5 minutos", find(JComboBox.class, c -> c.isShowing()).getSelectedItem());
		click(find(AbstractButton.class, b -> "Autenticar".equals(b.getText())));
		String[] LvarPartes = verifyTriple("777", LvarResp.get(120, TimeUnit.SECONDS));
		// An authentication answer has only token, certificate and signature, with no document.
		assertEquals(3, LvarPartes.length);
	}

	@Test
	@Order(3)
	void wrongPinAndCancelAnswerTheirErrors() throws Exception {
		CompletableFuture<String> LvarResp = request("NOWEB/FIRMAR", "557" + US + "XML" + US + Criptografia.zipCompress(Jobs.XML));
		sign("0000", "Firmar");
		close(find(JOptionPane.class, o -> "ERROR: PIN incorrecto".equals(o.getMessage())));
		// The failure arrives as the exception text produced by request's catch.
		assertEquals("java.lang.Exception: ERROR: PIN incorrecto", LvarResp.get(120, TimeUnit.SECONDS));

		LvarResp = request("NOWEB/AUTENTICAR", "778");
		click(find(AbstractButton.class, b -> "Cancelar".equals(b.getText()) && b.isShowing()));
		close(find(JOptionPane.class, o -> "ERROR: No se digitó el PIN".equals(o.getMessage())));
		assertEquals("java.lang.Exception: ERROR: No se digitó el PIN", LvarResp.get(120, TimeUnit.SECONDS));

		// Runs on another thread so this thread can close the error dialog that main waits on;
		// given only a token and a type, it has no document to sign.
		CompletableFuture<String> LvarMain = CompletableFuture.supplyAsync(() -> { // iniciada por su main, sin servicio local
			try {
				FirmarMensaje.main(new String[]{"558", "XML"});
				return "OK";
			} catch (Exception e) {
				return e.toString();
			}
		});
		close(find(JOptionPane.class, o -> "ERROR: No se envió el documento a firmar".equals(o.getMessage())));
		assertEquals("java.lang.Exception: ERROR: No se envió el documento a firmar", LvarMain.get(60, TimeUnit.SECONDS));
	}

	@Test
	@Order(4)
	void signsTheFileChosenByTheUserBesideIt() throws Exception {
		File LvarPDF = Jobs.file("contrato.pdf", Jobs.pdf());
		FirmarArchivo.main(new String[0]);
		JTextField LvarArchivo = find(JTextField.class, t -> !(t instanceof JPasswordField) && t.isShowing());
		SwingUtilities.invokeAndWait(() -> LvarArchivo.setText(LvarPDF.getPath()));
		sign("0000", "Firmar");
		close(find(JOptionPane.class, o -> "ERROR: PIN incorrecto".equals(o.getMessage())));
		// The signed copy is expected beside the input as <name>_signed.pdf.
		File LvarFirmado = new File(LvarPDF.getParent(), "contrato_signed.pdf");
		assertFalse(LvarFirmado.exists());
		// Waits up to 10 s for the first window to close, so the next find does not return its
		// text field.
		for (int i = 0; i < 100 && LvarArchivo.isShowing(); i++)
			Thread.sleep(100);

		FirmarArchivo.main(new String[0]);
		JTextField LvarArchivo2 = find(JTextField.class, t -> !(t instanceof JPasswordField) && t.isShowing());
		SwingUtilities.invokeAndWait(() -> LvarArchivo2.setText(LvarPDF.getPath()));
		sign(PIN, "Firmar");
		close(find(JOptionPane.class, o -> ("Archivo firmado: " + LvarFirmado.getPath()).equals(o.getMessage())));
		String LvarRes = Sign_verify.fnResultadoEnJSON(Sign_verify.verify_file(LvarFirmado.getPath(), MimeType.PDF));
		assertTrue(LvarRes.contains("\"FirmadoPor\": \"" + Jobs.SIGNER + "\"") && LvarRes.contains("\"FechaTSA_CN\": \"TSA PRUEBAS\""), LvarRes);
	}

	/** Respuesta OK del servicio: token, certificado y firma del SHA-256 de "token,certificado", que se verifica */
	static String[] verifyTriple(String pToken, String pResp) throws Exception {
		// The first line must be OK; the second drops its first character and splits into token,
		// zipped certificate and zipped signature, and any further fields for signing requests.
		String[] LvarLineas = pResp.split("\n");
		assertEquals("OK", LvarLineas[0], pResp);
		String[] LvarPartes = LvarLineas[1].substring(1).split(",");
		assertEquals(pToken, LvarPartes[0]);
		X509Certificate LvarCert = Criptografia.byteArrayToX509(Criptografia.zipDecompressToByteArray(LvarPartes[1]));
		Signature LvarSig = Signature.getInstance(LvarCert.getSigAlgName());
		LvarSig.initVerify(LvarCert);
		// The signed data is the SHA-256 digest of "token,certificate" itself, checked with the
		// certificate's own algorithm.
		LvarSig.update(MessageDigest.getInstance("SHA-256").digest((pToken + "," + LvarPartes[1]).getBytes()));
		assertTrue(LvarSig.verify(Criptografia.zipDecompressToByteArray(LvarPartes[2])));
		return LvarPartes;
	}

	static CompletableFuture<String> request(String pOP, String pData) {
		// Failures become e.toString() strings so tests can compare error text directly instead of
		// unwrapping an ExecutionException.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return Jobs.tls(pOP, pData);
			} catch (Exception e) {
				return e.toString();
			}
		});
	}

	static void sign(String pPIN, String pBoton) throws Exception {
		// Only a showing, editable password field is taken, which is the PIN field of the window
		// that is asking.
		JPasswordField LvarPIN = find(JPasswordField.class, p -> p.isShowing() && p.isEditable());
		// invokeAndWait makes sure the text is set before the click is queued.
		SwingUtilities.invokeAndWait(() -> LvarPIN.setText(pPIN));
		click(find(AbstractButton.class, b -> pBoton.equals(b.getText()) && b.isShowing()));
	}

	static void click(AbstractButton pBoton) {
		// invokeLater does not wait for the click's handler, so a modal dialog it opens cannot
		// block the test thread that must close it.
		SwingUtilities.invokeLater(pBoton::doClick);
	}

	static void close(Component pComp) throws Exception {
		// Disposes the whole window that contains the component, not just the component.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pComp).dispose());
	}

	/** Espera hasta que una ventana visible tenga el componente buscado */
	static <T> T find(Class<T> pTipo, Predicate<T> pCond) throws Exception {
		// Polls every showing window 600 times, 100 ms apart (about 60 s), and returns the first
		// match.
		for (int i = 0; i < 600; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing()) {
					T LvarComp = find(w, pTipo, pCond);
					if (LvarComp != null)
						return LvarComp;
				}
		throw new AssertionError("No apareció " + pTipo.getSimpleName());
	}

	/**
	 * Depth-first search that tests the component itself before its children, in order, and gives
	 * null when nothing matches.
	 */
	static <T> T find(Component pComp, Class<T> pTipo, Predicate<T> pCond) {
		if (pTipo.isInstance(pComp) && pCond.test(pTipo.cast(pComp)))
			return pTipo.cast(pComp);
		if (pComp instanceof Container)
			for (Component LvarHijo : ((Container) pComp).getComponents()) {
				T LvarComp = find(LvarHijo, pTipo, pCond);
				if (LvarComp != null)
					return LvarComp;
			}
		return null;
	}
}
