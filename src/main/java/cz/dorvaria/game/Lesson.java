/*
 * Holds one lesson's metadata and its ordered cards, and builds random card selections that always
 * include one required card.
 */
package cz.dorvaria.game;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Lesson {
	int id;
	String name;
	String description;
	String picture;
	String sound;
	int score;
	boolean locked;
	boolean listing_only;
	private static final int TYPICAL_CARD_COUNT = 20;
	private ArrayList<Card> mCards = new ArrayList<Card>(TYPICAL_CARD_COUNT);

	public void addCard(Card card) {
		mCards.add(card);
	}

	public Card getCard(int idx) {
		return mCards.get(idx);
	}

	public int getCardCount() {
		return mCards.size();
	}

	/**
	 * Takes count-1 indices from the other cards, cycling through them again if count-1 exceeds
	 * their number, then adds mandatoryCardIdx and shuffles. For example, with 5 cards, count 4
	 * and mandatory 2, three of the shuffled [0,1,3,4] are taken, 2 is added, and four indices are
	 * returned.
	 */
	public List<Integer> getRandomCards(int count, int mandatoryCardIdx) {
		int cardCnt = getCardCount();
		
		ArrayList<Integer> allCards = new ArrayList<Integer>(cardCnt - 1);
		for (int i = 0; i < cardCnt; i++) {
			if (i != mandatoryCardIdx) {
				allCards.add(i);
			}
		}
		Collections.shuffle(allCards);

		ArrayList<Integer> ret = new ArrayList<Integer>(count);
		for (int i = 0; i < count - 1; i++) {
			ret.add(allCards.get(i % (cardCnt - 1)));
		}
		ret.add(mandatoryCardIdx);
		Collections.shuffle(ret);
		
		return ret;
	}
	
}
