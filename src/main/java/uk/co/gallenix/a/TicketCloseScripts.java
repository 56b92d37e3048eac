/*
 * Declares a check and two installers for a ticket-close script, each returning a Boolean.
 */
package uk.co.gallenix.a;

public interface TicketCloseScripts {

  Boolean isPosAppsInstalled();

  Boolean installPosAppsScript();

  Boolean installBasicScript();
}
