/* Stand-in for Google Play services' Plus Person: the signed-in user's profile. */
package com.google.android.gms.plus.model.people;

public class Person {
	private final String _id, _name, _url;

	public Person(String id, String name, String url) {
		_id = id;
		_name = name;
		_url = url;
	}

	public String getId() {
		return _id;
	}

	public String getDisplayName() {
		return _name;
	}

	public String getUrl() {
		return _url;
	}
}
