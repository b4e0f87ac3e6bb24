/*
 * Holds an ordered list of cards and raises the use count of cards by id.
 */
package com.dalvodor.wallpaper.data;

import java.util.ArrayList;

/**
 * A set of cards shown together in the pager; marking one used counts one more use of it.
 */
public class WallpaperGroup {
	private ArrayList<Card> cards = new ArrayList<Card>();

	public Card getCard(int index) {
		return cards.get(index);
	}

	public int getCount() {
		return cards.size();
	}

	public void markUsed(long id) {
		for (Card card : cards) {
			// Every card with the id gains one, duplicates included; an unknown id changes
			// nothing.
			if (card.getId() == id) {
				card.setUsedCount(card.getUsedCount() + 1);
			}
		}
	}
}
