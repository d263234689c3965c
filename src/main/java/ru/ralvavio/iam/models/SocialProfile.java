/*
 * Serializable link to an account on a service; toString prints service@id.
 */
package ru.ralvavio.iam.models;

import java.io.Serializable;

public class SocialProfile implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public String service;
	public String id;
	
	/**
	 * Compares only the service, so two profiles on the same service with different ids are equal;
	 * this object's service must be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof SocialProfile)) {
			return false;
		} else {
			return service.equals(((SocialProfile)o).service);
		}
	}
	
	public String toString() {
		return service + "@" + id;
	}
}
