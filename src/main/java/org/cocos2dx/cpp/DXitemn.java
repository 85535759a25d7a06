/*
 * Holds two sets of compile-time constants: sixteen consecutive int codes from 0 to 15 plus one
 * negative code, and twenty three-digit string codes from "001" to "020". The class has no state
 * or logic. Because every field is static final and initialized with a literal, readers get the
 * values inlined, so changing one means recompiling its users.
 */
package org.cocos2dx.cpp;

public class DXitemn
{
	/**
	 * The int codes run without gaps from ITEMP through ITEMO, covering 0 to 15; ITEMP takes 0
	 * even though its letter comes after the rest.
	 */
	public static final int ITEMP = 0;
	public static final int ITEMA = 1;
	public static final int ITEMB = 2;
	public static final int ITEMC = 3;
	public static final int ITEMD = 4;
	public static final int ITEME = 5;
	public static final int ITEMF = 6;
	public static final int ITEMG = 7;
	public static final int ITEMH = 8;
	public static final int ITEMI = 9;
	public static final int ITEMJ = 10;
	public static final int ITEMK = 11;
	public static final int ITEML = 12;
	public static final int ITEMM = 13;
	public static final int ITEMN = 14;
	public static final int ITEMO = 15;
	
	/**
	 * This value lies outside 0 to 15, so it cannot equal any code above.
	 */
	public static final int ITEMQ = -1;
		
	/**
	 * Each string is zero-padded to three digits, so A is "001" and T is "020"; they compare as
	 * text, not numbers.
	 */
	public static final String ITEM_CAOS_BILLING_A = "001";
	public static final String ITEM_CAOS_BILLING_B = "002";
	public static final String ITEM_CAOS_BILLING_C = "003";
	public static final String ITEM_CAOS_BILLING_D = "004";
	public static final String ITEM_CAOS_BILLING_E = "005";
	public static final String ITEM_CAOS_BILLING_F = "006";
	public static final String ITEM_CAOS_BILLING_G = "007";
	public static final String ITEM_CAOS_BILLING_H = "008";
	public static final String ITEM_CAOS_BILLING_I = "009";
	public static final String ITEM_CAOS_BILLING_J = "010";
	public static final String ITEM_CAOS_BILLING_K = "011";
	public static final String ITEM_CAOS_BILLING_L = "012";
	public static final String ITEM_CAOS_BILLING_M = "013";
	public static final String ITEM_CAOS_BILLING_N = "014";
	public static final String ITEM_CAOS_BILLING_O = "015";
	public static final String ITEM_CAOS_BILLING_P = "016";
	public static final String ITEM_CAOS_BILLING_Q = "017";
	public static final String ITEM_CAOS_BILLING_R = "018";
	public static final String ITEM_CAOS_BILLING_S = "019";
	public static final String ITEM_CAOS_BILLING_T = "020";
}
