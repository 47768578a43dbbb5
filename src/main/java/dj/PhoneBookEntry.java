/*
 * Holds one contact record in public mutable fields; entries sort by name, and clone builds a new
 * entry with the same field values.
 */
package dj;

public class PhoneBookEntry implements Comparable{
	public String name;
	public String location;
	public String topic;
	public boolean blackListed;
	public String phoneNumber;

	// Constructor
	public PhoneBookEntry(String name, String phoneNumber) {
		// Short form used for contacts typed by the user: empty location and topic, not
		// blacklisted.
		this(name,
			"",
			"",
			false,
			phoneNumber);
	}

	// Constructor
	public PhoneBookEntry(String name , String location, String topic, boolean blackListed, String phoneNumber) {
		this.name = name;
		this.location = location;
		this.topic = topic;
		this.blackListed = blackListed;
		this.phoneNumber = phoneNumber;
	}

    public int compareTo(Object other) {
        // Case-sensitive String order, so "Bob" sorts before "alice"; an argument that is not a
        // PhoneBookEntry throws ClassCastException.
        return (this.name).compareTo(((PhoneBookEntry)other).name);
    }

	// to string
	public String toString() {
		// Leaves out location.
		return "name=" + name +
			" topic " + topic +
			" blackListed " + blackListed +
			" phoneNumber " + phoneNumber;
	}

	// copy
	public Object clone() {
		return new PhoneBookEntry(
			this.name,
			this.location,
			this.topic,
			this.blackListed,
			this.phoneNumber);
	}

}
