// Stand-in for the POS's ticket line (brivaRo oPOS is not here): the print* values are worked out from the
// line's net unit price, units and tax rate, money with the currency symbol first.
package com.openbravo.pos.ticket;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class TicketLineInfo {

    private static final NumberFormat MONEY = NumberFormat.getCurrencyInstance(Locale.UK);

    private final String productID;
    private final String name;
    private final double multiply;
    private final double price;
    private final double taxRate;

    public TicketLineInfo(String productID, String name, double multiply, double price, double taxRate) {
        this.productID = productID;
        this.name = name;
        this.multiply = multiply;
        this.price = price;
        this.taxRate = taxRate;
    }

    public String getProductID() {
        return productID;
    }

    public String printName() {
        return name;
    }

    public String printMultiply() {
        return new DecimalFormat("0.###").format(multiply);
    }

    public String printPrice() {
        return MONEY.format(price);
    }

    public String printPriceTax() {
        return MONEY.format(price * (1 + taxRate));
    }

    public String printTax() {
        return MONEY.format(price * multiply * taxRate);
    }

    public String printValue() {
        return MONEY.format(price * multiply * (1 + taxRate));
    }
}
