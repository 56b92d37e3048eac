// Stand-in for the POS's customer (brivaRo oPOS is not here): the members posApps reads.
package com.openbravo.pos.customers;

public class CustomerInfoExt {

    private final String firstname;
    private final String lastname;
    private final String cemail;

    public CustomerInfoExt(String firstname, String lastname, String cemail) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.cemail = cemail;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getCemail() {
        return cemail;
    }
}
