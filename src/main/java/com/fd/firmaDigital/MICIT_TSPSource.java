package com.fd.firmaDigital;

import eu.europa.esig.dss.client.tsp.OnlineTSPSource;

/**
 * Fuente de sellos de tiempo (RFC 3161 sobre HTTP) de la autoridad de sellado.
 * La propiedad FirmaDigital.tsa, si existe, reemplaza el url.
 */
public class MICIT_TSPSource extends OnlineTSPSource {

	/**
	 * The FirmaDigital.tsa system property, if set, replaces pUrl; the tests set it to a local
	 * address.
	 */
	public MICIT_TSPSource(String pUrl) {
		super(System.getProperty("FirmaDigital.tsa", pUrl));
	}
}
