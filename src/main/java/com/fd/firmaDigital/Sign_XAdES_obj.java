/*
 * Holds the state carried between the two XAdES signing phases in Sign_XAdES and can turn it into
 * a compressed string and back. Sign_XAdES fills the fields, and zipCompress and zipUnCompress
 * move the whole object.
 */
package com.fd.firmaDigital;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Sign_XAdES_obj implements Serializable {
	/**
	 * The fields are package-private: sign_1 sets pSigningDocument and pDS_SignedInfo and fills
	 * pSignatureParameters, the token signing sets pSignature, and sign_2 reads them all.
	 */
	DSSDocument                                pSigningDocument   = null;
	XAdESSignatureParameters                   pSignatureParameters = null;
	CertificateToken                           pCertificateSigner = null;
	CertificateToken[]                         pCertificateChain  = null;
	ToBeSigned                                 pDS_SignedInfo       = null;   
    SignatureValue                             pSignature             = null;

	public Sign_XAdES_obj(CertificateToken pCertificateSigner, CertificateToken[] pCertificateChain) {
		super();
		pSignatureParameters = new XAdESSignatureParameters();
		this.pCertificateSigner = pCertificateSigner; 
		this.pCertificateChain  = pCertificateChain;
	}

	// El constructor de la firma que DSS 5.4 guarda en los parametros no es serializable: se omite, DSS lo reconstruye
	private void writeObject(ObjectOutputStream pOOS) throws IOException {
		// Clearing these changes the live parameters too, not only the serialized copy.
		pSignatureParameters.getContext().setBuilder(null);
		pSignatureParameters.getContext().setProfile(null);
		pOOS.defaultWriteObject();
	}

	public String zipCompress() throws Exception {
		ByteArrayOutputStream LvarBAOS = new ByteArrayOutputStream();
		// The stream is written through Sign_Serial and closed before the bytes are taken, so all
		// of its output is included.
		ObjectOutputStream LvarOOS = new Sign_Serial(LvarBAOS);
		LvarOOS.writeObject(this);
		LvarOOS.close();
		return Criptografia.zipCompress(LvarBAOS.toByteArray());  
	}

	public static Sign_XAdES_obj zipUnCompress(String pZIP_BASE64) throws Exception {
		byte[] LvarBytes = Criptografia.zipDecompressToByteArray(pZIP_BASE64);
		ByteArrayInputStream LvarBAIS = new ByteArrayInputStream(LvarBytes);
		ObjectInputStream LvarOIS = new ObjectInputStream(LvarBAIS);
		// The filter is set before readObject, so it screens every class in the stream.
		LvarOIS.setObjectInputFilter(Sign_Serial.FILTRO);
		Sign_XAdES_obj LvarObj = (Sign_XAdES_obj) LvarOIS.readObject();
		LvarOIS.close();
		return LvarObj;
	}
}
