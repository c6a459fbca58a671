package cz.dorvaria.game;

/**
 * One card in game
 * 
 */
public class Card  {
	int id; // card ID
	String name_en;
	String name_cs;
	String picture; // path to picture
	String sound_cs;
	String sound_en;
}
