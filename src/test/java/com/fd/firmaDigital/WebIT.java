/*
 * Web-page tests: each case starts stubs/PaginaWeb.java as its own process, which sends a request
 * to the local service on port 50007 and prints a token line and then the answer. The local
 * service runs in this JVM through WindowsIT.startServer, so the PIN window it opens is filled and
 * clicked with WindowsIT's helpers. Results are read from what the web service side writes under
 * RECIBIDOS: log waits for a line in <token>.log and assertLegal verifies the signed documents
 * <token>_<i>. That web service is not started here and must already be running for log to
 * succeed.
 */
package com.fd.firmaDigital;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.MimeType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J8, J9: los trabajos de la página web, con el stand-in de la página y su servicio web (stubs/PaginaWeb.java) */
class WebIT {
	/**
	 * Folder from which the <token>.log lines and the received documents <token>_<i>.pdf/.xml are
	 * read.
	 */
	static final Path RECIBIDOS = Paths.get(Jobs.PKI, "web", "recibidos");

	@BeforeAll
	static void startServer() throws Exception {
		// Shares WindowsIT's startup, so the service's windows live in this JVM where
		// WindowsIT.find can reach them.
		WindowsIT.startServer();
	}

	@Test
	void webArgumentsSignDocumentsAndLogIn() throws Exception {
		File LvarXML = Jobs.file("a.xml", Jobs.XML.getBytes(StandardCharsets.UTF_8));
		// The "sign" operation uses the eight web arguments; its sendData log line carries the
		// signer's subject name.
		String LvarToken = signInWindow("Firmar", "sign", "XML", LvarXML.getPath());
		assertTrue(log(LvarToken, "sendData OK").contains("CN=JUAN PEREZ PRUEBAS"));
		// The web service saves the i-th document of a request as <token>_<i>, so a single XML
		// becomes <token>_0.xml.
		assertLegal(LvarToken + "_0.xml", MimeType.XML);

		File LvarPDF = Jobs.file("b.pdf", Jobs.pdf());
		// "-DGET" as the first argument makes pagina pass it to the JVM, so the request goes in
		// GET form; "MSG" with two PDFs yields documents _0 and _1.
		LvarToken = signInWindow("Firmar", "-DGET", "stubs/PaginaWeb.java", "MSG", "PDF", LvarPDF.getPath(), LvarPDF.getPath());
		log(LvarToken, "sendData OK");
		assertLegal(LvarToken + "_0.pdf", MimeType.PDF);
		assertLegal(LvarToken + "_1.pdf", MimeType.PDF);

		LvarToken = signInWindow("Autenticar", "login");
		assertTrue(log(LvarToken, "sendData OK").contains("CN=JUAN PEREZ PRUEBAS"));

		// Cancelling the PIN window makes the service report the error to the web service through
		// sendError, whose log line carries the dialog's message.
		Process LvarP = pagina("sign", "XML", LvarXML.getPath());
		LvarToken = token(LvarP);
		WindowsIT.click(WindowsIT.find(AbstractButton.class, b -> "Cancelar".equals(b.getText()) && b.isShowing()));
		WindowsIT.close(WindowsIT.find(JOptionPane.class, o -> "ERROR: No se digitó el PIN".equals(o.getMessage())));
		log(LvarToken, "sendError OK ERROR: No se digitó el PIN");
	}

	@Test
	void jwtRequestsSignInlineArraysAndLinkedBatches() throws Exception {
		File LvarXML = Jobs.file("c.xml", Jobs.XML.getBytes(StandardCharsets.UTF_8));
		// DocsSign sends a JWT; the web service logs the userSigned claim before the sendData
		// line.
		String LvarToken = signInWindow("Firmar", "DocsSign", "XML", LvarXML.getPath());
		assertTrue(log(LvarToken, "userSigned").contains("JUAN PEREZ PRUEBAS"));
		log(LvarToken, "sendData OK");
		assertLegal(LvarToken + "_0.xml", MimeType.XML);

		File LvarPDF1 = Jobs.file("d1.pdf", Jobs.pdf()), LvarPDF2 = Jobs.file("d2.pdf", Jobs.pdf());
		// The two PDFs travel as one array claim, and _1.pdf proves the second entry was signed
		// and saved.
		LvarToken = signInWindow("Firmar", "signFile", "PDFarray", LvarPDF1.getPath(), LvarPDF2.getPath());
		log(LvarToken, "sendData OK");
		assertLegal(LvarToken + "_1.pdf", MimeType.PDF);

		LvarToken = signInWindow("Firmar", "DocsSign", "XMLarray", LvarXML.getPath(), LvarXML.getPath());
		log(LvarToken, "sendData OK");
		assertLegal(LvarToken + "_1.xml", MimeType.XML);

		// PvarARRUrls turns each file into a /lote/ link with ids 1 and 2; each signed PDF is
		// uploaded on its own ("subido <id>"), so _1.pdf is the first file of the lot, and sendMsg
		// reports the finish.
		LvarToken = signInWindow("Firmar", "DocsSign", "PvarARRUrls", LvarPDF1.getPath(), LvarPDF2.getPath());
		log(LvarToken, "sendMsg OK finish");
		assertTrue(log(LvarToken, "sendData OK subido 2").length() > 0);
		assertLegal(LvarToken + "_1.pdf", MimeType.PDF);

		// "-DidProcess=9" adds an idProcess claim to the authentication JWT.
		LvarToken = signInWindow("Autenticar", "-DidProcess=9", "stubs/PaginaWeb.java", "authenticate");
		assertTrue(log(LvarToken, "sendData OK").contains("CN=JUAN PEREZ PRUEBAS"));
	}

