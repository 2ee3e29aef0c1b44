package com.lansano.emax.payfort;

/**
 * One Payfort payment request and, on the way back, its outcome.
 */
public class PayFortData {

    public String amount, command, currency, customerEmail, language, merchantReference;
}
