package org.jalvivik.tools.crypto.signature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.jalvivik.tools.Util;

/**
 * Names a node by its certificate; an immutable value.
 * 
 */
@XmlType(name = "CertID")
@XmlAccessorType(XmlAccessType.FIELD)
public final class CertID 
{
	//
	// fields
	//
	
	/** The identifier of the certificate */
	private final String id;
	
	//
	// constructors
	//
	
	private CertID() {
		// The no-argument constructor is only for JAXB.
		this(null);
	}
	
	/**
	 * Constructs a certificate ID.
	 * 
	 * @param id The identifier of the certificate.
	 */
	public CertID(String id) {
		this.id = id;
	}
	
	//
	// Object methods
	//
	
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id adds 0, so CertID(null) hashes to 31 * 1 + 0 = 31.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CertID other = (CertID) obj;
		// Two null ids are equal, matching hashCode.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	
	public String toString() {
		// A null id prints as "CertID(null)".
		return Util.concat(new Object[]{"CertID(", id, ")"});
	}
}