	@Test
	void dummyRequestsAnswerWithoutTheCard() throws Exception {
		File LvarPDF = Jobs.file("e.pdf", Jobs.pdf());
		// idProcess 5 with signDummy gets "sendData OK dummy", and the document is saved as
		// <token>_dummy.pdf instead of _0.
		String LvarToken = signInWindow("Firmar", "-DidProcess=5", "stubs/PaginaWeb.java", "signDummy", "PDF", LvarPDF.getPath());
		log(LvarToken, "sendData OK dummy");
		assertTrue(Files.exists(RECIBIDOS.resolve(LvarToken + "_dummy.pdf")));
		LvarToken = signInWindow("Autenticar", "-DidProcess=5", "stubs/PaginaWeb.java", "authenticateDummy");
		log(LvarToken, "sendData OK dummy");
	}

	@Test
	void verifiesDocumentsInlineByLinkAndFromTheCommandLine() throws Exception {
		File LvarPDF = Jobs.file("f.pdf", Jobs.pdf());
		String LvarToken = signInWindow("Firmar", "DocsSign", "PDF", LvarPDF.getPath());
		log(LvarToken, "sendData OK");
		String LvarFirmado = RECIBIDOS.resolve(LvarToken + "_0.pdf").toString();
		// Inline verification sends the signed PDF inside the JWT and gets JSON that starts with
		// the list of signatures.
		String LvarInline = answer(pagina("verifyDocsSign", "PDF", LvarFirmado));
		assertTrue(LvarInline.startsWith("{\"Firmas\": [{\"FirmadoPor\": \"JUAN PEREZ PRUEBAS\""), LvarInline);
		// "-Dlink" copies the PDF to the web folder and sends only a routeLink and cdnToken, so
		// the service must fetch it from /archivo/ with that header.
		String LvarLink = answer(pagina("-Dlink", "stubs/PaginaWeb.java", "verifyDocsSign", "PDF", LvarFirmado));
		assertTrue(LvarLink.contains("\"Resultado\": \"FIRMA LEGAL EN CR\""), LvarLink);
		// "-Dimprimir" prints the JWT without sending it, so Sign_verify gets it as a command-line
		// argument.
		String LvarJWT = answer(pagina("-Dimprimir", "stubs/PaginaWeb.java", "verifyDocsSign", "PDF", LvarFirmado));
		assertTrue(Jobs.run("com.fd.firmaDigital.Sign_verify", LvarJWT).contains("\"FechaTSA_CN\": \"TSA PRUEBAS\""));
	}

