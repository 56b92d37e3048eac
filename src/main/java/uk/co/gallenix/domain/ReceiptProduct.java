/*
 * Bean for one receipt line with setters but no getters, so its values leave only through
 * serialisation of its fields, as happens when the receipt lines go into the receipt request.
 * Every value, quantities and amounts included, is a string, so numbers reach the service
 * formatted as the POS printed them.
 */
package uk.co.gallenix.domain;

/**
 * One line of a digital receipt, money as the POS prints it without the currency symbol.
 */
public class ReceiptProduct {

    private String productId;
    private String productName;
    private String quantity;
    private String receiptTax;
    private String receiptTotal;
    private String netUnitPrice;
    private String grossUnitPrice;
    private String currencySymbol;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public void setReceiptTax(String receiptTax) {
        this.receiptTax = receiptTax;
    }

    public void setReceiptTotal(String receiptTotal) {
        this.receiptTotal = receiptTotal;
    }

    public void setNetUnitPrice(String netUnitPrice) {
        this.netUnitPrice = netUnitPrice;
    }

    public void setGrossUnitPrice(String grossUnitPrice) {
        this.grossUnitPrice = grossUnitPrice;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }
}
