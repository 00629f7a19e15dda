/*
 * Installs the built jar into the user's FirmaDigital lib folder, starts the local service as a
 * separate JVM and drives it over TLS on port 50007 with plain operations, NOWEB operations and
 * HTTP-style GET and POST requests. It then runs ServerTest against the installed jar, checks that
 * DocSign launches the FirmarArchivo process, and stops the service with "stop". A second run is
 * started with "background" and ended with NOWEB/SHUTDOWN, with "status" checked after each stop.
 * The last test runs a short shell command through ProgramaRemotoSincronico.exec and checks its
 * reported exit value and output.
 */
package com.fd.firmaDigital;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** J5, J10, J11: el servicio local por TLS, su arranque y parada, DocSign y ServerTest */
class ServerIT {
	/**
	 * Unit separator character that joins the fields of a request's data, as in "77" + US +
	 * checksum.
	 */
	static final String US = "\u001F";

	@Test
	void localServiceAnswersItsOperationsAndStops() throws Exception {
		String LvarInstalado = System.getProperty("user.home") + "/FirmaDigital/lib/FirmaDigitalServer.jar";
		// Makes the installed jar identical to Jobs.JAR, so the checksum sent in the check
		// requests and the checksum-plus given to ServerTest both match the installed file.
		Files.copy(Paths.get(Jobs.JAR), Paths.get(LvarInstalado), StandardCopyOption.REPLACE_EXISTING);
		Process LvarSrv = Jobs.java("com.fd.firmaDigital.Server").start();
		try {
			// Every TLS call below needs the service listening on 50007, so the port is awaited
			// first.
			Jobs.waitPort(50007);
			String LvarStatus = Jobs.run("com.fd.firmaDigital.Server", "status");
			assertTrue(LvarStatus.contains("El Servicio está en ejecución\nPort=50007"), LvarStatus);
			assertEquals("OK", Jobs.tls("ping", ""));
			assertEquals("OK", Jobs.tls("NOWEB/PING", ""));
			String LvarChecksum = Checksum.getChecksum(Jobs.JAR);
			// "check" answers OK, a comma and at least 32 uppercase hex characters.
			assertTrue(Jobs.tls("check", "77" + US + LvarChecksum).matches("OK,[0-9A-F]{32,}"));
			assertEquals("OK, El Servicio Local de FirmaDigital está funcionando correctamente", Jobs.tls("NOWEB/CHKSUM", "77" + US + LvarChecksum + US + "0"));
			// Only two fields, with a checksum that cannot match.
			assertEquals("El Checksum no corresponde", Jobs.tls("NOWEB/CHKSUM", "77" + US + "123"));
			assertEquals("Formato incorrecto, operación no es válida 'foo'", Jobs.tls("foo", ""));
			// A request that starts with an HTTP request line gets this HTTP/1.0 202 header block
			// in front of the same plain answer.
			String LvarHTTP = "HTTP/1.0 202 OK\nAccess-Control-Allow-Origin: *\nContent-Type: text/html; charset=utf-8\n\n";
			assertEquals(LvarHTTP + "OK", Jobs.tls("GET /FirmaDigitalServer?OP=ping&data=0 HTTP/1.1", ""));
			// The body "OP=ping&data=0" is exactly 14 bytes, matching Content-Length.
			assertEquals(LvarHTTP + "OK", Jobs.tls("POST /FirmaDigitalServer HTTP/1.1\nContent-Length: 14\n\nOP=ping&data=0", ""));
			assertEquals(LvarHTTP + "Formato incorrecto, operación no es válida 'bye'", Jobs.tls("GET /FirmaDigitalServer?OP=bye&data=0 HTTP/1.1", ""));

			// Port 1 makes the URL unreachable, so ServerTest must pass the checksum and both
			// local host names and then report a communication error for that URL.
			String LvarTest = Jobs.run("com.fd.firmaDigital.ServerTest", "https://localhost:1/api/v1/signature/sign.cfc", Checksum.getChkSumPlus(Checksum.getChecksum(LvarInstalado)));
			assertTrue(LvarTest.contains("Verificando checksum de FirmaDigitalServer.jar\nOK"), LvarTest);
			assertTrue(LvarTest.contains("servidor local: localhost\nOK"), LvarTest);
			assertTrue(LvarTest.contains("servidor local: firmadigitallocal.com\nOK"), LvarTest);
			assertTrue(LvarTest.contains("ERROR: Error de comunicación con https://localhost:1/"), LvarTest);
			// With "2016" given as the checksum, the checksum line must not report OK.
			assertFalse(Jobs.run("com.fd.firmaDigital.ServerTest", "x", "2016").contains("Verificando checksum de FirmaDigitalServer.jar\nOK"));

			assertEquals("OK", Jobs.tls("DocSign", ""));
			Optional<ProcessHandle> LvarVentana = Optional.empty();
			// Polls up to 40 times, 250 ms apart (about 10 s), for the process DocSign launched,
			// and destroys it so it does not outlive the test.
			for (int i = 0; i < 40 && !LvarVentana.isPresent(); i++, Thread.sleep(250))
				LvarVentana = ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").endsWith("com.fd.firmaDigital.FirmarArchivo")).findFirst();
			assertTrue(LvarVentana.isPresent(), "DocSign no inició FirmarArchivo");
			LvarVentana.get().destroy();

			Jobs.run("com.fd.firmaDigital.Server", "stop");
			// waitFor is true only if the process ended within 20 s, which shows that "stop"
			// terminated the service.
			assertTrue(LvarSrv.waitFor(20, TimeUnit.SECONDS));
		} finally {
			// Runs even when an assertion fails, so the service does not keep port 50007 busy for
			// the second half.
			LvarSrv.destroy();
		}

		assertTrue(Jobs.run("com.fd.firmaDigital.Server", "status").contains("El Servicio está apagado"));
		// The second run is launched by the service itself with "background" and stopped through
		// NOWEB/SHUTDOWN instead of "stop".
		Jobs.run("com.fd.firmaDigital.Server", "background");
		Jobs.waitPort(50007);
		assertEquals("OK", Jobs.tls("NOWEB/PING", ""));
		try {
			Jobs.tls("NOWEB/SHUTDOWN", "");
		} catch (java.io.IOException e) { // el servicio puede terminar antes de responder
		}
		// Gives the service a second to exit before status is asked.
		Thread.sleep(1000);
		assertTrue(Jobs.run("com.fd.firmaDigital.Server", "status").contains("El Servicio está apagado"));
	}

	@Test
	void backgroundLauncherReportsTheEndAndOutputOfAProgramThatEndsInItsLastWait() {
		// The command only prints after sleeping 0.85 s, and the result must still carry exit
		// value 0 and the printed line.
		String LvarRes = ProgramaRemotoSincronico.exec("sh -c \"sleep 0.85; echo listo\"", 0, 0, false);
		assertTrue(LvarRes.contains("OK (exitValue=0)") && LvarRes.contains("-Salida del Programa Remoto: \nlisto"), LvarRes);
	}
}
