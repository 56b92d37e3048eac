/*
 * Plain bean with string fields, serialised to and from JSON by the customer import, the customer
 * export and the receipt request. Its id is the key used both in the cloud API paths and in the
 * POS customers table.
 */
package uk.co.gallenix.domain;

/**
 * A customer as the posApps cloud keeps it.
 */
public class Customer {

    private String id;
    private String firstName;
    private String lastName;
    private String emailAddress;
    private String phoneNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
