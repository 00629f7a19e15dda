package com.fd.firmaDigital;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputFilter;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializa los objetos de firma (Sign_PAdES_obj, Sign_XAdES_obj) para guardarlos entre el PASO 31 y el PASO 32.
 * DSS 5.4 no hace serializables algunas clases de los parámetros (referencias, transformaciones, imagen de la firma):
 * de esas se guardan sus campos, y un ObjectInputStream normal las reconstruye al leerlas.
 */
class Sign_Serial extends ObjectOutputStream {
	/** Las únicas clases que se leen al deserializar un objeto de firma (PASO 32) */
	static final ObjectInputFilter FILTRO = ObjectInputFilter.Config.createFilter("com.fd.firmaDigital.*;eu.europa.esig.dss.**;java.lang.*;java.util.*;"
			+ "java.awt.Color;java.awt.Font;java.security.cert.Certificate$CertificateRep;sun.security.x509.X509CertImpl;"
			+ "java.security.KeyRep;java.security.KeyRep$Type;sun.security.rsa.RSAPublicKeyImpl;com.sun.org.apache.xerces.internal.dom.*;!*");

	/**
	 * Replacement must be enabled here, or replaceObject is never called.
	 */
	Sign_Serial(OutputStream pOS) throws IOException {
		super(pOS);
		enableReplaceObject(true);
	}

	@Override
	protected Object replaceObject(Object pObj) throws IOException {
		// Null and serializable objects are written unchanged. Each non-serializable object
		// becomes a Campos, and its field values pass through here again, so nested
		// non-serializable values are replaced as well.
		return (pObj == null || pObj instanceof Serializable) ? pObj : new Campos(pObj);
	}

	/**
	 * Holds the class name and the field values of one non-serializable object. On reading,
	 * readResolve turns it back into an instance of that class.
	 */
	private static class Campos implements Serializable {
		private final String PvarClase;
		private final HashMap<String, Object> PvarCampos = new HashMap<>();

		Campos(Object pObj) throws IOException {
			PvarClase = pObj.getClass().getName();
			try {
				// Walks up to Object so inherited fields are kept too. Keys are "declaring
				// class.field", so a field shadowed in a subclass does not overwrite the one in
				// its parent.
				for (Class<?> c = pObj.getClass(); c != Object.class; c = c.getSuperclass())
					for (Field f : c.getDeclaredFields())
						if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
							f.setAccessible(true);
							// Values are stored by reference and serialized together with this
							// object.
							PvarCampos.put(c.getName() + "." + f.getName(), f.get(pObj));
						}
			} catch (Exception e) {
				throw new IOException("No se pudo serializar " + PvarClase + ": " + e, e);
			}
		}

		/**
		 * Only classes under eu.europa.esig.dss. are rebuilt, on top of the package rules in
		 * FILTRO. Each one needs a no-argument constructor.
		 */
		private Object readResolve() throws InvalidObjectException {
			if (!PvarClase.startsWith("eu.europa.esig.dss."))
				throw new InvalidObjectException("Clase no permitida: " + PvarClase);
			try {
				Constructor<?> LvarConst = Class.forName(PvarClase).getDeclaredConstructor();
				LvarConst.setAccessible(true);
				Object LvarObj = LvarConst.newInstance();
				for (Map.Entry<String, Object> LvarCampo : PvarCampos.entrySet()) {
					// The last dot separates the class from the field, because field names contain
					// no dots and nested class names use '$'.
					int LvarPto = LvarCampo.getKey().lastIndexOf('.');
					Field f = Class.forName(LvarCampo.getKey().substring(0, LvarPto)).getDeclaredField(LvarCampo.getKey().substring(LvarPto + 1));
					f.setAccessible(true);
					f.set(LvarObj, LvarCampo.getValue());
				}
				return LvarObj;
			} catch (Exception e) {
				throw new InvalidObjectException("No se pudo reconstruir " + PvarClase + ": " + e);
			}
		}
	}
}
