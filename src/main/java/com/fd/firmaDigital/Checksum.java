package com.fd.firmaDigital;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Checksum (CRC32) del FirmaDigitalServer.jar instalado.
 * El ChkSumPlus es la forma en que se distribuye el checksum (ServerTest lo recibe así); ChkSumMinus lo devuelve a su valor.
 */
public class Checksum {
	private static final long GvarDelta = 2016L;

	public static String getChecksum(String pPath) throws Exception {
		CRC32 LvarCRC = new CRC32();
		try (InputStream LvarIS = new FileInputStream(pPath)) {
			byte[] LvarBuf = new byte[65536];
			int n;
			while ((n = LvarIS.read(LvarBuf)) != -1)
				LvarCRC.update(LvarBuf, 0, n);
		}
		// The CRC32 value is an unsigned decimal from 0 to 4294967295.
		return String.valueOf(LvarCRC.getValue());
	}

	public static String getChkSumPlus(String pChecksum) {
		// Plus and Minus are inverse: 12345 gives 14361, and 14361 gives back 12345.
		return String.valueOf(Long.parseLong(pChecksum) + GvarDelta);
	}

	public static String getChkSumMinus(String pChkSumPlus) {
		return String.valueOf(Long.parseLong(pChkSumPlus) - GvarDelta);
	}
}