	@Test
	void refusesForeignJwtsExpiredTokensAndUnknownIssuers() throws Exception {
		File LvarXML = Jobs.file("g.xml", Jobs.XML.getBytes(StandardCharsets.UTF_8));
		// A JWT signed with a different secret cannot be read, and verification answers with an
		// error JSON.
		assertEquals("{\"Error\":\"Error al desencrytar el JWT del data.\"}", answer(pagina("-Dsecreto=otro", "stubs/PaginaWeb.java", "verifyDocsSign", "XML", LvarXML.getPath())));

		Process LvarP = pagina("-Dsecreto=otro", "stubs/PaginaWeb.java", "DocsSign", "XML", LvarXML.getPath());
		WindowsIT.close(WindowsIT.find(JOptionPane.class, o -> "ERROR: Error al desencrytar el JWT del data.".equals(o.getMessage())));
		// The error is shown in a dialog, yet the answer to the page is still OK.
		assertEquals("OK", answer(LvarP));

		// "-Dexpirado" replaces the RSA token with a fixed value, which the service rejects as
		// expired and reports through sendError.
		LvarP = pagina("-Dexpirado", "stubs/PaginaWeb.java", "sign", "XML", LvarXML.getPath());
		String LvarToken = token(LvarP);
		WindowsIT.close(WindowsIT.find(JOptionPane.class, o -> "ERROR: El token ha expirado".equals(o.getMessage())));
		log(LvarToken, "sendError OK ERROR: El token ha expirado");

		// Any type other than XML or PDF is refused after the PIN is given.
		LvarToken = signInWindow("Firmar", "DocsSign", "TXT", Jobs.file("h.txt", new byte[]{'x'}).getPath());
		WindowsIT.close(WindowsIT.find(JOptionPane.class, o -> "ERROR: No se ha implementado la firma de un mensaje diferente a XML o PDF".equals(o.getMessage())));
		log(LvarToken, "sendError OK ERROR: No se ha implementado la firma de un mensaje diferente a XML o PDF");

		// A different issuer leaves the JWT without the accessToken the service asks for; the
		// answer is still OK.
		LvarP = pagina("-Diss=otro", "stubs/PaginaWeb.java", "autentica");
		WindowsIT.close(WindowsIT.find(JOptionPane.class, o -> "ERROR: El JWT del data no tiene el parametro accessToken.".equals(o.getMessage())));
		assertEquals("OK", answer(LvarP));
	}

	/** Abre la ventana con la solicitud de la página, digita el PIN y presiona el botón; devuelve el token */
	static String signInWindow(String pBoton, String... pArgs) throws Exception {
		// The token line is printed before the request is sent, so it is read first and the window
		// is awaited after it.
		Process LvarP = pagina(pArgs);
		String LvarToken = token(LvarP);
		WindowsIT.sign(WindowsIT.PIN, pBoton);
		// The greedy pattern removes everything up to the last newline, so only the last line of
		// the answer must be "OK".
		assertEquals("OK", answer(LvarP).replaceAll("(?s).*\n", ""));
		return LvarToken;
	}

	static Process pagina(String... pArgs) throws Exception {
		// Only the first argument is checked, so a call carries at most one -D option and must
		// repeat the script path as the next argument.
		if (pArgs[0].startsWith("-D"))
			return Jobs.java(pArgs[0], Arrays.copyOfRange(pArgs, 1, pArgs.length)).start();
		return Jobs.java("stubs/PaginaWeb.java", pArgs).start();
	}

	static String token(Process pP) throws Exception {
		StringBuilder LvarLinea = new StringBuilder();
		// Reads byte by byte up to the newline, so nothing beyond the token line is consumed and
		// answer can still read the rest of the same stream.
		for (int c; (c = pP.getInputStream().read()) != '\n' && c != -1; )
			LvarLinea.append((char) c);
		return LvarLinea.toString();
	}

	/** Lo que el proceso de la página imprime después del token */
	static String answer(Process pP) throws Exception {
		// readAllBytes only returns once the process closes its output, which is why the timed
		// waitFor after it does not wait long.
		String LvarOut = new String(pP.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		pP.waitFor(60, TimeUnit.SECONDS);
		// If the token line was never read, it is dropped here: "123\nOK" gives "OK".
		return LvarOut.contains("\n") && LvarOut.matches("(?s)\\d+\n.*") ? LvarOut.substring(LvarOut.indexOf('\n') + 1) : LvarOut;
	}

	/** Espera la línea que el servicio web de pruebas registró para el token */
	static String log(String pToken, String pInicio) throws Exception {
		Path LvarLog = RECIBIDOS.resolve(pToken + ".log");
		// Polls 600 times, 100 ms apart (about 60 s), rereading the whole log each time and
		// returning the first line that starts with pInicio.
		for (int i = 0; i < 600; i++, Thread.sleep(100))
			if (Files.exists(LvarLog))
				for (String LvarLinea : Files.readAllLines(LvarLog))
					if (LvarLinea.startsWith(pInicio))
						return LvarLinea;
		throw new AssertionError("El servicio web no recibió '" + pInicio + "' del token " + pToken);
	}

	static void assertLegal(String pNombre, MimeType pTipo) throws Exception {
		// Verifies the received file with Sign_verify and requires "FIRMA LEGAL EN CR" in its JSON
		// result.
		String LvarRes = Sign_verify.fnResultadoEnJSON(Sign_verify.verify_file(RECIBIDOS.resolve(pNombre).toString(), pTipo));
		assertTrue(LvarRes.contains("\"Resultado\": \"FIRMA LEGAL EN CR\""), LvarRes);
	}
}
