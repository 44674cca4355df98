/*
 * Holds a user's profile fields and a map of extra string values. alias has a setter here but no
 * getter. setMeta can replace the map with any map, including null, so getMeta returns whatever
 * was last set.
 */
package com.demach.konotor.model;

import java.util.HashMap;
import java.util.Map;

public class User {
	private String alias;
	private String name;
	private String email;
	private String phone;
	private String phoneCountry;
	private String identifier;
	private Map<String, String> meta = new HashMap<String, String>(); // empty unless set

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhoneCountry() {
		return phoneCountry;
	}

	public void setPhoneCountry(String phoneCountry) {
		this.phoneCountry = phoneCountry;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public Map<String, String> getMeta() {
		return meta;
	}

	public void setMeta(Map<String, String> meta) {
		this.meta = meta;
	}

	@Override
	public String toString() {
		// phoneCountry and identifier are left out of this text.
		return "User[alias=" + alias + ", name=" + name + ", email=" + email + ", phone=" + phone + ", meta=" + meta + "]";
	}
}
