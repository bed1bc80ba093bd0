/*
 * Holds a card name, its hex value and a list of AIDs, which starts empty.
 */
package com.calnerel.paymentsdk.transaction;

import java.util.ArrayList;
import java.util.List;

public class CardType {
	public String CardName;
	public List<String> AIDs;
	public String CardHexValue;
	
	public CardType() {
		AIDs = new ArrayList<String>();
	}
}
