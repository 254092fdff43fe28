/*
 * Mutable holder for a contact's name, phone and email; each field stays null until its setter is
 * called, and each setter overwrites, so a contact keeps one phone and one email.
 */
package com.selmelix.backup.model;

/**
 * 联系人相关信息
 * 
 */
public class Contact {

	// //////////////////////////////////////////////////////
	// * fields 列表字段
	// //////////////////////////////////////////////////////////
	private String name;
	private String phone;
	private String email;

	// //////////////////////////////////////////////////////
	// * get && set 方法
	// //////////////////////////////////////////////////////////

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
