package uk.co.gallenix.domain;

/**
 * A posApps merchant account, as the sign-in service answers it.
 */
public class SystemUser {

    private String emailAddress;
}
