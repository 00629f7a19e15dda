/*
 * Test helpers that launch the packaged jar's main classes with the current Java, talk to servers
 * over plain sockets or TLS using a request of two newline-terminated lines, and build throwaway
 * inputs: a one-page blank PDF and files in fresh temp directories. Every child process gets the
 * same JDK_JAVA_OPTIONS, which export the PKCS#11 internals and set FirmaDigital.tsa, the property
 * MICIT_TSPSource prefers over its given url.
 */
package com.fd.firmaDigital;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

/** Ayudas de las pruebas: corre los programas del jar construido como lo hace su usuario (requiere bash stubs/setup.sh). */
class Jobs {
	/**
	 * Absolute path, so children still find the jar when a test gives them another working
	 * directory.
	 */
	static final String JAR = new File("target/FirmaDigitalServer.jar").getAbsolutePath();
	static final String PKI = System.getProperty("user.home") + "/FirmaDigital/pki/";
	/**
	 * Signer spec as "P12,<keystore path>,<password>".
	 */
	static final String P12 = "P12," + PKI + "firmante.p12,clave-p12";
	static final String SIGNER = "JUAN PEREZ PRUEBAS";
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><factura><linea>1</linea></factura>";

	static ProcessBuilder java(String pMain, String... pArgs) {
		// The java binary under java.home runs children on the same runtime as the tests.
		List<String> LvarCmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", JAR, pMain));
		LvarCmd.addAll(Arrays.asList(pArgs));
		ProcessBuilder LvarPB = new ProcessBuilder(LvarCmd);
		LvarPB.environment().put("JDK_JAVA_OPTIONS", "--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED"
				+ " --add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED -DFirmaDigital.tsa=http://localhost:8318/");
		return LvarPB;
	}

	/** Corre el programa hasta que termine y devuelve su salida estándar */
	static String run(String pMain, String... pArgs) throws Exception {
		// stderr is discarded so only stdout is returned; stdout is read to end of stream before
		// waitFor, so a full pipe cannot stall the child.
		Process LvarP = java(pMain, pArgs).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String LvarOut = new String(LvarP.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		LvarP.waitFor(120, TimeUnit.SECONDS);
		return LvarOut;
	}

	static int freePort() throws Exception {
		try (ServerSocket LvarS = new ServerSocket(0)) {
			return LvarS.getLocalPort();
		}
	}

	/** Envía la operación y su dato en una línea cada uno, y devuelve la respuesta completa */
	static String socket(int pPort, String pOP, String pData) throws Exception {
		try (Socket LvarS = new Socket("localhost", pPort)) {
			PrintWriter LvarPW = new PrintWriter(LvarS.getOutputStream());
			// Operation line, then data line, each ending in "\n"; the PrintWriter encodes with
			// the platform default charset, and the reply is read until the server closes and then
			// trimmed.
			LvarPW.print(pOP + "\n" + pData + "\n");
			LvarPW.flush();
			return new String(LvarS.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	/** Envía la operación y su dato (codificado para URL, como lo lee Server) al servicio local por TLS, confiando en el almacén instalado */
	static String tls(String pOP, String pData) throws Exception {
		// Trusts only certificates in the installed JKS and connects to fixed port 50007; data is
		// URL-encoded as UTF-8, so a space becomes "+".
		KeyStore LvarKS = KeyStore.getInstance("JKS");
		try (FileInputStream LvarIS = new FileInputStream(System.getProperty("user.home") + "/FirmaDigital/lib/FirmaDigitalServer.lib")) {
			LvarKS.load(LvarIS, "keystore-password".toCharArray());
		}
		TrustManagerFactory LvarTMF = TrustManagerFactory.getInstance("PKIX");
		LvarTMF.init(LvarKS);
		SSLContext LvarCtx = SSLContext.getInstance("TLS");
		LvarCtx.init(null, LvarTMF.getTrustManagers(), null);
		try (Socket LvarS = LvarCtx.getSocketFactory().createSocket("localhost", 50007)) {
			LvarS.getOutputStream().write((pOP + "\n" + URLEncoder.encode(pData, "UTF-8") + "\n").getBytes(StandardCharsets.UTF_8));
			return new String(LvarS.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}

	static void waitPort(int pPort) throws Exception {
		// Up to 120 attempts 250 ms apart, about 30 seconds, before throwing.
		for (int i = 0; i < 120; i++) {
			try (Socket LvarS = new Socket("localhost", pPort)) {
				return;
			} catch (Exception e) {
				Thread.sleep(250);
			}
		}
		throw new Exception("No inició el puerto " + pPort);
	}

	static byte[] pdf() throws Exception {
		// One blank PDFBox default page, saved to bytes; both resources close on return.
		try (PDDocument LvarPDF = new PDDocument(); ByteArrayOutputStream LvarOut = new ByteArrayOutputStream()) {
			LvarPDF.addPage(new PDPage());
			LvarPDF.save(LvarOut);
			return LvarOut.toByteArray();
		}
	}

	static File file(String pName, byte[] pData) throws Exception {
		// A new temp directory per call lets names such as "firmado.pdf" repeat without collisions
		// while the file keeps exactly the given name.
		File LvarF = new File(Files.createTempDirectory("fd").toFile(), pName);
		Files.write(LvarF.toPath(), pData);
		return LvarF;
	}
}
