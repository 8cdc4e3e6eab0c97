/*
 * Shared settings: support phone, site host and scheme, and the file that keeps the logged-in
 * mobile number.
 */
package com.dranedex.goodsdelivery;

public class Constants {
    public static String customerCareNumber = "9000000000";
    public static String domainName = "goods.example";
    public static String customerName = "Sample Dairy Co";
    public static String httpScheme = "https";
    public static String mobileNumFname = "mobileNumber.txt";
}
