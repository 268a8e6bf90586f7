/*
 * Stand-in for the pay SDK's pay request (a billing service that no registry serves).
 */
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
