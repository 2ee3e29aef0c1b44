package com.lansano.emax.payfort;

/**
 * One Payfort payment request.
 */
public class PayFortData {

    public String amount, command, currency, customerEmail, language, merchantReference;
    /** The card form and the chosen installment plan (empty codes: pay the full amount). */
    public String cardNumber, cardHolderName, expiryDate, cardSecurityCode, planCode, issuerCode;
}
