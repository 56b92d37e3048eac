// Stand-in for the POS's ticket (brivaRo oPOS is not here): its lines and its customer.
package com.openbravo.pos.ticket;

import com.openbravo.pos.customers.CustomerInfoExt;

import java.util.List;

public class TicketInfo {

    private final List<TicketLineInfo> lines;
    private final CustomerInfoExt customer;

    public TicketInfo(List<TicketLineInfo> lines, CustomerInfoExt customer) {
        this.lines = lines;
        this.customer = customer;
    }

    public List<TicketLineInfo> getLines() {
        return lines;
    }

    public CustomerInfoExt getCustomer() {
        return customer;
    }
}
