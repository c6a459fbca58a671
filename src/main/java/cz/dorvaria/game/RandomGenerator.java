/*
 * Hands out one lazily created shared instance wrapping java.util.Random, whose nextInt returns a
 * value from 0 up to, but excluding, n.
 */
package cz.dorvaria.game;

import java.util.Random;

/**
 * Sdílený generátor náhodných čísel (singleton).
 */

public class RandomGenerator {
	
	private static RandomGenerator _instance = null;
	private Random mGenerator = null;
	
	private RandomGenerator() {
		mGenerator = new Random();
	}
	
	public static RandomGenerator getInstance() {
		if (_instance == null) 
			_instance = new RandomGenerator();
		return _instance;
	}
	
	public int nextInt(int n) {
		return mGenerator.nextInt(n);
	}

}
